/*
 * Shows and edits the app's settings, picking which preference screens to show from the stored
 * device type (phone or tablet) and the Android version. On older versions, and always for the
 * phone type, onCreate loads the XML screens into one list and wires each item's validation and
 * click listeners; for a tablet on Honeycomb or later, onBuildHeaders loads headers and the nested
 * fragments wire their own items by casting getActivity() to Settings and calling the same helper
 * methods. A broadcast receiver, registered only between onResume and onPause, refreshes the
 * Bluetooth and Wi-Fi items when radio state changes, going first to a fragment registered in
 * mReceiverBt, mReceiverWifi or mReceiverCon. Saved changes arrive in onSharedPreferenceChanged,
 * which restarts or stops the background service or sets a result code telling the launching
 * screen to restart.
 */
package com.norlarel.belreren;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.norlarel.belreren.data.BackupUtil;
import com.norlarel.belreren.ui.ThemeLoader;
import com.norlarel.belreren.util.MessageUtils;
import com.norlarel.belreren.util.Prefs;
import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

import java.io.IOException;
import java.util.List;

/**
 * NewApi is suppressed for the whole class; the calls that need newer platforms, such as
 * getActionBar and the fragment extras, are guarded by Build.VERSION.SDK_INT checks.
 */
@SuppressLint("NewApi")
public class Settings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        PreferenceFinder {

    /**
     * Codes handed back with setResult: onCreate first sets RESULT_OK, and
     * onSharedPreferenceChanged replaces it with the type or theme code so the caller knows what
     * changed.
     */
    public static final int RESULT_CHANGE_CON = 1;
    public static final int RESULT_CHANGE_TYPE = 4;
    public static final int RESULT_CHANGE_THEME = 5;

    /**
     * Used by initWifi when no port has been saved yet.
     */
    public static final int DEFAULT_PORT = 4040;

    /**
     * Upper bound checked by portListener, so accepted ports run from 1 to 65535.
     */
    public static final int MAX_PORT = 65535;

    /**
     * The type is stored as a string under PREFS_TYPE and parsed with Integer.parseInt; a missing
     * value is treated as TYPE_PHONE everywhere in this class.
     */
    public static final int TYPE_TAB = 1;
    public static final int TYPE_PHONE = 2;

    /**
     * XML resource ids passed as screenToShow to launchSettingsScreen; SHOW_CON and SHOW_WIFI are
     * the same resource, so both open ConFragment on a tablet.
     */
    public static final int SHOW_CON = R.xml.prefs_con;
    public static final int SHOW_CON_PHONE = R.xml.prefs_con_phone;
    public static final int SHOW_CALL = R.xml.prefs_callerid;
    public static final int SHOW_WIFI = R.xml.prefs_con;

    /**
     * Read by onCreate, where -1 means no extra was given.
     */
    public static final String EXTRA_SHOW_SCREEN_RESID = "show_screen_resid";

    /**
     * The default shared preferences; onBuildHeaders can run during super.onCreate before onCreate
     * assigns this field, which is why it fills the field itself when still null.
     */
    SharedPreferences mPrefs;
    /**
     * Once the type has changed, later theme-related changes no longer overwrite the
     * RESULT_CHANGE_TYPE result, and hide-icon changes no longer start a service.
     */
    private boolean changeType = false; // if the type was recently changed

    /**
     * Receives both Bluetooth adapter state changes and Wi-Fi network state changes; both filters
     * are registered on this one object in onResume.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the default when the extra is missing; only the settled ON and OFF
                // states trigger a refresh, so the TURNING_ON and TURNING_OFF steps are ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    // A registered fragment takes the event first; only with no fragment
                    // registered does the activity refresh its own Bluetooth list.
                    if (mReceiverBt != null)
                    	mReceiverBt.onReceiveResult(state);
                    else if (mReceiverCon != null)
                    	mReceiverCon.onReceiveResult(state);
                    else {
	                	// findPreference returns null when the current screen has no Bluetooth
	                	// item, so nothing is refreshed then.
	                	Preference bt = findPreference(getString(R.string.PREFS_ADDRESSBT));
	           			if (bt != null)
	           				initBT((ListPreference) bt);
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            	// The Wi-Fi event passes 0 as its code; the fragments' onReceiveResult methods
            	// ignore the code.
            	if (mReceiverWifi != null)
	               	mReceiverWifi.onReceiveResult(0);
                else if (mReceiverCon != null)
                	mReceiverCon.onReceiveResult(0);
        		else {
        			Preference pPort = findPreference(getString(R.string.PREFS_PORT));
            		Preference pAddress = findPreference(getString(R.string.PREFS_LASTADDRESSWIFI));
           			if (pAddress != null && pPort != null) {
               			// The type is read again on each event so a change made on this screen is
               			// already taken into account.
               			int type = Integer.parseInt(mPrefs.getString(getString(R.string.PREFS_TYPE), Integer.toString(TYPE_PHONE)));
               			initWifi(pPort, pAddress, type);
           			}
        		}
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int apilevel = Build.VERSION.SDK_INT;

        // show icon for actionbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The listener stays registered for the activity's life and is removed in onStop only when
        // the activity is finishing.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        int type = Integer.parseInt(mPrefs.getString(getString(R.string.PREFS_TYPE), Integer.toString(TYPE_PHONE)));
        // The tablet type on Honeycomb or later skips this whole block, since its screens come
        // from headers and fragments instead.
        if (apilevel < Build.VERSION_CODES.HONEYCOMB || type == TYPE_PHONE) {
	        // get which screen to show
	        Intent intent = getIntent();
	        // A screen chosen by launchSettingsScreen wins over the full list; -1 means none was
	        // asked for.
	        int resid = intent.getIntExtra(EXTRA_SHOW_SCREEN_RESID, -1);
	        if (resid != -1)
	        	addPreferencesFromResource(resid);
	        else {
	        	if (type == TYPE_PHONE)
	        		addPreferencesFromResource(R.xml.preferencesphone);
	        	else {
			        // Pre-Honeycomb tablet: every section is stacked into one long list in this
			        // order.
			        addPreferencesFromResource(R.xml.prefs_con);
			        addPreferencesFromResource(R.xml.prefs_auto);
			        addPreferencesFromResource(R.xml.prefs_ui);
			        addPreferencesFromResource(R.xml.prefs_notif);
			        addPreferencesFromResource(R.xml.prefs_sms);
			        addPreferencesFromResource(R.xml.prefs_callerid);
			        addPreferencesFromResource(R.xml.prefs_sync);
	        	}
	        }

	        // Stays RESULT_OK unless a type or theme change later replaces it.
	        setResult(RESULT_OK);

	        // Removes store-specific items before any listener is attached, so the lookups below
	        // find null for removed items.
	        initSettings(this, this);

	        // wifi port
	        Preference prefPort = findPreference(getString(R.string.PREFS_PORT));
	        // Final because the tablet address listener below uses it; it may be null on screens
	        // without the address item.
	        final Preference prefAddress = findPreference(getString(R.string.PREFS_LASTADDRESSWIFI));
	        // Both Wi-Fi items hang on the port item being present; the address item is only made
	        // editable for the tablet, since the phone shows its own IP read-only.
	        if (prefPort != null) {
	        	prefPort.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
	        		public boolean onPreferenceChange(Preference p, Object value) {
	        			return portListener(p, value);
	        		}
	        	});

	        	initWifi(prefPort, prefAddress, type);
	        	// wifi ip address
	        	if (type == TYPE_TAB)
	        		prefAddress.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
	        			public boolean onPreferenceChange(Preference p, Object value) {
	        				return wifiListener(p, value);
	        			}
	        		});
	        }

	        // About screen
	        Preference pref = findPreference("about");
	        // Each listener below is attached only when its item exists on the loaded screen.
	        if (pref != null)
	            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            	public boolean onPreferenceClick(Preference p) {
	            		return aboutListener();
	            	}
	            });
	        
	        pref = findPreference("apnHelp");
	        if (pref != null)
	            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            	public boolean onPreferenceClick(Preference p) {
	            		return apnHelpListener();
	            	}
	            });

	        pref = findPreference("backup");
	        if (pref != null)
	            pref.setOnPreferenceClickListener(new BackupListener());
	        
	        // custom list items
	        pref = findPreference("reconnecttime");
	        // Reconnect time is typed in seconds and stored in milliseconds, hence the true flag.
	        if (pref != null)
	        	initCustomListPreference(pref, "seconds", true);

	        // phone specific listeners
	        if (type == TYPE_PHONE) {
	            PreferenceScreen mms = (PreferenceScreen) findPreference("mmsSettings");
	            if (mms != null) {
	            	// if mms is configured automatically, remove outgoing settings
	            	if (!getResources().getBoolean(R.bool.def_mms_manual)) {
		                PreferenceGroup mmsOutgoing = (PreferenceGroup) findPreference("mms_outgoing");
		            	mms.removePreference(mmsOutgoing);
	            	}

	            	// get local number, offer to enter into prefs if not able to read it automatically
		            Preference numberPref = findPreference(getString(R.string.PREFS_PHONE_NUMBER));
		            // The number item is only kept when the phone's own number can't be read, so
		            // the user can type it in.
		            if (!TextUtils.isEmpty(MessageUtils.getLocalNumber(this))) {
		            	mms.removePreference(numberPref);
		            }
		            else {
	            		numberPref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
	            	        public boolean onPreferenceChange(Preference pref, Object newValue) {
	            	        	// An invalid number only triggers a warning; the listener still
	            	        	// returns true, so the value is saved anyway.
	            	        	if (!MessageUtils.isValidMmsAddress((String) newValue))
	                                Toast.makeText(Settings.this, "WARNING: that does not appear to be a valid phone number!", Toast.LENGTH_SHORT).show();
	                    	    // The new number is put in front of the summary as "[number]", in
	                    	    // place of the one an earlier change put there.
	                    	    CharSequence summary = pref.getSummary();
	                    	    // Example: summary "[555]Your number" and new value "123": the
	                    	    // regex strips "[555]" leaving "Your number", and the three
	                    	    // inserts at position 0 build "[123]Your number".
	                    	    StringBuilder sb = new StringBuilder(summary == null ? "" : summary.toString().replaceFirst("^\\[[^\\]]*\\]", ""))
	                    	    	.insert(0, "]").insert(0, (String) newValue).insert(0, "[");
	                    		pref.setSummary(sb);
	            	            return true;
	            	        }
	            		});
		            }
	            }
	        }
	        // tablet specific listeners
	        else {
	            // bluetooth device
	            ListPreference bt = (ListPreference) findPreference(getString(R.string.PREFS_ADDRESSBT));
	            if (bt != null) {
		            // Fills the list with paired devices before the change listener is attached.
		            initBT(bt);
		            bt.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
		    	        public boolean onPreferenceChange(Preference pref, Object newValue) {
			            	return btListener(pref, newValue);
		                }
		            });
	            }

	            // Remove portrait option when floating is unavailable or on Kindle
	            boolean showFloat = getResources().getBoolean(R.bool.def_float);
	            // Portrait is removed from the UI group when floating is disabled in resources or
	            // the app comes from the Kindle store.
	            if (!showFloat || AppStoreType.getAppStoreType().equals(AppStoreType.KINDLE)) {
	            	Preference pf = findPreference(getString(R.string.PREFS_PORTRAIT));
	                if (pf != null) {
		                PreferenceGroup pg = (PreferenceGroup) findPreference("prefgroup_ui");
		                if (pg != null)
		                	pg.removePreference(pf);
	                }
	            }

	            // Enable phone calling
	        	Preference otherPref = findPreference(getString(R.string.PREFS_CALL_BETA));
	            // Turning call support on goes through a confirmation dialog in callListener.
	            if (otherPref != null)
	            	otherPref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
	            	        public boolean onPreferenceChange(Preference pref, Object newValue) {
	                            return callListener(pref, newValue, Settings.this);
	            	        }
	            	    });
	            
	            // custom list items
	            otherPref = findPreference("syncRange");
	            if (otherPref != null) {
	            	// Sync range is typed and stored in days, so no millisecond conversion.
	            	initCustomListPreference(otherPref, "days", false);
	            }
	            
	            // Initialize themes
	            ListPreference themePref = (ListPreference) findPreference(getString(R.string.PREFS_THEME_PKG));
                // Themes are also rebuilt in onResume, so the list is filled here and again when
                // the screen returns.
                if (themePref != null)
                	initThemes(themePref);
	        }
        }
    }
    
    @Override
    protected void onResume() {
        // Receivers live only while the screen is in the foreground; onPause removes them.
        super.onResume();

        // setup bluetooth connected listener
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        // setup wifi connected listener
        IntentFilter wifiFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mReceiver, wifiFilter);

        // get Theme packages
        ListPreference themePref = (ListPreference) findPreference(getString(R.string.PREFS_THEME_PKG));
        // Rebuilt on every resume so theme packages installed while the screen was away show up.
        if (themePref != null)
        	initThemes(themePref);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // One unregister removes the receiver from both filters it was registered with in
        // onResume.
        unregisterReceiver(mReceiver);
    }

	@Override
	protected void onStop() {
		super.onStop();

		// unregister prefs listener on exit
		if (isFinishing()) {
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			Prefs.updatePrefs(this); // update prefs
		}

        // update widget
		updateWidget();
		
        // Paired with activityStart in onStart.
        EasyTracker.getInstance().activityStop(this);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    // The action bar's up arrow just closes this screen.
	    if (item.getItemId() == android.R.id.home) {
	        finish();
	        handled = true;
	    }
	    
	    if (!handled)
	    	handled = super.onOptionsItemSelected(item);
	    
	    return handled;
	}

	/**
	 * The branches are exclusive: each change takes the first key that matches and nothing more.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // start/reset service in background
        if (key.equals(getString(R.string.PREFS_CON)) || key.equals(getString(R.string.PREFS_PORT))) {
        	// A connection kind or port change makes the running service of the current type
        	// reconnect through CMD_CHANGE_CON.
        	Intent intent = getServiceIntent();
			intent.putExtra("onStartCmd", BluetoothService.CMD_CHANGE_CON);
			startService(intent);
        }
        // force exit program when type is changed
        else if (key.equals(getString(R.string.PREFS_TYPE))) {
        	changeType = true;
        	setResult(RESULT_CHANGE_TYPE);
        	// stop the service of the previous type
            Intent intentStop;
			// The preference already holds the new type here, so switching to phone stops the
			// tablet service and switching to tablet stops the phone service.
			if (TYPE_PHONE == Integer.parseInt(mPrefs.getString(getString(R.string.PREFS_TYPE), Integer.toString(TYPE_PHONE))))
                intentStop = new Intent(this, ServiceTab.class);
			else
                intentStop = new Intent(this, ServicePhone.class);
        	stopService(intentStop);
        }
        // force exit from previous screens when theme is changed
        else if (key.equals(getString(R.string.PREFS_THEME_PKG))) {
            // Tells previous screens to restart; the theme is also reloaded so this screen shows
            // it at once.
            setResult(RESULT_CHANGE_THEME);
            
            // reload theme so changes show immediately
            ThemeLoader.unload();
            ThemeLoader.init(getApplicationContext());
        }
        // Check if need restart to cause re-layout and re-measure of the thumbs
        else if ((key.equals(getString(R.string.PREFS_THUMB_SIZE)) || key.equals(getString(R.string.PREFS_FLOAT)) ||
                key.equals(getString(R.string.PREFS_PORTRAIT)) || key.equals(getString(R.string.PREFS_REVERSE))) &&
                !changeType)
        	setResult(RESULT_CHANGE_THEME);
        // hide icon if requested
        else if (key.equals(getString(R.string.PREFS_HIDEICON)) && !changeType) {
        	Intent intent = getServiceIntent();
   			// Notifying the state makes the running service apply the hide-icon setting.
   			intent.putExtra("onStartCmd", BluetoothService.CMD_NOTIFY_STATE);
   			startService(intent);
        }
        // update summaries for some fields
        else if (key.equals(getString(R.string.PREFS_MMSC)) || key.equals(getString(R.string.PREFS_MMS_PROXY)) || key.equals(getString(R.string.PREFS_MMS_PORT))) {
        	// The three MMS items show their raw stored value as summary; a removed value gives a
        	// null summary.
        	Preference p = findPreference(key);
        	p.setSummary(sharedPreferences.getString(key, null));
        }
    }
	
	/**
	 * Returns the intent source of correct service
	 */
	private Intent getServiceIntent() {
		// Picks the phone or tablet service class from the stored type, the default being phone.
		Intent intent;
        if (TYPE_PHONE == Integer.parseInt(mPrefs.getString(getString(R.string.PREFS_TYPE), Integer.toString(TYPE_PHONE))))
        	intent = new Intent(this, ServicePhone.class);
        else
        	intent = new Intent(this, ServiceTab.class);
		return intent;
	}

	// **************** Helpers ****************

    /**
     * Setup list of bluetooth devices
     * 
     * @param pList
     */
    private void initBT(ListPreference pList) {
        // setup bluetooth connections
    	String[][] devices = BluetoothActivity.getBondedDevices();
    	// A null result is treated as Bluetooth being off: the list is disabled until a STATE_ON
    	// broadcast calls this again.
    	if (devices == null) {
			pList.setEnabled(false);
			pList.setSummary("Enabled Bluetooth to change");
    	}
    	else {
			pList.setEnabled(true);
        	// Row 0 holds the names shown and row 1 the addresses stored, matched by position.
        	pList.setEntries(devices[0]);
        	pList.setEntryValues(devices[1]);
        	// def_address acts as the unset marker; otherwise the summary shows the name
        	// btListener saved for the chosen device.
        	if (mPrefs.getString(getString(R.string.PREFS_ADDRESSBT), getString(R.string.def_address)).equals(getString(R.string.def_address)))
        		pList.setSummary("Select a paired device");
        	else
        		pList.setSummary(mPrefs.getString(getString(R.string.PREFS_ADDRESSNAMEBT), "Select a paired device"));
        }
    }

    /**
     * Implemented by ConFragment and WifiFragment; the code is a Bluetooth state from the
     * receiver, or 0 for a Wi-Fi change.
     */
    public static interface Receiver {
        public void onReceiveResult(int resultCode);
    }
    
    /**
     * Setup wifi settings
     * 
     * @param pPort
     * @param pAddress
     * @param deviceType
     */
    private void initWifi(Preference pPort, Preference pAddress, int deviceType) {
        // Title shows the stored port, 4040 when none has been saved yet.
        String port = mPrefs.getString(getString(R.string.PREFS_PORT), Integer.toString(DEFAULT_PORT));
        pPort.setTitle("Port: " + port);
        if (deviceType == TYPE_TAB) {
            // Tablet: the item shows the saved address to connect to and is disabled when
            // WifiHelper returns null.
            String address = WifiHelper.getSavedAddress(this);
            if (address == null) {
                pAddress.setSummary("Connect to a Wifi network to change");
                pAddress.setEnabled(false);
            } else {

                pAddress.setSummary(address);
                pAddress.setEnabled(true);
            }

        } else if (deviceType == TYPE_PHONE && pAddress != null) {
            // Phone: the item is always read-only and shows the phone's own IP for entering on the
            // tablet; -1 from getIp means no Wi-Fi connection.
            pAddress.setEnabled(false);
            int ip = WifiHelper.getIp(this);
            if (ip == -1) {
            	pAddress.setDefaultValue("Error");
                pAddress.setSummary("Not connected to a Wifi network");
            } else {
            	String address = WifiHelper.getIpString(ip);
            	// Only the default value changes here; the stored value is left as it is.
            	pAddress.setDefaultValue(address);
                pAddress.setSummary(address + "\n(enter into tablet's Tablet Talk settings)");
            }
        }
    }

    /**
     * Builds the theme list: positions 0 to 2 are the built-in themes, then each installed package
     * answering the theme intent category, then a final "Get more themes..." row outside the
     * DYNAVOX store.
     */
    void initThemes(ListPreference p) {
        AppStoreType appStoreType = AppStoreType.getAppStoreType();

        int theme = Prefs.getPreferences(this).getTheme();
        String themePkg = mPrefs.getString(getString(R.string.PREFS_THEME_PKG), "0");
        // Positions 1 and 2 carry values "2" and "1", so a stored theme of 1 maps to position 2
        // and 2 to position 1; 0 stays at 0.
        int themeIndex = theme;
        // swap light/dark values
        if (themeIndex == 2)
        	themeIndex = 1;
        else if (themeIndex == 1)
        	themeIndex = 2;

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory("com.belreren.theme.intent.category.THEME");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        // Example: with two theme packages installed, the list has 5 slots in the DYNAVOX store
        // and 6 elsewhere, the sixth being the "more" row.
        int size = list.size();
        // include default 3 themes
        int listSize;
        if (appStoreType.equals(AppStoreType.DYNAVOX))
            listSize = size + 3;
        else
            // not dynavox, so add a totally optional and separate option to open market link
            listSize = size + 4;
        CharSequence[] names = new CharSequence[listSize];
        CharSequence[] pkg = new CharSequence[listSize];
        // get info from installed theme packages
        for (int i = 0; i < size; i++) {
            ResolveInfo ri = list.get(i);
            ActivityInfo ai = ri.activityInfo;
        	// Packages start at position 3, after the three built-ins.
        	names[i+3] = ai.loadLabel(pm);
        	pkg[i+3] = ai.packageName;
        	// A stored theme of -1 means a package theme, whose position is the one matching the
        	// stored package name.
        	if (themeIndex == -1 && themePkg.equals(ai.packageName))
        		themeIndex = i+3;
        }
        names[0] = "Default";
        names[1] = "Light Holo";
        names[2] = "Dark Holo";
        // Values are swapped against the names: "Light Holo" stores "2" and "Dark Holo" stores
        // "1".
        pkg[0] = "0";
        pkg[1] = "2";
        pkg[2] = "1";
        
        // not dynavox, so add a totally optional and separate option to open market link
        if (!AppStoreType.getAppStoreType().equals(AppStoreType.DYNAVOX)) {
            names[names.length-1] = "Get more themes...";
            pkg[pkg.length-1] = "more";
        }
        p.setEntries(names);
        p.setEntryValues(pkg);
        // getEntry returns the label whose value matches the stored one; null, e.g. when the
        // stored package is no longer installed, gives the error summary.
        CharSequence summary = p.getEntry();
        if (summary == null)
            summary = "Error loading theme";
        p.setSummary(summary);
        // Set again on each call, replacing the listener an earlier call attached.
        p.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
	        public boolean onPreferenceChange(Preference pref, Object newValue) {
            	return themePkgListener(pref, (String) newValue);
            }
		});
    }

    /**
     * Notifies the widget to update its connection state
     */
    private void updateWidget() {
        // Asks the home-screen widget to refresh its connection state.
        Intent intent = new Intent();
		intent.setAction("com.belreren.intent.action.ACTION_WIDGET_CONNECT_UPDATE_STATE");
		sendBroadcast(intent);
    }
    
    /**
     * Listens for port changes
     */
    final boolean portListener(Preference p, Object value) {
        String port = (String) value;
        boolean result = false;
        if (port.length() == 0)
            Toast.makeText(this, "Please enter a non-empty value for the port", Toast.LENGTH_SHORT).show();
        else {
        	try {
                // The value must parse as an int from 1 to MAX_PORT.
                int portNumber = Integer.parseInt(port);
                if (portNumber > MAX_PORT || portNumber < 1)
                    Toast.makeText(this, "Port must be an integer from 1 to " + MAX_PORT, Toast.LENGTH_SHORT).show();
                else {
                	p.setTitle("Port: " + port);
                	result = true;
                }
        	}
        	catch (NumberFormatException e) {
        		Toast.makeText(this, "Port must be an integer from 1 to " + MAX_PORT, Toast.LENGTH_SHORT).show();
        	}
        }
        return result;
    }

    final boolean btListener(Preference p, Object value) {
        String address = (String) value;

        // The chosen address's position gives its display name from the entries of the same list.
        int i = ((ListPreference) p).findIndexOfValue(address);
        CharSequence[] entries = ((ListPreference) p).getEntries();

        String name = entries[i].toString();
        p.setSummary(name);

        // save bluetooth device name
        SharedPreferences.Editor editor = mPrefs.edit();
    	// The name is saved so initBT can show it as summary the next time the screen opens.
    	editor.putString(getString(R.string.PREFS_ADDRESSNAMEBT), name);
    	editor.commit();
        
        return true;
    }

    /**
     * Listens for Wifi ip address edits
     */
    final boolean wifiListener(Preference p, Object value) {
        String ip = (String) value;
        boolean result = false;
        if (TextUtils.isEmpty(ip))
            Toast.makeText(this, "IP address must be non-empty", Toast.LENGTH_SHORT).show();
        else {
            WifiHelper.updateWifiConfigTab(this, ip);
            // update summary to show new settings
        	EditTextPreference pref = ((EditTextPreference) p); 
        	EditText editText = pref.getEditText();
            editText.setText(ip);
        	p.setDefaultValue(ip);
            p.setSummary(ip);
        	result = true;
        }
        return result;
    }

    /**
     * Checks the call box once the user presses Ok in the notice; setChecked saves the value
     * without going through callListener again.
     */
    private class ConfirmBetaListener implements DialogInterface.OnClickListener {
    	CheckBoxPreference mPref;
    	
    	ConfirmBetaListener(CheckBoxPreference checkBoxPref) {
    		mPref = checkBoxPref;
    	}
    	
        public void onClick(DialogInterface dialog, int whichButton) {
        	mPref.setChecked(true);
        	dialog.dismiss();
        }
    }

    /**
     * Listens for phone call checkbox beta enabling
     */
    final boolean callListener(Preference p, Object value, Context context) {
        boolean enable = (Boolean) value;
    	if (enable) {
	    	new AlertDialog.Builder(this)
	            .setTitle("Notice")
	            .setMessage("NOTICE: Please see Tablet Talk's Help section before answering or dialing any calls.\n\nPhone calling was requested by and designed for users with Bluetooth headsets who wanted to control calls from the tablet. You can connect a Bluetooth headset to your phone and use Tablet Talk over Bluetooth at the same time.")
	            .setCancelable(true)
	            .setPositiveButton("Ok", new ConfirmBetaListener((CheckBoxPreference) p))
	            .show();
	    	return false;
        }
    	return true;
    }
    
    /**
     * Listens for about info screen
     */
    final boolean aboutListener() {
        // Opens the help screen and reports the click as handled.
        Intent intent = new Intent(this, Help.class);
        startActivity(intent);
    	return true;
    }

    /**
     * Listens for about APN Help screen
     */
    private boolean apnHelpListener() {
    	// Opens help at its "mms" section.
    	startActivity(Help.buildHelpIntent(this, "mms"));
    	return true;
    }
    
    /**
     * Listens for backup option
     */
    private class BackupListener implements Preference.OnPreferenceClickListener {
        public boolean onPreferenceClick(Preference preference) {
			new AlertDialog.Builder(Settings.this)
				.setTitle("Backup")
				.setMessage("Backup and export all SMS to a file? You will be disconnected before continuing.")
				.setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
			            // The current time in milliseconds makes each backup file name different.
			            final String filename = "TabletTalk_Sms_Backup_" + System.currentTimeMillis();
			            Runnable task = new Runnable() {
			                public void run() {
			                    try {
			                        // The dialog closes when the task ends; a failure is also
			                        // told to the user.
			                        BackupUtil.saveMessages(Settings.this, filename);
			                    }
			                    catch (IllegalArgumentException e) { backupFailed(e); }
			                    catch (IllegalStateException e) { backupFailed(e); }
			                    catch (IOException e) { backupFailed(e); }
			                }
			            };
			            // The whole task runs in ModalDialogAsyncTask's background thread.
			            runAsyncWithDialog(task, filename);
	            	}
	            }).setNegativeButton(R.string.cancel, null)
	            .show();
            return true;
        }
    }
    
    /**
     * Called on the backup's thread when the file was not written; the user is told on the UI
     * thread.
     */
    final void backupFailed(Exception e) {
        e.printStackTrace();
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(Settings.this, "Backup failed: the messages were not saved", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Must be called on the UI thread, as AsyncTask.execute requires.
     */
    final void runAsyncWithDialog(Runnable task, String filename) {
        // put up modal progress dialog before starting a long running task
        new ModalDialogAsyncTask(filename).execute(task);
    }

    /**
     * Created with the activity, so its callbacks run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * One dialog is kept and reused across backups.
     */
    private ProgressDialog mProgressDialog;
    private Runnable mShowProgressDialogRunnable = new Runnable() {
        public void run() {
            // Does nothing when no dialog exists yet.
            if (mProgressDialog != null)
                mProgressDialog.show();
        }
    };
    
    /**
     * Runs the given tasks off the UI thread while the shared progress dialog blocks input; the
     * constructor runs on the caller's thread and prepares the dialog.
     */
    private class ModalDialogAsyncTask extends AsyncTask<Runnable, Void, Void> {
        public ModalDialogAsyncTask(String filename) {
            // The dialog is built once and reused; each backup puts its own file name in the
            // message.
            if (mProgressDialog == null)
                mProgressDialog = createProgressDialog(filename);
            else
                mProgressDialog.setMessage("Saving SMS to file: " + filename);
        }

        private ProgressDialog createProgressDialog(String filename) {
            ProgressDialog dialog = new ProgressDialog(Settings.this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setMessage("Saving SMS to file: " + filename);
            return dialog;
        }

        @Override
        protected void onPreExecute() {
            // Showing is posted rather than done at once; if the task ends before the post runs,
            // removeCallbacks below drops it and the dialog is never shown.
            mHandler.post(mShowProgressDialogRunnable);
        }

        @Override
        protected Void doInBackground(Runnable... params) {
            // Tasks run one after another; the finally block drops a pending show even when a task
            // throws.
            if (params != null) {
                try {
					for (int i=0;i<params.length;i++)
					    params[i].run();
				} finally {
	                // stop the show progress dialog runnable
	                mHandler.removeCallbacks(mShowProgressDialogRunnable);
				}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the work, closing the dialog only when it is on screen.
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }
    }
    

	/**
	 * Inits a custom list preference to show a dialog and use the units label.
	 * 
	 * @param listPref
	 */
	private void initCustomListPreference(Preference listPref, final String unit, final boolean convertToMilli) {
		listPref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return customListListener(preference, newValue, unit, convertToMilli);
			}
		});
	}
	
	/**
	 * Listens for custom list preference change and shows a custom list dialog.
	 * 
	 * @param p
	 * @param value
	 * @param unit
	 */
	private boolean customListListener(final Preference p, Object value, final String unit, final boolean convertToMilli) {
		final String newValue = (String) value;
		boolean result = true;
		if (newValue.equals("-2")) {
            // show custom dialog
			// get key of pref in order to accommodate multiple custom pref fields
			final String key = p.getKey();
			final String customKey;
			// The custom number is stored under its own key; any key other than reconnecttime uses
			// syncRangeCustom.
			if (key.equals("reconnecttime"))
				customKey = "reconnecttimeCustom";
			else
				customKey = "syncRangeCustom";
            String custom_value = mPrefs.getString(customKey, "");
            
            // convert to seconds for reconnecttime preference
            if (convertToMilli) {
            	try {
            		// Stored milliseconds are shown as seconds with a floor of 5: "30000" shows 30
            		// and "2000" shows 5; an empty or non-numeric value is shown unchanged.
            		long custom_value_long = Long.parseLong(custom_value) / 1000;
            		if (custom_value_long < 5)
            			custom_value_long = 5;
            		custom_value = Long.toString(custom_value_long);
            	}
                catch (NumberFormatException ignore) {}
            }
            
			// receive input
	        final EditText editText = new EditText(this);
	        editText.setText(custom_value);
	        // The number input type allows only digits, so no sign or decimal point reaches
	        // parseInt.
	        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
	        
			new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle("Enter value (" + unit + ")")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			            String val = editText.getText().toString();
			            if (TextUtils.isEmpty(val))
			                Toast.makeText(Settings.this, "Please enter a non-empty value", Toast.LENGTH_SHORT).show();
			            else {
	                        try {
	                        	// check for max value
	                            int t = Integer.parseInt(val);
	                            // Zero is rejected; a positive value is saved, e.g. 45 seconds
	                            // becomes "45000".
	                            if (t <= 0)
	                                Toast.makeText(Settings.this, "Value must be greater than 0", Toast.LENGTH_SHORT).show();
	                            else {
	                                Toast.makeText(Settings.this, "Setting saved as custom value " + val, Toast.LENGTH_SHORT).show();

	                                // double check if this requires conversion to millis
	                                if (convertToMilli) {
	                                	// convert from seconds to milliseconds
	                                	long milli = t * (long) 1000;
	                                	val = Long.toString(milli);
	                                }
	                            	
                                    // save custom value
	                                SharedPreferences.Editor editor = mPrefs.edit();
	                                editor.putString(customKey, val);
                                    // The list key is set to "-2" as well, so the list shows the
                                    // custom entry and readers know to use the custom key.
                                    editor.putString(key, "-2");
	                                editor.commit();
	                                // manually update current value
	                                ((ListPreference)p).setValue("-2");
		                            dialog.cancel();
	                            }
	                        } catch (NumberFormatException e) {
	                            // With digits only, parseInt fails only when the number is too
	                            // large for an int.
	                            Toast.makeText(Settings.this, "Value must be less than " + Integer.MAX_VALUE, Toast.LENGTH_SHORT).show();
	                        }
			            }
			        }
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	dialog.cancel();
			        }
				})
				.setView(editText)
				.show();
            // The list keeps its old value until OK saves the custom one.
            result = false;
        }
    	return result;
	}

	/**
     * Removes unused Preferences depending on which app store we are from
     */
    public static void initSettings(PreferenceFinder settings, Context context) {
        AppStoreType appStoreType = AppStoreType.getAppStoreType();
        if (appStoreType.equals(AppStoreType.KINDLE)) {
            removePreference("type", "prefscreen_con", settings);
            removePreference("popupKG", "prefgroup_popup", settings);
            removePreference(context.getString(R.string.PREFS_FLOAT), "prefgroup_ui", settings);

            ListPreference portrait = (ListPreference) settings.findPreferenceCompat(context.getString(R.string.PREFS_PORTRAIT));
            if (portrait != null) {
                portrait.setEntries(R.array.prefs_portrait_names_kindle);
                portrait.setEntryValues(R.array.prefs_portrait_values_kindle);
            }
        } else if (appStoreType.equals(AppStoreType.DYNAVOX)) {
            removePreference("type", "prefscreen_con", settings);
        }
    }

    public static boolean removePreference(String keyPref, String keyPrefGroup, PreferenceFinder settings) {
        Preference pref = settings.findPreferenceCompat(keyPref);
        PreferenceGroup prefGroup = (PreferenceGroup) settings.findPreferenceCompat(keyPrefGroup);
        // Returns false when the item or its group is missing, so a second removal is harmless.
        return pref != null && prefGroup != null ? prefGroup.removePreference(pref) : false;
    }
    
    /**
     * Listener for theme package changes
     * @param p
     * @param value
     */
    boolean themePkgListener(Preference p, String value) {
    	// "more" opens the store's themes page and returns false, so the previous theme stays
    	// selected.
    	if (value.equals("more")) {
    		Intent themeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppStoreType.getAppStoreType().getThemesLink()));
    		startActivity(themeIntent);
            return false;
    	} else {
    		SharedPreferences.Editor editor = p.getEditor();
    		// handle string pkg vs int values
    		if (value.equals("0") || value.equals("1") || value.equals("2"))
    			editor.putString(getString(R.string.PREFS_THEME), value);
    		else
    			editor.putString(getString(R.string.PREFS_THEME), "-1");
    		editor.commit();
            // The summary label is found by the value's position in the entries.
            int i = ((ListPreference) p).findIndexOfValue(value);
            CharSequence[] entries = ((ListPreference) p).getEntries();
    		p.setSummary(entries[i]);
    		return true;
    	}
    }


    /**
     * Loads preference headers on Honeycomb and later for the tablet type.
     * @param target
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        // May run from super.onCreate before onCreate has loaded the preferences.
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        int type = Integer.parseInt(mPrefs.getString(getString(R.string.PREFS_TYPE), Integer.toString(TYPE_PHONE)));
        // Only the tablet type on Honeycomb or later gets headers; every other case uses the
        // single list built in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && type != TYPE_PHONE)
            loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only nested classes of Settings, such as "com.norlarel.belreren.Settings$ConFragment",
        // may be opened by fragment name.
        return fragmentName.startsWith(Settings.class.getName() + "$");
    }

    /**
     * Opens the settings, showing the given screen directly.
     */
    public static void launchSettingsScreen(Context context, int deviceType, int screenToShow) {
        // For a tablet on Honeycomb or later the screen opens as a fragment through
        // PreferenceActivity's show_fragment and no_headers extras; otherwise the resource id goes
        // in EXTRA_SHOW_SCREEN_RESID for onCreate.
        Intent intent = new Intent(context, Settings.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && deviceType == TYPE_TAB) {
            intent.putExtra(":android:no_headers", true);
            String fragmentName;
            if (screenToShow == SHOW_CON || screenToShow == SHOW_WIFI) {
                fragmentName = "com.norlarel.belreren.Settings$ConFragment";
            } else if (screenToShow == SHOW_CALL) {
                // The caller-ID screen has no own class, so BasePreferenceFragment loads it by the
                // resource name in its arguments.
                fragmentName = "com.norlarel.belreren.Settings$BasePreferenceFragment";
                Bundle b = new Bundle();
                b.putString("resource", "prefs_callerid");
                intent.putExtra(":android:show_fragment_args", b);
            } else {
                // Any other screen on a tablet returns without opening anything.
                return;
            }
            intent.putExtra(":android:show_fragment", fragmentName);
        } else {
            intent.putExtra(EXTRA_SHOW_SCREEN_RESID, screenToShow);
        }
        context.startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public Preference findPreferenceCompat(String key) {
        // Lets the static helpers look up items in the activity or in a fragment the same way.
        return findPreference(key);
    }

    /** Base class to be used in Tabbed Preferences. */
    public static class BasePreferenceFragment extends PreferenceFragment implements PreferenceFinder {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The "resource" argument names an XML file; getIdentifier turns that name into its
            // resource id in this package.
            int res = getActivity().getResources().getIdentifier(getArguments().getString("resource"), "xml", getActivity().getPackageName());
            addPreferencesFromResource(res);
        }

        @Override
        public void onResume() {
            // Rebuilds the theme list on each resume, like the activity does.
            super.onResume();
            // get Theme packages
            ListPreference themePref = (ListPreference) findPreference(getString(R.string.PREFS_THEME_PKG));
            if (themePref != null)
                ((Settings) getActivity()).initThemes(themePref);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Listeners are wired here rather than in onCreate because they go through the hosting
            // Settings activity.
            super.onActivityCreated(savedInstanceState);
            Settings.initSettings(this, getActivity());

            // Enable phone calling
            Preference otherPref = findPreference(getString(R.string.PREFS_CALL_BETA));
            if (otherPref != null)
                otherPref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference p, Object o) {
                        // Each listener calls the activity's method so fragment and single-list
                        // screens behave the same.
                        return ((Settings) getActivity()).callListener(p, o, getActivity());
                    }
                });
            // About screen
            otherPref = findPreference("about");
            if (otherPref != null)
                otherPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        return ((Settings) getActivity()).aboutListener();
                    }
                });
            otherPref = findPreference("backup");
            if (otherPref != null)
                otherPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Backup")
                                .setMessage("Backup and export all SMS to a file? You will be disconnected before continuing.")
                                .setCancelable(true)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String filename = "TabletTalk_Sms_Backup_" + System.currentTimeMillis();
                                        Runnable task = new Runnable() {
                                            public void run() {
                                                try {
                                                    // Runs on the background thread; failures go to
                                                    // backupFailed, which posts its toast to the UI
                                                    // thread.
                                                    BackupUtil.saveMessages(getActivity(), filename);
                                                }
                                                catch (IllegalArgumentException e) { ((Settings) getActivity()).backupFailed(e); }
                                                catch (IllegalStateException e) { ((Settings) getActivity()).backupFailed(e); }
                                                catch (IOException e) { ((Settings) getActivity()).backupFailed(e); }
                                            }
                                        };
                                        ((Settings) getActivity()).runAsyncWithDialog(task, filename);
                                    }
                                }).setNegativeButton(R.string.cancel, null)
                                .show();
                        return true;
                    }
                });
            // custom list items
            otherPref = findPreference("syncRange");
            if (otherPref != null) {
                ((Settings) getActivity()).initCustomListPreference(otherPref, "days", false);
            }
            boolean showFloat = getResources().getBoolean(R.bool.def_float);
            // Here the portrait item is removed only when floating is disabled; the Kindle case is
            // handled by initSettings.
            if (!showFloat) {
                Preference pf = findPreference(getString(R.string.PREFS_PORTRAIT));
                if (pf != null) {
                    PreferenceGroup pg = (PreferenceGroup) findPreference("prefgroup_ui");
                    if (pg != null)
                        pg.removePreference(pf);
                }
            }
            // custom list items
            otherPref = findPreference("reconnecttime");
            if (otherPref != null) {
                ((Settings) getActivity()).initCustomListPreference(otherPref, "seconds", true);
            }

            // Initialize themes
            ListPreference themePref = (ListPreference) findPreference(getString(R.string.PREFS_THEME_PKG));
            if (themePref != null)
                ((Settings) getActivity()).initThemes(themePref);

        }
        
        @Override
        public Preference findPreferenceCompat(String key) {
            return findPreference(key);
        }
    }

    /**
     * Connection settings fragment
     */
    public static class ConFragment extends PreferenceFragment implements Settings.Receiver, PreferenceFinder {
        /**
         * Loads the connection screen; while resumed it is the mReceiverCon that the broadcast
         * receiver refreshes.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_con);
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The connection screen must contain the Bluetooth, port and address items, since they
            // are used below without null checks.
            Settings.initSettings(this, getActivity());

            // setup bluetooth connections
            ListPreference pBt = (ListPreference) findPreference(getString(R.string.PREFS_ADDRESSBT));
            ((Settings) getActivity()).initBT(pBt);
            pBt.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference p, Object value) {
                	return ((Settings) getActivity()).btListener(p, value);
                }
            });

            // wifi port
            Preference pPort = findPreference(getString(R.string.PREFS_PORT));
            Preference pAddress = findPreference(getString(R.string.PREFS_LASTADDRESSWIFI));
            ((Settings) getActivity()).initWifi(pPort, pAddress, TYPE_TAB);
            // wifi ip address
            pAddress.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference p, Object value) {
                    return ((Settings) getActivity()).wifiListener(p, value);
                }
            });

            // wifi port
            pPort.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference p, Object value) {
                    return ((Settings) getActivity()).portListener(p, value);
                }
            });

            // custom list items
            Preference pref = findPreference("reconnecttime");
            if (pref != null) {
                ((Settings) getActivity()).initCustomListPreference(pref, "seconds", true);
            }
        }        

        /**
         * Any Bluetooth or Wi-Fi event refreshes both sections, whatever the code.
         */
        public void onReceiveResult(int resultCode) {
            ListPreference pBt = (ListPreference) findPreference(getString(R.string.PREFS_ADDRESSBT));
            if (pBt != null) {
                ((Settings) getActivity()).initBT(pBt);
            }
            Preference pPort = findPreference(getString(R.string.PREFS_PORT));
            Preference pAddress = findPreference(getString(R.string.PREFS_LASTADDRESSWIFI));
            if (pPort != null && pAddress != null) {
                ((Settings) getActivity()).initWifi(pPort, pAddress, TYPE_TAB);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            ((Settings) getActivity()).mReceiverCon = this;
        }

        @Override
        public void onPause() {
            super.onPause();

            ((Settings) getActivity()).mReceiverCon = null;
        }

        @Override
        public Preference findPreferenceCompat(String key) {
            return findPreference(key);
        }

    }

    /**
     * Wifi settings fragment
     */
    public static class WifiFragment extends PreferenceFragment implements Settings.Receiver, PreferenceFinder {
        /**
         * Loads the Wi-Fi screen; while resumed it is the mReceiverWifi that the broadcast
         * receiver refreshes first.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_wifi);
        }
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Settings.initSettings(this, getActivity());

            // wifi port
            Preference pPort = findPreference(getString(R.string.PREFS_PORT));
            final Preference pAddress = findPreference(getString(R.string.PREFS_LASTADDRESSWIFI));
            ((Settings) getActivity()).initWifi(pPort, pAddress, TYPE_TAB);
            // wifi ip address
            pAddress.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference p, Object value) {
                    return ((Settings) getActivity()).wifiListener(p, value);
                }
            });

            // wifi port
            pPort.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference p, Object value) {
                    return ((Settings) getActivity()).portListener(p, value);
                }
            });
        }

        public void onReceiveResult(int resultCode) {
            // Refreshes the port title and tablet address after a Wi-Fi change.
            Preference pPort = findPreference(getString(R.string.PREFS_PORT));
            Preference pAddress = findPreference(getString(R.string.PREFS_LASTADDRESSWIFI));
            if (pPort != null && pAddress != null) {
                ((Settings) getActivity()).initWifi(pPort, pAddress, TYPE_TAB);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            ((Settings) getActivity()).mReceiverWifi = this;
        }

        @Override
        public void onPause() {
            super.onPause();

            ((Settings) getActivity()).mReceiverWifi = null;
        }

        @Override
        public Preference findPreferenceCompat(String key) {
            return findPreference(key);
        }
    }

    /**
     * Set by fragments in onResume and cleared in onPause; mReceiver checks them in order before
     * falling back to the activity's own items.
     */
    Receiver mReceiverBt;
    Receiver mReceiverWifi;
    Receiver mReceiverCon;

    public static final String PREF_BOOT = "autoBoot";
    public static final String PREF_GS2 = "gs2fix";
    public static final String PREF_AUTO_WIFI = "autoWifi";
    public static final String PREF_AUTO_BT = "autoBt";
    public static final String PREFS_WIFI = "wifi_config";
    public static final byte[] retryUntil = {99,109,86,48,99,110,108,86,98,110,82,112,98,65};
    public static final int CON_BT = 1;
    public static final int CON_WIFI = 2;
    public static final int DEF_INT = -1;
    public static final int DEF_INT2 = 0;
    public static boolean fuckscriptkiddies = false;
}
