/*
 * Entry activity that settles whether the app runs as phone or tablet, stores that choice, and
 * hands off to SMSActivityPhone or SMSActivityTab. onCreate reads the saved type and the last-run
 * version code. A stored type of 1 or 2 normally goes straight to launchSMSActivity, but a
 * recreated instance rebuilds the welcome slides. With no stored type, it stores 2 and shows the
 * slides, and stepping past the last slide launches the SMS activity. An unrecognised type goes
 * through verifyType and a confirmation dialog, and its buttons may show a third-party notice
 * before launching.
 */
package com.norlarel.belreren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norlarel.belreren.ui.ThemeLoader;
import com.norlarel.belreren.util.CacheManager;
import com.norlarel.belreren.util.GeneralUtil;
import com.norlarel.belreren.util.Prefs;
import com.norlarel.belreren.util.Version;
import com.norlarel.belreren.widget.ContactShortcutActivity;
import com.norlarel.belreren.widget.DashClockCallsService;
import com.norlarel.belreren.widget.DashClockSmsService;
import com.norlarel.belreren.widget.InboxWidgetProvider;
import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Set to true by onCreate when the stored type is 1 and the saved version code is older than
     * the installed one.
     */
    public static boolean sShowChangeLog = false;

    Button mBtnPrev;

    // 1 = tablet, 2 = phone
    int mType;

    TextView mWelcomeTitle;
    TextView mWelcomeText;
    /**
     * Index of the slide on screen. onSaveInstanceState saves it under "welcomeIndex" and onCreate
     * restores it.
     */
    int mWelcomeIndex = 0;

    /**
     * Ids for showDialog, switched on in onCreateDialog; an id with no case there makes
     * onCreateDialog return null.
     */
    private static final int DIALOG_VERIFY_TYPE = 0;

    private static final int DIALOG_THIRD_PARTY = 1;

    private static final int DIALOG_EULA = 2;

    private static final int DIALOG_CHANGELOG = 3;

    /**
     * Third party SMS apps whose presence triggers a notice dialog
     */
    private static final String[] THIRD_PARTY_PKG = new String[]{"com.handcent.nextsms", "com.jb.gosms", "com.p1.chompsms"};

    /**
     * The component names of the tablet only Java classes
     */
    private static final Class[] TABLET_ONLY_CLASS = new Class[]{
            DialActivity.class,
            ShareActivity.class,
            DashClockSmsService.class,
            DashClockCallsService.class,
            InboxWidgetProvider.class,
            ContactShortcutActivity.class,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mType = Prefs.getPreferences(this)
                .getType();
        SharedPreferences sharedPreferences = Prefs.getSharedPreferences(this);
        int lastVer = sharedPreferences.getInt(getString(R.string.PREFS_LAST_VER_CODE), 0);
        int currentVer = Version.getVersionCode(this);

        // Any stored value other than 1 or 2, including the default returned before a type is
        // saved, is treated as a first run.
        if (mType == 2 || mType == 1) {
            if (lastVer < currentVer && mType == 1) {
                sShowChangeLog = true;
                setContentView(R.layout.main);
                launchSMSActivity(mType);
            } else if (savedInstanceState != null) {
                setupWelcomeView();
                int welcomeIndex = savedInstanceState.getInt("welcomeIndex");
                loadWelcomeSlide(welcomeIndex);
            } else {
                setContentView(R.layout.main);
                launchSMSActivity(mType);
            }
        } else {
            // detectType returns 2, so a first run stores the phone type before the slides appear.
            mType = detectType();
            Prefs.getPreferences(this).setType(mType);
            setupWelcomeView();
            loadWelcomeSlide(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("welcomeIndex", mWelcomeIndex);
    }

    /**
     * setTheme and requestWindowFeature must come before setContentView, because Android applies
     * them only while the window has no content; requestWindowFeature throws if called afterwards.
     */
    private void setupWelcomeView() {

        setTheme(R.style.BaseDialogThemeDark);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        setContentView(R.layout.welcome);

        mWelcomeTitle = (TextView) findViewById(R.id.welcome_title);
        mWelcomeText = (TextView) findViewById(R.id.welcome_text);

        mBtnPrev = (Button) findViewById(R.id.welcome_prev);
        mBtnPrev.setOnClickListener(this);

        findViewById(R.id.welcome_next).setOnClickListener(this);

    }

    /**
     * Titles and texts come from AppStoreType for the current store type. An index equal to the
     * text array length leaves for the SMS activity; with three slides, pressing next on index 2
     * asks for 3 and launches. The title array must be at least as long as the text array. Index 0
     * hides the previous button, so the button never asks for -1.
     */
    private void loadWelcomeSlide(final int index) {
        final AppStoreType packageType = AppStoreType.getAppStoreType();
        final int[] titleRes = AppStoreType.getWelcomeTitleRes(packageType);
        final int[] textRes = AppStoreType.getWelcomeTextRes(packageType);
        if (index == textRes.length) {
            launchSMSActivity(mType);
        } else {
            mBtnPrev.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
            mWelcomeIndex = index;
            mWelcomeTitle.setText(titleRes[mWelcomeIndex]);
            SpannableString s = new SpannableString(getText(textRes[mWelcomeIndex]));
            mWelcomeText.setText(s);
        }
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.welcome_prev:
                loadWelcomeSlide(mWelcomeIndex - 1);
                break;
            case R.id.welcome_next:
                loadWelcomeSlide(mWelcomeIndex + 1);
                break;
            default:
                break;
        }
    }

    /**
     * Runs from the changelog dialog's OK button and re-reads the stored type, falling back to
     * verifyType when no valid type is saved.
     */
    private void firstLaunch() {
        mType = Prefs.getPreferences(this)
                .getType();
        if (mType == 2 || mType == 1) {
            launchSMSActivity(mType);
        } else {
            verifyType();
        }
    }

    /**
     * The first installed package found shows the notice, whose continue button then launches the
     * activity. With none installed, it launches directly.
     */
    private void checkThirdParty() {
        for (String pkg : THIRD_PARTY_PKG) {
            if (GeneralUtil.checkInstalled(this, pkg)) {
                showDialog(DIALOG_THIRD_PARTY);
                return;
            }
        }
        launchSMSActivity(mType);
    }

    private int detectType() {
        return 2;

    }

    /**
     * API 11 to 13 always counts as tablet. Later versions use isLayoutSizeAtLeast(LARGE). Older
     * ones mask screenLayout and accept LARGE or XLARGE. The guess is stored before the dialog, so
     * the dialog names it and the user can flip it.
     */
    private void verifyType() {
        final Configuration config = getResources().getConfiguration();
        final int apilevel = Build.VERSION.SDK_INT;
        if (apilevel >= Build.VERSION_CODES.HONEYCOMB && apilevel <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mType = 1;
        } else if (apilevel > Build.VERSION_CODES.HONEYCOMB) {
            if (config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)) {
                mType = 1;
            } else {
                mType = 2;
            }
        } else {
            int size = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
            if (size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                mType = 1;
            } else {
                mType = 2;
            }
        }
        Prefs.getPreferences(this)
                .setType(mType);
        showDialog(DIALOG_VERIFY_TYPE);
    }

    /**
     * The cache is rebuilt when it is uninitialized or was built for the other type. A tablet
     * launch over an existing tablet cache reloads only the theme. finish does not stop this
     * method, so the next activity is still started. Any type matching neither Settings constant
     * goes back through verifyType.
     */
    private void launchSMSActivity(int type) {
        if (type == Settings.TYPE_PHONE) {
            toggleComponents(false);
            Prefs.setDefaults(this, type);
            if (!CacheManager.sInitialized || !CacheManager.sTypePhone) {
                CacheManager.init(getApplication());
            }
            finish();
            startActivity(new Intent(this, SMSActivityPhone.class));
        } else if (type == Settings.TYPE_TAB) {
            toggleComponents(true);
            Prefs.setDefaults(this, type);
            if (!CacheManager.sInitialized || CacheManager.sTypePhone) {
                CacheManager.init(getApplication());
            } else {
                ThemeLoader.unload();
                ThemeLoader.init(getApplication());
            }
            finish();
            startActivity(new Intent(this, SMSActivityTab.class));
        } else {
            verifyType();
        }
    }

    /**
     * DONT_KILL_APP keeps the process alive while component states change. A phone launch disables
     * the tablet-only components and a tablet launch enables them.
     */
    private void toggleComponents(boolean value) {
        final int newState = value ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        final PackageManager pm = getPackageManager();
        for (final Class<?> cls : TABLET_ONLY_CLASS) {
            pm.setComponentEnabledSetting(new ComponentName(this, cls), newState, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            // Yes keeps the guessed type and No flips it and saves it. Both broadcast the widget
            // update action. A phone type then checks for third-party SMS apps, and a tablet type
            // launches directly.
            case DIALOG_VERIFY_TYPE:
                String type;
                if (mType == 2) {
                    type = getString(R.string.type_phone);
                } else {
                    type = getString(R.string.type_tablet);
                }
                String message = getString(R.string.verify_type_message, type);
                builder = new AlertDialog.Builder(this);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setTitle(R.string.verify_type_title)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                final Intent intent = new Intent();
                                intent.setAction("com.belreren.intent.action.ACTION_WIDGET_CONNECT_UPDATE_STATE");
                                sendBroadcast(intent);
                                if (mType == 2) {
                                    checkThirdParty();
                                } else {
                                    launchSMSActivity(mType);
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final Intent intent = new Intent();
                                if (mType == 2) {
                                    mType = 1;
                                } else {
                                    mType = 2;
                                }
                                Prefs.getPreferences(MainActivity.this)
                                        .setType(mType);
                                dialog.cancel();
                                intent.setAction("com.belreren.intent.action.ACTION_WIDGET_CONNECT_UPDATE_STATE");
                                sendBroadcast(intent);
                                if (mType == 2) {
                                    checkThirdParty();
                                } else {
                                    launchSMSActivity(mType);
                                }
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_THIRD_PARTY:

                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.third_party_message)
                        .setCancelable(false)
                        .setTitle(R.string.third_party_title)
                        .setPositiveButton(R.string.label_continue, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                launchSMSActivity(mType);
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_CHANGELOG:
                SpannableString changelog = new SpannableString(getString(R.string.welcome_changelog));
                Linkify.addLinks(changelog, Linkify.ALL);
                builder = new AlertDialog.Builder(this);
                builder.setMessage(Html.fromHtml(getString(R.string.welcome_changelog)))
                        .setCancelable(true)
                        .setTitle(R.string.welcome_changelog_title)
                        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                firstLaunch();
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Analytics
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Analytics
        EasyTracker.getInstance().activityStop(this);
    }
}
