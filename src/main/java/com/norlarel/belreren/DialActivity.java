/*
 * Hosts the dialer screen: a two-page ViewPager whose page 0 is a dialpad, or the contact list in
 * the dual-pane layout, and whose page 1 is the call log, with toggle buttons kept in step with
 * the page shown. Each place that yields a number to call (the dial button, a contact's dial
 * action, the call-log details dialog, a call-log picker result) ends in call(), which checks the
 * connection state and hands the number to the CallManager singleton. Fragments are found again
 * either by the dialpad's layout id or by the pager's generated tags, so typed digits and the log
 * tab state survive recreation. Whenever CallManager says the dialer should not show, on create or
 * on resume, the activity starts CallActivity and finishes.
 */
package com.norlarel.belreren;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norlarel.belreren.ui.ContactListAdapter;
import com.norlarel.belreren.ui.ContactListFragment;
import com.norlarel.belreren.util.CallManager;
import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Prefs;
import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

public class DialActivity extends FragmentActivity implements View.OnClickListener,
        CallLogFragment.CallLogClickListener, DialpadFragment.DialpadListener, ContactListFragment.ContactClickListener
{
    /** selects a person and then selects the number of that person */
    final static int REQUEST_CONTACT_PICKER_DIALPAD = 1;
    /** selects a person and then selects the number of that person */
    final static int REQUEST_CONTACT_PICKER_CALL_LOG = 2;

    /**
     * True when the inflated layout has no tab_dial button; then page 0 is the contact list,
     * mTabContacts stands in for mTabDial, and mTabDial stays null, so every use of mTabDial sits
     * behind a !mDualPane check.
     */
    boolean mDualPane;
    ToggleButton mTabDial;
    ToggleButton mTabLog;
    ToggleButton mTabContacts;

    ContactListAdapter mContactAdapter;
    ListView mListView;
    DialerPagerAdapter mAdapter;
    ViewPager mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CallManager cm = CallManager.getInstance(this);
        // finish() does not end onCreate, so the rest of the setup still runs for an activity that
        // is already closing.
        if(!cm.showDialer()) {
            Intent intent = new Intent(this, CallActivity.class);
            startActivity(intent);
            finish();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialer);

        mTabLog = (ToggleButton)findViewById(R.id.tab_history);
        // The log tab exists in both layouts; only one of the dial and contacts tabs is wired
        // below, depending on which layout was inflated.
        mTabLog.setOnClickListener(this);
        mTabDial = (ToggleButton)findViewById(R.id.tab_dial);
        mTabContacts = (ToggleButton)findViewById(R.id.tab_contacts);

        // A missing dial tab is what marks the dual-pane layout, e.g. a layout without tab_dial
        // gives mDualPane = true and the contacts tab gets the click listener.
        mDualPane = (mTabDial == null);
        if(!mDualPane)
            mTabDial.setOnClickListener(this);
        else
            mTabContacts.setOnClickListener(this);

        // The adapter needs the layout mode to decide what page 0 holds and which item id, and so
        // which fragment tag, it gets.
        mAdapter = new DialerPagerAdapter(getSupportFragmentManager(), mDualPane);
        mPager = (ViewPager)findViewById(R.id.pager);
        // Swipes between pages reach mOnPageChangeListener, which flips the toggle buttons; taps
        // on the buttons go the other way through onClick.
        mPager.setOnPageChangeListener(mOnPageChangeListener);
        mPager.setAdapter(mAdapter);

        SharedPreferences prefs = Prefs.getSharedPreferences(this);
        // The flag defaults to false, so until the setting has been turned on the notice below
        // appears on every creation.
        boolean enabled = prefs.getBoolean(this.getString(R.string.PREFS_CALL_BETA), false);
        if(!enabled) {
            // Not cancelable, so Back cannot dismiss it: Settings opens the caller-id preferences,
            // Help opens the Help activity, and Cancel closes this activity as well.
            new AlertDialog.Builder(this)
                    .setTitle("Notice")
                    .setMessage("In order to use the new phone calling features, you must enable them in " +
                            "settings. Phone calling was requested by and designed for users with " +
                            "Bluetooth headsets who wanted to control calls from the tablet. You can " +
                            "connect a Bluetooth headset to your phone and use Tablet Talk over Bluetooth " +
                            "at the same time. Please see Tablet Talk's Help section for more information.")
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Settings.launchSettingsScreen(DialActivity.this, 1, R.xml.prefs_callerid);
                        }
                    })
                    .setNeutralButton("Help", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(DialActivity.this, Help.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }


        // Only a fresh start honours the launch intent; on recreation the saved "log" flag
        // restored in onRestoreInstanceState sets the tab instead.
        if(savedInstanceState == null) {
            checkIntent(getIntent());
        }
    }

    @Override
    
    protected void onResume()
    {
        super.onResume();

        CallManager cm = CallManager.getInstance(this);
        // Repeats the onCreate check so the hand-off to CallActivity also happens each time the
        // activity returns to the foreground, not only when it is first built.
        if(!cm.showDialer()) {
            Intent intent = new Intent(this, CallActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * An intent whose action is "callLog" opens page 1 and checks the log tab while unchecking
     * whichever other tab this layout has; any other action, null included, leaves page 0 showing.
     */
    private void checkIntent(Intent intent)
    {
        String action = intent.getAction();
        if("callLog".equals(action)) {
            if(!mDualPane) {
                mTabDial.setChecked(false);
                mTabLog.setChecked(true);
                mPager.setCurrentItem(1);
            }
            else {
                mTabContacts.setChecked(false);
                mTabLog.setChecked(true);
                mPager.setCurrentItem(1);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        // Clears the stored call log, then refreshes the call-log page in place if it is alive, so
        // the list empties without recreating the fragment.
        if (id == R.id.deleteAll) {
            DbHelper dbHelper = DbHelper.getInstance();
            dbHelper.clearCallLog();

            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<item id>";
            // item id 1 is CALL_LOG from DialerPagerAdapter.getItemId, so this finds the call-log
            // page when it exists.
            CallLogFragment f = (CallLogFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
            // The fragment may exist without a view while off screen; then nothing is refreshed
            // here.
            if(f != null && f.getView() != null) {
                CallLogAdapter ca = (CallLogAdapter)f.getListAdapter();
                if(ca != null) {
                    Cursor c = dbHelper.getCalls();
                    // Hands the adapter a fresh query of the now cleared table.
                    ca.changeCursor(c);
                }
            }
        }
        else if(id == R.id.settings) {
            Settings.launchSettingsScreen(this, 1, R.xml.prefs_callerid);
        }
        else
            result = false;

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Fragment selectNumberFragment;
        // In the dual-pane layout the dialpad is a fixed fragment found by id; otherwise it is
        // page 0, whose tag ends in ":0" because DIALER is 0, while in dual pane page 0 ends in
        // ":2".
        if(mDualPane)
            selectNumberFragment = getSupportFragmentManager().findFragmentById(R.id.dialpad);
        else
            selectNumberFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");

        // instanceof is false for null and for any other fragment type, so the cast below cannot
        // fail.
        if(selectNumberFragment != null && selectNumberFragment instanceof DialpadFragment) {
            String num = ((DialpadFragment)selectNumberFragment).getDigits();
            outState.putString("digits", num);
        }

        // Stores only the log tab's state; the restore side relies on the page listener and pager
        // to set the other tabs.
        outState.putBoolean("log", mTabLog.isChecked());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // getString returns null when onSaveInstanceState found no dialpad, and that null is
        // passed on to setDigits as is.
        String digits = savedInstanceState.getString("digits");

        Fragment selectNumberFragment;
        if(mDualPane)
            selectNumberFragment = getSupportFragmentManager().findFragmentById(R.id.dialpad);
        else
            selectNumberFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");

        if(selectNumberFragment != null && selectNumberFragment instanceof DialpadFragment) {
            ((DialpadFragment)selectNumberFragment).setDigits(digits);
        }

        // getBoolean falls back to false when the key is missing.
        boolean log = savedInstanceState.getBoolean("log");
        mTabLog.setChecked(log);
    }


    /**
     * Page 1 checks the log tab and unchecks the dial or contacts tab; any other position, which
     * with two pages is only 0, does the reverse.
     */
    ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if(position == 1) {
                mTabLog.setChecked(true);
                if(mDualPane)
                    mTabContacts.setChecked(false);
                else
                    mTabDial.setChecked(false);
            }
            else {
                if(mDualPane) {
                    mTabLog.setChecked(false);
                    mTabContacts.setChecked(true);
                }
                else {
                    mTabDial.setChecked(true);
                    mTabLog.setChecked(false);
                }
            }
        }
    };

    /**
     * ToggleButton flips its own checked state on a tap, so tapping an already checked tab would
     * uncheck it; re-checking after setCurrentItem undoes that, and the other tab is unchecked by
     * the page listener when the page really changes.
     */
    @Override
    public void onClick(View v){
        int id = v.getId();
        if (id == R.id.tab_dial) {
            mPager.setCurrentItem(0);
            mTabDial.setChecked(true);
        }
        else if (id == R.id.tab_history) {
            mPager.setCurrentItem(1);
            mTabLog.setChecked(true);
        }
        else if (id == R.id.tab_contacts) {
            // The contacts tab maps to page 0 like the dial tab, since in the dual-pane layout
            // page 0 holds the contact list.
            mPager.setCurrentItem(0);
            mTabContacts.setChecked(true);
        }

    }

    /**
     * Always two pages: position 1 is the call log and position 0 is the dialpad or, in dual pane,
     * the contact list.
     */
    public static class DialerPagerAdapter extends FragmentPagerAdapter {
        boolean mDualPane;

        /**
         * Item ids end up in the fragment tags; giving each kind of page 0 its own id stops a
         * saved dialpad from being reused as a contact list, because FragmentPagerAdapter looks a
         * fragment up by tag before calling getItem.
         */
        final static long DIALER = 0;
        final static long CALL_LOG = 1;
        final static long CONTACT_LIST = 2;

        public DialerPagerAdapter(FragmentManager fm, boolean dualPane) {
            super(fm);
            mDualPane = dualPane;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            // Example: with mDualPane true, position 0 gives CONTACT_LIST = 2 and the tag
            // "android:switcher:<pager id>:2"; with mDualPane false it gives DIALER = 0.
            long id;
            if(position == 1)
                id = CALL_LOG;
            else if(mDualPane)
                id = CONTACT_LIST;
            else
                id = DIALER;
            return id;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            // Must pick the same kind of page as getItemId for each position so tags and contents
            // agree.
            if(position == 1)
                f = CallLogFragment.newInstance();
            else if(mDualPane)
                f = ContactListFragment.newInstance();
            else
                f = DialpadFragment.newInstance(0);
            return f;
        }
    }

    @Override
    public void onCallLogClick(String number) {
        // Shown as a dialog; the number travels in the fragment arguments.
        CallLogContactDetailsFragment f = CallLogContactDetailsFragment.newInstance(number);
        f.show(getSupportFragmentManager(), "CallLogContactDetailsFragment");
    }

    @Override
    public void onDialButtonClick(String number) {
        // TextUtils.isEmpty is true for both null and "", so neither reaches call().
        if(!TextUtils.isEmpty(number)) {
            call(number);
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);

        // Cancelled results and unknown request codes are ignored; a RESULT_OK result is expected
        // to carry data with a URI.
        if(resultCode == RESULT_OK && (reqCode == REQUEST_CONTACT_PICKER_DIALPAD || reqCode == REQUEST_CONTACT_PICKER_CALL_LOG)) {
            // Asks the picked URI for the phone number column only.
            Cursor c = getContentResolver().query(data.getData(), new String[] {
                    CommonDataKinds.Phone.NUMBER
            },
                    null, null, null);

            if(c != null) {
                String number = null;

                try {
                    // Reads the first row only; an empty cursor leaves number null and nothing
                    // further happens.
                    if(c.moveToFirst()) {
                        number = c.getString(c.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                    }
                }
                finally {
                    // Closed in finally so the cursor is released even if reading the column
                    // throws.
                    c.close();
                }

                if(number != null) {
                    if(reqCode == REQUEST_CONTACT_PICKER_DIALPAD) {
                        Fragment selectNumberFragment;
                        if(mDualPane)
                            selectNumberFragment = getSupportFragmentManager().findFragmentById(R.id.dialpad);
                        else
                            selectNumberFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");

                        // If no dialpad is found, as when page 0 is not the dialpad, the picked
                        // number is dropped.
                        if(selectNumberFragment != null && selectNumberFragment instanceof DialpadFragment) {
                            ((DialpadFragment)selectNumberFragment).setFormattedDigits(number, null);
                        }
                    }
                    else if(reqCode == REQUEST_CONTACT_PICKER_CALL_LOG) {
                        CallLogFragment f = (CallLogFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
                        // The picked number is called only while the call-log page is alive with a
                        // view; otherwise it is dropped.
                        if(f != null && f.getView() != null) {
                            call(number);
                        }
                    }
                }
            }
        }
    }

    /**
     * Common end for every call source: when not connected it shows a toast and does not dial;
     * when connected, a true result from CallManager.dial finishes this activity and a false one
     * shows "Call already active".
     */
    final  void call(String number)
    {
        if(ConStatus.getState() != ConStatus.STATE_CONNECTED) {
            Toast.makeText(DialActivity.this, "Error: not connected", Toast.LENGTH_SHORT).show();
        }
        else {
            CallManager cm = CallManager.getInstance(DialActivity.this);
            if(cm.dial(DialActivity.this, number))
                finish();
            else
                Toast.makeText(DialActivity.this, "Call already active", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onContactClick(String selection) {
        Fragment selectNumberFragment;
        if(mDualPane)
            selectNumberFragment = getSupportFragmentManager().findFragmentById(R.id.dialpad);
        else
            selectNumberFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");

        if(selectNumberFragment != null && selectNumberFragment instanceof DialpadFragment) {
            ((DialpadFragment)selectNumberFragment).setFormattedDigits(selection, null);
        }
    }

    @Override
    public void onContactDialClick(String number) {
        call(number);
    }

    @Override
    public void onDial(String number) {
        call(number);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics tracking is started and stopped with the activity's visible lifetime.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Dialog for one number: the contact's avatar, name and labelled number, a dial button, and
     * that number's call history from DbHelper.
     */
    public static class CallLogContactDetailsFragment extends DialogFragment
    {
        private static final String ARG_NUMBER = "argNumber";
        Contact mContact;
        private CallLogDetailsAdapter mAdapter;

        public static CallLogContactDetailsFragment newInstance(String number)
        {
            CallLogContactDetailsFragment f = new CallLogContactDetailsFragment();
            Bundle args = new Bundle();
            args.putString(ARG_NUMBER, number);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Resolved once in onCreate from the argument, so a recreated dialog rebuilds the same
            // contact.
            mContact = Contact.get(getArguments().getString(ARG_NUMBER), false);

            // Starts with no cursor; onStart supplies one and onStop removes it, so the history
            // query only lives while the dialog is visible.
            mAdapter = new CallLogDetailsAdapter(getActivity(), R.layout.call_log_details_item, null);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            getDialog().setTitle("Contact details");
            View v = inflater.inflate(R.layout.call_log_details_fragment, container, false);

            String number = mContact.getNumber();

            QuickContactBadge image = (QuickContactBadge)v.findViewById(R.id.contact_thumb);
            final Drawable thumb = mContact.getAvatar(getActivity(), null);
            if(thumb != null)
                image.setImageDrawable(thumb);
            else
                image.setImageResource(R.drawable.ic_contact_picture_large_holo_dark);
            // Binds the badge to the phone number so tapping the avatar opens that contact.
            image.assignContactFromPhone(number, true);

            TextView tv = (TextView)v.findViewById(R.id.name);
            tv.setText(mContact.getName());

            CharSequence numberText = null;
            CharSequence numberFormattedLabel = mContact.getLabel();
            // Prefixes a known label to the number and asks for bold over the label's characters
            // only, e.g. label "Mobile" and number "555" give "Mobile 555" with characters 0 to 6
            // bold; a null label shows the bare number.
            if(numberFormattedLabel != null) {
                numberText = CallLogAdapter.applyStyleToSpan(Typeface.BOLD, numberFormattedLabel + " " + number, 0,
                                           numberFormattedLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else {
                numberText = number;
            }

            tv = (TextView)v.findViewById(R.id.number);
            tv.setText(numberText);

            v.findViewById(R.id.dial_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before dialing, since a successful call() finishes
                    // the host activity.
                    dismiss();

                    ((DialActivity)getActivity()).call(mContact.getNumber());
                }
            });

            ListView lv = (ListView)v.findViewById(android.R.id.list);
            lv.setAdapter(mAdapter);

            v.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return v;
        }

        @Override
        public void onStart()
        {
            super.onStart();

            DbHelper dbHelper = DbHelper.getInstance();
            // Reloaded on every start so the history reflects calls made since the dialog was last
            // visible.
            Cursor c = dbHelper.getCallsForContact(mContact.getNumber());
            mAdapter.changeCursor(c);
        }

        @Override
        public void onStop()
        {
            super.onStop();

            if(mAdapter != null) {
                // Passing null detaches the cursor while stopped; the null check guards against
                // onStop arriving without a created adapter.
                mAdapter.changeCursor(null);
            }
        }
    }
}
