/*
 * Runs a three-page Bluetooth setup wizard in a ViewPager: two text pages, then a list page that
 * scans for devices. The back and scan buttons step through the pages, and on the last page the
 * scan button starts or cancels discovery. A broadcast receiver turns discovery and adapter-state
 * broadcasts into list entries, button labels and status text, all reached through the shared
 * mListFragment reference. Picking a device opens a confirmation dialog, which stores its address
 * and name in the default shared preferences, sets RESULT_OK and finishes. Static helpers report
 * the bonded devices and the local adapter's address and name without needing an instance.
 */
package com.norlarel.belreren;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

import java.util.Set;

/**
 * Activity for selecting a bluetooth device.
 */
public class BluetoothActivity extends FragmentActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * mListFragment is set as a side effect of BtSetupPagerAdapter.getItem(2), or restored in
     * onRestoreInstanceState. It stays null until the scan page exists, so every use below checks
     * it first.
     */
    private ViewPager mPager;
    private BtSetupPagerAdapter mPagerAdapter;
    private BtSetupPageListFragment mListFragment;

    /** UI: The back button. */
    private Button mButtonBack;
    /** UI: The scan button. */
    private Button mButtonScan;

    /** Bluetooth adapter used for discovery operations. */
    private BluetoothAdapter mBtAdapter;

    /** The selected bluetooth name and address. */
    private String mInfo;
    /**
     * Set by onClickDevice and read only when the confirm dialog's positive button writes them to
     * preferences.
     */
    private String mName;
    private String mAddress;
    private SharedPreferences mPrefs;
    SharedPreferences.Editor editor;

    /** Code for accepting a discoverable state request */
    public static final int REQUEST_DISCOVERABLE = 300;
    /** Code for accepting a bluetooth enable request */
    public static final int REQUEST_ENABLE = 301;

    /** The fragment for scanning bluetooth devices is page 2, zero-indexed. */
    private static final int PAGE_SCAN = 2;

    /** True if a discovery scan is in progress */
    private boolean scanning = false;

    // -- overrides --

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_setup);
        setTitle(R.string.bt_setup_intro_title_1);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        
        // Set first so that every exit other than a confirmed selection, including the early
        // finish below, reports cancellation to the caller.
        setResult(Activity.RESULT_CANCELED);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(this, "Error: Bluetooth is not supported on this device",
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Instantiate a ViewPager and a PagerAdapter.
            mPager = (ViewPager) findViewById(R.id.pager);
            // The adapter is handed the support FragmentManager so that pages survive
            // configuration changes along with the activity.
            mPagerAdapter = new BtSetupPagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            mPager.setOnPageChangeListener(this);
            
            mButtonBack  = (Button) findViewById(R.id.button_back);
            mButtonBack.setOnClickListener(this);

            mButtonScan  = (Button) findViewById(R.id.button_scan);
            mButtonScan.setOnClickListener(this);

            // register device discovery receiver
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // One receiver is registered once per action. The single unregisterReceiver call in
            // onDestroy removes all four registrations.
            registerReceiver(mReceiver, filter);
            // register discovery start/finish
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            registerReceiver(mReceiver, filter);
            // register state changing events
            filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mReceiver, filter);
            
            // add all paired devices to the list
            addPairedDevices();
        }
    }

    /**
     * The system back key jumps straight to page 0 from any later page, unlike the on-screen back
     * button, which steps back one page at a time.
     */
    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the
            // system to handle the
            // Back button. This calls finish() on this activity and pops the
            // back stack.
            super.onBackPressed();
        } else {
            // Otherwise, return to the first step.
            mPager.setCurrentItem(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // The home button finishes without touching the result, so the caller sees
        // RESULT_CANCELED.
        case android.R.id.home:
            finish();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /** OnClickListener callbacks */
    @Override
    public void onClick(View v) {
        // On pages 0 and 1 the scan button acts as "next". Only on PAGE_SCAN does it toggle
        // discovery, using the scanning flag that the receiver keeps in step with the adapter's
        // started and finished broadcasts.
        switch (v.getId()) {
        case R.id.button_back:
            if (mPager.getCurrentItem() == 0) {
                finish();
            } else {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
            break;
        case R.id.button_scan:
            if (mPager.getCurrentItem() < PAGE_SCAN) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            } else {
                if (scanning) {
                    cancelDiscovery();
                } else {
                    startDiscovery();
                }
            }
            break;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // FragmentPagerAdapter reuses existing fragments after recreation without calling getItem
        // again, so mListFragment would never be reassigned. Saving it under "scan_fragment" lets
        // onRestoreInstanceState recover the reference.
        super.onSaveInstanceState(outState);
        if (mListFragment != null) {
            getSupportFragmentManager().putFragment(outState, "scan_fragment", mListFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mListFragment == null) {
            mListFragment = (BtSetupPageListFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, "scan_fragment");
        }
    }

    /** Add bonded devices to the device list */
    private void addPairedDevices() {
        // Paired devices are listed up front because the receiver skips bonded devices in
        // ACTION_FOUND, so discovery alone would never show them.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (mListFragment != null) {
            mListFragment.addPairedDevices(pairedDevices);
        }
    }

    
    /** Starts Bluetooth if necessary; returns true only if it was already enabled. */
    private boolean ensureBT() {
        // When Bluetooth is off, this either enables it silently (if the auto-enable preference is
        // true) or asks the user, and it returns false in both cases. The caller then does nothing
        // yet; the scan resumes when ACTION_STATE_CHANGED reports STATE_ON while the scan page is
        // showing.
        boolean enabled = mBtAdapter.isEnabled();
        if (!enabled) {
            
            if(mPrefs.getBoolean(getResources().getString(R.string.PREFS_AUTO_ENABLE_BT), false)){
                mBtAdapter.enable();
            }
            else {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, REQUEST_ENABLE);
            }
        }
        
        return enabled;
    }

    /** Start the discovery process and add any already-paired devices */
    void startDiscovery() {
        if (ensureBT()) {
            // Discovery is cancelled before restarting so that a scan already running does not
            // block the new request. The fragment's startDiscovery clears the list, which is why
            // the paired devices must be added again straight after.
            mBtAdapter.cancelDiscovery();
            if (mListFragment != null) {
                mListFragment.startDiscovery();
            }
            // re-add the paired devices to the cleared list
            addPairedDevices();
            // Request discover from BluetoothAdapter
            mBtAdapter.startDiscovery();
        }
    }
    /** Cancels the discovery process */
    void cancelDiscovery() {
        // Only the status text and the adapter are touched here. The scanning flag and button
        // label change later, when the ACTION_DISCOVERY_FINISHED broadcast arrives.
        if (mListFragment != null) {
            mListFragment.cancelDiscovery();
        }
        // Cancel discover from BluetoothAdapter
        mBtAdapter.cancelDiscovery();
    }

    /** Cancel discovery and unregister receivers */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is only registered when an adapter exists
        if (mBtAdapter != null) {
            // Make sure we're not doing discovery anymore
            mBtAdapter.cancelDiscovery();

            // Unregister broadcast listeners
            this.unregisterReceiver(mReceiver);
        }
    }

    // -- The device list item click -> confirm, store and return to caller --

    /** Asks to confirm the selected device, stores it in the preferences and finishes */
    protected void onClickDevice(String info, String name, String address) {
        // Cancel discovery
        mBtAdapter.cancelDiscovery();
        // Remember the selected device.
        mInfo = info;
        // Discovery was cancelled just above, so on "cancel" the user must press the scan button
        // to search again.
        mName = name;
        mAddress = address;
        
        final String title = getString(R.string.bt_setup_confirm_connect_title, mInfo);
        // The dialog is not cancelable, so it closes only through one of its two buttons.
        new AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(title)
            .setMessage(R.string.bt_setup_confirm_connect_text)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    editor = mPrefs.edit();
                    editor.putString(getResources().getString(R.string.PREFS_ADDRESSBT), mAddress);
                    editor.putString(getResources().getString(R.string.PREFS_ADDRESSNAMEBT), mName);
                    // commit() writes synchronously, so the address and name are stored before
                    // finish() returns RESULT_OK to the caller.
                    editor.commit();
                    dialog.dismiss();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    dialog.dismiss();
                }
            })
            .show();
    }

    // -- utility --
    
    /** Handle enable results */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a refusal is reported here. An accepted request is picked up through the
        // ACTION_STATE_CHANGED broadcast, which restarts discovery on the scan page.
        switch (requestCode) {
        case REQUEST_ENABLE:
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, "Please enable Bluetooth to continue", Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    /** Get the bonded devices: names in row 0, addresses in row 1, or null. */
    public static String[][] getBondedDevices() {
        // Returns null only when there is no adapter or it is off. With Bluetooth on and nothing
        // paired, the result is a 2×0 array, not null. Column i of both rows describes the same
        // device, in the bonded set's iteration order.
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        String[][] bondedDevices = null;
        if (btAdapter != null && btAdapter.isEnabled()) {
            // Paired devices
            final Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            bondedDevices = new String[2][pairedDevices.size()];
            if (pairedDevices.size() > 0) {
                
                int i = 0;
                for (BluetoothDevice device : pairedDevices) {
                    bondedDevices[0][i] = device.getName();
                    bondedDevices[1][i] = device.getAddress();
                    ++i;
                }
            }
        }
        return bondedDevices;
    }

    /** Get the MAC address of the bluetooth device, or null */
    public static String getMAC() {
        // Like getBTName below, this is null when there is no adapter or it is disabled.
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        return (btAdapter == null || !btAdapter.isEnabled()) ? null : btAdapter.getAddress();
    }

    /** Get the Bluetooth name of the bluetooth device, or null */
    public static String getBTName() {
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        return (btAdapter == null || !btAdapter.isEnabled()) ? null : btAdapter.getName();
    }

    
    // Bluetooth broadcast receiver
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Runs on the main thread and shares the pager, scan button, scanning flag and list
        // fragment with the activity methods above.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // String.valueOf turns a null device name into "null", so every entry has the
                    // form "name\naddress" that onListItemClick relies on.
                    final String deviceInfo =
                        new StringBuilder(String.valueOf(device.getName()))
                            .append("\n").append(device.getAddress()).toString();
                    if (mListFragment != null) {
                        mListFragment.addDevice(deviceInfo);
                    }
                }
                // When discovery is finished, update the scan button and status
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // This broadcast also follows cancellations made when leaving the scan page, so
                // the label is reset to "next" when the user is on pages 0 or 1.
                setProgressBarIndeterminateVisibility(false);
                scanning = false;
                if (mPager.getCurrentItem() == PAGE_SCAN) {
                    mButtonScan.setText(R.string.search_for_phone);
                    if (mListFragment != null) {
                        mListFragment.onDiscoveryFinished();
                    }
                } else {
                    mButtonScan.setText(R.string.next);
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                setProgressBarIndeterminateVisibility(true);
                scanning = true;
                // Off the scan page the flag is still set, but the button keeps its "next" label.
                if (mListFragment != null && mPager.getCurrentItem() == PAGE_SCAN) {
                    mButtonScan.setText("Cancel search");
                    mListFragment.onDiscoveryStarted();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // The ERROR default means a broadcast without the extra never matches STATE_ON.
                // Other states, such as turning off, are ignored.
                if (state == BluetoothAdapter.STATE_ON &&
                        mPager.getCurrentItem() == PAGE_SCAN) {
                    addPairedDevices();
                    startDiscovery();
                }
            }
        }
    };

    /**
     * Owns the device list and status line for PAGE_SCAN. The activity drives it through
     * startDiscovery, cancelDiscovery, addDevice, addPairedDevices and the discovery callbacks.
     * Its adapter exists only after onActivityCreated, which is why the list methods check
     * mDevicesAdapter for null.
     */
    public static class BtSetupPageListFragment extends ListFragment {

        ArrayAdapter<String> mDevicesAdapter;
        TextView mScanStatusText;

        /**
         * Creates the adapter for the device list.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Create ListView adapter
            mDevicesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.scan_txt);
            // Each row uses the scan_txt layout, and onListItemClick casts the clicked row view
            // straight to TextView.
            setListAdapter(mDevicesAdapter);
            getListView().setItemsCanFocus(true);
        }

        /**
         * Inflates the scan page with its title, text and status line.
         */
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            ViewGroup rootView =
                (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_bt_scan, container,
                        false);
            ((TextView) rootView.findViewById(android.R.id.title))
                    .setText(R.string.bt_setup_scan_title);
            ((TextView) rootView.findViewById(android.R.id.content))
                .setText(R.string.bt_setup_scan_text);
            // Discovered devices header
            mScanStatusText = (TextView) rootView.findViewById(R.id.scan_status);
            return rootView;
        }

        public void cancelDiscovery() {
            // The status text changes here; the final "Discovered devices:" text comes from
            // onDiscoveryFinished once the adapter's broadcast arrives.
            mScanStatusText.setText("Discovered devices: (canceling search)");
        }

        public void startDiscovery() {
            if (mDevicesAdapter != null) {
                mDevicesAdapter.clear();
            }
            mScanStatusText.setText("Discovered devices: starting search...");
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Each entry is "name\naddress"; the address is the last 17 characters
            final String info = ((TextView)v).getText().toString();
            // A Bluetooth address in colon form is 17 characters long. For the row
            // "Phone\n00:11:22:33:44:55" (length 23), name takes the first 5 characters, "Phone"
            // without its line break, and address takes the last 17.
            final String name = info.substring(0, info.length() - 18);
            final String address = info.substring(info.length() - 17);
            ((BluetoothActivity)getActivity()).onClickDevice(info, name, address);
        }

        public void addDevice(String info) {
            if (mDevicesAdapter != null) {
                mDevicesAdapter.add(info);
            }
        }

        public void addPairedDevices(Set<BluetoothDevice> pairedDevices) {
            // Returns early on a null or empty set, or before onActivityCreated has created the
            // adapter.
            if (pairedDevices == null || pairedDevices.size() <= 0 || mDevicesAdapter == null) {
              return;
            }
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                // Add to the device list
                mDevicesAdapter.add(new StringBuilder(String.valueOf(device.getName()))
                    .append("\n").append(device.getAddress()).toString());
            }
        }

        public void onDiscoveryFinished() {
            // With no adapter yet, the plain header is shown rather than the "none found" hint.
            // The hint appears only when an existing list has zero entries, paired devices
            // included.
            if (mDevicesAdapter == null || mDevicesAdapter.getCount() != 0) {
                mScanStatusText.setText("Discovered devices:");
            } else {
                mScanStatusText
                        .setText("Discovered devices: none found - please retry");
            }
        }

        public void onDiscoveryStarted() {
            mScanStatusText
                    .setText("Discovered devices: searching...");
        }
    }

    /**
     * A plain text fragment implementation.
     */
    public static class BtSetupPageTextFragment extends Fragment {
        /**
         * The argument key for the page number this fragment represents.
         */
        public static final String ARG_PAGE = "page";

        /**
         * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
         */
        private int mPageNumber;

        /**
         * Factory method for this fragment class. Constructs a new fragment for the given page
         * number.
         */
        public static BtSetupPageTextFragment create(int pageNumber) {
            // The page number travels in the arguments bundle, which the framework keeps, so a
            // fragment recreated after a configuration change still knows its page.
            BtSetupPageTextFragment fragment = new BtSetupPageTextFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE, pageNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework recreates fragments through this no-argument constructor, so state must
         * come from the arguments, not constructor parameters.
         */
        public BtSetupPageTextFragment() {
        }

        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Page 0 selects the first title and text pair; any other number, in practice 1,
            // selects the second.
            mPageNumber = getArguments().getInt(ARG_PAGE);
        }

        /**
         * Inflates the text page with the title and text for its page number.
         */
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            ViewGroup rootView =
                    (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_text, container,
                            false);
            final int titleId = mPageNumber == 0
                    ? R.string.bt_setup_intro_title_1
                    : R.string.bt_setup_intro_title_2;
            final int textId =  mPageNumber == 0
                    ? R.string.bt_setup_intro_text_1
                    : R.string.bt_setup_intro_text_2;
            ((TextView) rootView.findViewById(android.R.id.title)).setText(titleId);
            ((TextView) rootView.findViewById(android.R.id.content)).setText(textId);
            return rootView;
        }

    }

    /**
     * A simple pager adapter with two text pages followed by the scan page.
     */
    private class BtSetupPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments are created lazily through getItem and then kept by the FragmentManager.
         */
        public BtSetupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 fall through and return null; getCount keeps the pager from
            // asking for them.
            Fragment page = null;
            switch (position) {
                case 0:
                case 1:
                    page = BtSetupPageTextFragment.create(position);
                    break;
                case 2:
                    // This is the only place mListFragment is assigned for a freshly built scan
                    // page.
                    page = mListFragment = new BtSetupPageListFragment();
                    break;
            }
            return page;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /* Begin changes for Google Analytics */
    @Override
    public void onStart() {
        // activityStart and activityStop are paired on onStart and onStop so that each visible
        // period of the activity is tracked once.
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    /* End changes for Google Analytics */

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Leaving the scan page cancels any scan, and arriving on it starts one. Both calls go through
     * the activity methods, so the adapter and list fragment stay in step. Page 0 hides the back
     * button, since back there would only finish the activity.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
        case 0:
            mButtonBack.setVisibility(View.INVISIBLE);
            mButtonScan.setText(R.string.next);
            cancelDiscovery();
            break;
        case 1:
            mButtonBack.setVisibility(View.VISIBLE);
            mButtonScan.setText(R.string.next);
            cancelDiscovery();
            break;
        case PAGE_SCAN:
            mButtonBack.setVisibility(View.VISIBLE);
            mButtonScan.setText(R.string.search_for_phone);
            startDiscovery();
            break;
        }
    }
}
