package com.norlarel.belreren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

import com.norlarel.belreren.ui.FragmentConvo;
import com.norlarel.belreren.ui.FragmentInbox;
import com.norlarel.belreren.ui.ThemeLoader;
import com.norlarel.belreren.util.AppRater;
import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.ContactList;
import com.norlarel.belreren.util.Conversation;
import com.norlarel.belreren.util.Prefs;
import com.norlarel.belreren.util.Version;
import com.belreren.dynavox.phone.R;

/**
 * The tablet's main screen: the inbox, and beside it the open conversation when the screen is
 * landscape (dual pane). In portrait or float mode a tap on a thread opens ConvoActivity. It binds
 * ServiceTab to show the link state and to tell it whether the inbox is visible.
 */
public class SMSActivityTab extends SMSActivity implements FragmentInbox.ContactSelectedListener {
    public static final String EXTRA_THREAD = "com.belreren.intent.extra.THREAD";
    public static final String EXTRA_TIME = "com.belreren.intent.extra.TIME";

    private static final int REQUEST_SETTINGS = 1;
    private static final int REQUEST_COMPOSE = 2;
    private static final int REQUEST_BT_SETUP = 3;

    private boolean mDualPane;

    public SMSActivityTab() {
        super(ServiceTab.class);
    }

    /**
     * Applies the built-in base theme (default, dark or light; a theme package gives its base)
     * and its style, in its floating form for float mode. Call before setContentView.
     */
    public static void setupTheme(Activity activity, boolean floatMode) {
        final int base = ThemeLoader.getBaseTheme(activity);
        if (base == ThemeLoader.THEME_DARK) {
            activity.setTheme(floatMode ? R.style.BaseFloatThemeDark : R.style.BaseThemeDark);
            activity.getTheme().applyStyle(R.style.Dark, true);
        } else if (base == ThemeLoader.THEME_LIGHT) {
            activity.setTheme(floatMode ? R.style.BaseFloatThemeLight : R.style.BaseThemeLight);
            activity.getTheme().applyStyle(R.style.Light, true);
        } else {
            activity.setTheme(floatMode ? R.style.BaseFloatTheme : R.style.BaseTheme);
            activity.getTheme().applyStyle(R.style.Default, true);
        }
    }

    /**
     * In float mode the window covers most of the screen but leaves the inbox visible around it.
     * Call after setContentView.
     */
    public static void setWindowSize(Activity activity, boolean floatMode) {
        if (floatMode) {
            final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            final WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.width = (int) (dm.widthPixels * 0.8f);
            lp.height = (int) (dm.heightPixels * 0.8f);
            activity.getWindow().setAttributes(lp);
        }
    }

    private boolean isFloatMode() {
        return !AppStoreType.getAppStoreType().equals(AppStoreType.KINDLE)
                && Prefs.getSharedPreferences(this).getBoolean(getString(R.string.PREFS_FLOAT), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("autoExit", false)) {
            finish();
            return;
        }

        final boolean floatMode = isFloatMode();
        setupTheme(this, false);
        // landscape shows the conversation beside the inbox, as ConvoActivity leaves landscape
        // to this screen unless float mode is on
        mDualPane = !floatMode
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setContentView(mDualPane ? R.layout.smsview_dualpane
                : floatMode ? R.layout.smsview_float : R.layout.smsview_singlepane);

        setupStatusViews(R.id.smsview_txt_status, R.id.smsview_btn_connect);
        updateStatus(ConStatus.getState());

        // start the service, linking at once unless a link is already up
        final Intent service = new Intent(this, ServiceTab.class);
        if (ConStatus.getState() == ConStatus.STATE_NONE) {
            service.putExtra("onStartCmd", BluetoothService.CMD_CONNECT_WIDGET);
        }
        startService(service);

        if (MainActivity.sShowChangeLog) {
            MainActivity.sShowChangeLog = false;
            Prefs.getSharedPreferences(this).edit()
                    .putInt(getString(R.string.PREFS_LAST_VER_CODE), Version.getVersionCode(this)).commit();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.welcome_changelog_title)
                    .setMessage(Html.fromHtml(getString(R.string.welcome_changelog)))
                    .setPositiveButton(R.string.okay, null)
                    .show();
        } else {
            AppRater.app_launched(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the fragments are ready here, so a thread named by the intent can open
        if (savedInstanceState == null) {
            checkIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("autoExit", false)) {
            finish();
            return;
        }
        checkIntent(intent);
    }

    private void checkIntent(Intent intent) {
        final long threadId = intent.getLongExtra(EXTRA_THREAD, -1);
        if (threadId != -1) {
            onContactSelected(null, threadId);
        }
    }

    @Override
    public void onContactSelected(Cursor cursor, long id) {
        if (mDualPane) {
            final FragmentConvo convo = (FragmentConvo) getSupportFragmentManager().findFragmentById(R.id.convo);
            if (convo != null) {
                convo.loadConvo(id);
                // the thread shows at once, so it reads as read without a further touch
                convo.checkPendingNotification();
            }
        } else {
            startActivity(new Intent(this, ConvoActivity.class).putExtra(EXTRA_THREAD, id));
        }
    }

    // ---------------------------------------------------------------------------
    // Service
    // ---------------------------------------------------------------------------

    /**
     * Messages from ServiceTab: 1 state change, 11 version or password result, 38 exit, 43 MMS
     * settings error.
     */
    @Override
    protected void handleServiceMessage(Message msg) {
        switch (msg.what) {
            case ConHelper.MESSAGE_STATE_CHANGE:
                updateStatus(msg.arg1);
                break;
            case ConHelper.MESSAGE_VER:
                if (msg.arg2 == -1) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.incorrect_password)
                            .setMessage(R.string.wrong_pw)
                            .setPositiveButton(R.string.okay, null).show();
                } else if (!Version.isCompatible(msg.arg1)) {
                    Toast.makeText(this, R.string.different_versions_warning, Toast.LENGTH_LONG).show();
                }
                break;
            case ConHelper.MESSAGE_EXIT:
                exit();
                break;
            case ConHelper.MESSAGE_MMS_APN_ERROR:
                Toast.makeText(this, R.string.unable_to_send_mms, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getStatusText(int state) {
        switch (state) {
            case ConStatus.STATE_CONNECTED:
                return R.string.status_connected;
            case ConStatus.STATE_CONNECTING:
                return R.string.status_connecting;
            case ConStatus.STATE_LISTEN:
                return R.string.status_listening;
            default:
                return R.string.status_disabled_tab;
        }
    }

    /** With Bluetooth and no phone picked yet, the connect button runs the Bluetooth setup. */
    private boolean needsBtSetup() {
        return Prefs.getPreferences(this).getConType() == Settings.CON_BT
                && Prefs.getPreferences(this).getAddressBt().equals(getString(R.string.def_address));
    }

    @Override
    protected void updateStatus(int state) {
        super.updateStatus(state);
        if (needsBtSetup()) {
            mBtnConnect.setText(R.string.menu_setup);
        }
    }

    @Override
    protected void toggleConnection() {
        if (needsBtSetup()) {
            startActivityForResult(new Intent(this, BluetoothActivity.class), REQUEST_BT_SETUP);
        } else {
            super.toggleConnection();
        }
    }

    /** Asks the phone for all its messages within the sync range, once the user confirms. */
    private void syncAll() {
        if (ConStatus.getState() != ConStatus.STATE_CONNECTED || mService == null) {
            Toast.makeText(this, "Error: not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_sync_all)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ServiceTab) mService).requestSync(true);
                        Toast.makeText(SMSActivityTab.this, R.string.sms_sync_all_sms_msg, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // as ConvoActivity does, an unsent reply in the conversation pane is kept as a draft when
        // the screen is left without its state saved
        if (isFinishing()) {
            final FragmentConvo convo = (FragmentConvo) getSupportFragmentManager().findFragmentById(R.id.convo);
            if (convo != null) {
                convo.checkDraft();
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Notifications: new messages count as seen once the user is on this screen
    // ---------------------------------------------------------------------------

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        checkPendingNotification();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            checkPendingNotification();
        }
    }

    private void checkPendingNotification() {
        final FragmentInbox inbox = (FragmentInbox) getSupportFragmentManager().findFragmentById(R.id.inbox);
        if (inbox != null) {
            inbox.checkPendingNotification();
        }
        final FragmentConvo convo = (FragmentConvo) getSupportFragmentManager().findFragmentById(R.id.convo);
        if (convo != null) {
            convo.checkPendingNotification();
        }
    }

    // ---------------------------------------------------------------------------
    // Options menu
    // ---------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options, menu);
        if (mDualPane) {
            // the conversation's own dial item, which knows the number, takes its place
            menu.removeItem(R.id.options_phone);
        }
        if (ThemeLoader.sThirdParty) {
            ThemeLoader.sInstance.setMenuIcon(menu.findItem(R.id.options_compose), "menuBtnCompose");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.options_compose) {
            startActivityForResult(new Intent(this, ComposeActivity.class), REQUEST_COMPOSE);
        } else if (id == R.id.options_sync) {
            syncAll();
        } else if (id == R.id.options_phone && !mDualPane) {
            startActivity(new Intent(this, DialActivity.class));
        } else if (id == R.id.options_settings) {
            startActivityForResult(new Intent(this, Settings.class), REQUEST_SETTINGS);
        } else if (id == R.id.options_help) {
            startActivity(new Intent(this, Help.class));
        } else if (id == R.id.options_exit) {
            exit();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS) {
            if (resultCode == Settings.RESULT_CHANGE_TYPE) {
                // the other type's screen starts from the launcher
                finish();
                startActivity(new Intent(this, MainActivity.class));
            } else if (resultCode == Settings.RESULT_CHANGE_THEME) {
                finish();
                startActivity(new Intent(this, SMSActivityTab.class));
            } else {
                final FragmentInbox inbox = (FragmentInbox) getSupportFragmentManager().findFragmentById(R.id.inbox);
                if (inbox != null) {
                    inbox.updateSettings(this);
                }
                final FragmentConvo convo = (FragmentConvo) getSupportFragmentManager().findFragmentById(R.id.convo);
                if (convo != null) {
                    convo.updateSettings(this);
                }
            }
        } else if (requestCode == REQUEST_BT_SETUP && resultCode == RESULT_OK) {
            // the phone just picked: connect to it as the connect button does
            updateStatus(mState);
            toggleConnection();
        } else if (requestCode == REQUEST_COMPOSE && resultCode == RESULT_OK && data != null && mDualPane) {
            // show the thread the new message went to
            final ArrayList<String> numbers = data.getStringArrayListExtra(getPackageName() + ".number");
            if (numbers != null && !numbers.isEmpty()) {
                final long threadId = Conversation.get(this, ContactList.getByNumbers(numbers, true), true)
                        .getThreadId();
                onContactSelected(null, threadId);
            }
        }
    }
}
