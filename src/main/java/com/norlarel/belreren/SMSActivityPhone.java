package com.norlarel.belreren;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norlarel.belreren.ui.FragmentPhoneInfo;
import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

/**
 * The phone's main screen: the link state with a connect button, and two pages, the phone's
 * connection details (FragmentPhoneInfo) and the log of the messages relayed to the tablet. It
 * starts ServicePhone and binds it as its client.
 */
public class SMSActivityPhone extends SMSActivity implements FragmentPhoneInfo.PhoneInfoClickListener {

    private static final int REQUEST_SETTINGS = 1;

    private ViewPager mPager;

    public SMSActivityPhone() {
        super(ServicePhone.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("autoExit", false)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_phone);
        setupStatusViews(R.id.phoneview_txt_status, R.id.phoneview_btn_connect);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new PhonePagerAdapter(getSupportFragmentManager()));
        updateStatus(ConStatus.getState());

        // start the service, listening for the tablet at once when set to
        Intent service = new Intent(this, ServicePhone.class);
        if (Prefs.getSharedPreferences(this).getBoolean(getString(R.string.PREFS_LAUNCH), true)
                && ConStatus.getState() == ConStatus.STATE_NONE) {
            service.putExtra("onStartCmd", BluetoothService.CMD_CONNECT_WIDGET);
        }
        startService(service);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("autoExit", false))
            finish();
    }

    /** The info page adds to the options menu, so it can hide the clear-log item while shown. */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof FragmentPhoneInfo)
            fragment.setHasOptionsMenu(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the connection settings may have changed the type or the port
        updateConInfo();
        refreshLog();
    }

    /**
     * Messages from ServicePhone: 1 state change, 8 a message was relayed (the log changed),
     * 38 exit, 39 a radio turned on, 42 with arg1 11 the tablet's version does not fit.
     */
    @Override
    protected void handleServiceMessage(Message msg) {
        switch (msg.what) {
            case ConHelper.MESSAGE_STATE_CHANGE:
                updateStatus(msg.arg1);
                updateConInfo();
                break;
            case ConHelper.MESSAGE_RECEIVED:
                refreshLog();
                break;
            case ConHelper.MESSAGE_EXIT:
                exit();
                break;
            case ConHelper.MESSAGE_CON_CHANGE_ACTION:
                updateConInfo();
                break;
            case ConHelper.MESSAGE_SERVICE_CMD:
                if (msg.arg1 == ConHelper.MESSAGE_VER) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.different_versions_detected)
                            .setMessage(R.string.version_error)
                            .setPositiveButton(R.string.okay, null).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected int getStatusText(int state) {
        switch (state) {
            case ConStatus.STATE_CONNECTED:
                return R.string.stat_connected;
            case ConStatus.STATE_CONNECTING:
                return R.string.stat_connecting;
            case ConStatus.STATE_LISTEN:
                return R.string.stat_listening;
            case ConStatus.STATE_CONNECTION_LOST:
                return R.string.stat_connection_lost;
            default:
                return R.string.status_disabled_phone;
        }
    }

    private FragmentPhoneInfo getPhoneInfo() {
        return (FragmentPhoneInfo) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    private SyncLogFragment getSyncLog() {
        return (SyncLogFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    private void updateConInfo() {
        FragmentPhoneInfo f = getPhoneInfo();
        if (f != null && f.getView() != null)
            f.updateConInfo(mState);
    }

    private void refreshLog() {
        SyncLogFragment f = getSyncLog();
        if (f != null)
            f.refresh();
    }

    @Override
    public void onPhoneInfoClick(int viewId) {
        if (viewId == R.id.phone_discover) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                    .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            if (startActivitySafe(this, intent))
                Toast.makeText(this, R.string.please_allow_phone_discoverable, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, R.string.cannot_enable_discovery, Toast.LENGTH_SHORT).show();
        } else if (viewId == R.id.phone_con_settings) {
            Settings.launchSettingsScreen(this, Settings.TYPE_PHONE, Settings.SHOW_CON_PHONE);
        } else if (viewId == R.id.phone_con_switch) {
            // the service links over the other type from now on
            int conType = Prefs.getPreferences(this).getConType() == Settings.CON_BT ? Settings.CON_WIFI : Settings.CON_BT;
            Prefs.getPreferences(this).setConType(conType);
            Intent intent = new Intent(this, ServicePhone.class);
            intent.putExtra("onStartCmd", BluetoothService.CMD_CONNECT_SHORTCUT);
            intent.putExtra(BluetoothService.EXTRA_CON_TYPE, conType);
            startService(intent);
            updateConInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options_phone, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.options_phone_clear_log) {
            clearLog();
        } else if (id == R.id.options_phone_settings) {
            startActivityForResult(new Intent(this, Settings.class), REQUEST_SETTINGS);
        } else if (id == R.id.options_phone_help) {
            startActivity(new Intent(this, Help.class));
        } else if (id == R.id.options_phone_exit) {
            exit();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS && resultCode == Settings.RESULT_CHANGE_TYPE) {
            // the other type's screen starts from the launcher
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    void clearLog() {
        DbHelper.getInstance().deleteAllSMS();
        refreshLog();
    }

    /** Page 0 shows the connection details, page 1 the sync log. */
    static class PhonePagerAdapter extends FragmentPagerAdapter {
        PhonePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? FragmentPhoneInfo.newInstance() : new SyncLogFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Connection" : "Sync log";
        }
    }

    /** The messages the phone relayed, newest first, with delete and delete-all on long press. */
    public static class SyncLogFragment extends ListFragment {
        private PhoneAdapter mAdapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mAdapter = new PhoneAdapter(getActivity(), R.layout.sync_log_item, DbHelper.getInstance().getSyncLog());
            setListAdapter(mAdapter);
            setEmptyText("Nothing relayed yet");
            registerForContextMenu(getListView());
        }

        void refresh() {
            if (mAdapter != null)
                mAdapter.changeCursor(DbHelper.getInstance().getSyncLog());
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mAdapter != null)
                mAdapter.changeCursor(null);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            getActivity().getMenuInflater().inflate(R.menu.menu_phone, menu);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            if (!getUserVisibleHint())
                return false;
            int id = item.getItemId();
            if (id == R.id.menu_phone_delete) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                DbHelper.getInstance().deleteSyncLog(info.id);
                refresh();
                return true;
            } else if (id == R.id.menu_phone_deleteall) {
                ((SMSActivityPhone) getActivity()).clearLog();
                return true;
            }
            return super.onContextItemSelected(item);
        }
    }
}
