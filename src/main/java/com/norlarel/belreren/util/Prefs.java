package com.norlarel.belreren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.Settings;

/**
 * The app's settings: the default SharedPreferences that the Settings screens write, read back
 * with typed getters. Values that the settings lists store as strings (type, connection, theme,
 * port, reconnect time, sync range) are parsed here; "-2" in a list means its custom value.
 */
public class Prefs {

    public static final int DEFAULT_PORT = 4040;
    private static final String CUSTOM = "-2";
    private static final String LAST_SYNC = "lastSync";

    public static boolean sEnterSend;
    public static boolean sInboxPrivacy;
    public static boolean sReverseConvo;
    public static boolean sUseSmsReceiver;

    private static Prefs sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private Prefs(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = getSharedPreferences(mContext);
        load();
    }

    public static synchronized Prefs getPreferences(Context context) {
        if (sInstance == null)
            sInstance = new Prefs(context);
        return sInstance;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Applies the XML defaults of the settings screens for the given type (1 tablet, 2 phone). */
    public static void setDefaults(Context context, int type) {
        if (type == Settings.TYPE_PHONE) {
            PreferenceManager.setDefaultValues(context, R.xml.preferencesphone, true);
        } else {
            int[] screens = {R.xml.prefs_con, R.xml.prefs_auto, R.xml.prefs_ui, R.xml.prefs_notif,
                    R.xml.prefs_sms, R.xml.prefs_callerid, R.xml.prefs_sync};
            for (int screen : screens)
                PreferenceManager.setDefaultValues(context, screen, true);
        }
        updatePrefs(context);
    }

    /** Reloads the cached flags after the settings changed. */
    public static void updatePrefs(Context context) {
        getPreferences(context).load();
    }

    public static boolean getIsGroupMmsEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(context.getString(R.string.PREFS_MMS_GROUP), false);
    }

    private void load() {
        sEnterSend = getBoolean(mContext.getString(R.string.PREFS_ENTERSEND), false);
        sInboxPrivacy = getBoolean(mContext.getString(R.string.PREFS_PRIVINBOX), false);
        sReverseConvo = getBoolean(mContext.getString(R.string.PREFS_REVERSE), false);
        sUseSmsReceiver = getBoolean(mContext.getString(R.string.PREFS_INCOMING_FIX), false);
    }

    public boolean getBoolean(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    private String key(int resId) {
        return mContext.getString(resId);
    }

    private long getLong(String key, long def) {
        try {
            return Long.parseLong(mPrefs.getString(key, Long.toString(def)));
        } catch (NumberFormatException e) {
            return def;
        } catch (ClassCastException e) {
            return mPrefs.getInt(key, (int) def);
        }
    }

    /** 0 = not set, 1 = tablet, 2 = phone. */
    public int getType() {
        return (int) getLong(key(R.string.PREFS_TYPE), 0);
    }

    public void setType(int type) {
        mPrefs.edit().putString(key(R.string.PREFS_TYPE), Integer.toString(type)).commit();
    }

    /** 1 = Bluetooth, 2 = WiFi. */
    public int getConType() {
        return (int) getLong(key(R.string.PREFS_CON), 2);
    }

    public void setConType(int conType) {
        mPrefs.edit().putString(key(R.string.PREFS_CON), Integer.toString(conType)).commit();
    }

    /** -1 = theme package, 0 = default, 1 = dark, 2 = light. */
    public int getTheme() {
        return (int) getLong(key(R.string.PREFS_THEME), 0);
    }

    public int getPort() {
        return (int) getLong(key(R.string.PREFS_PORT), DEFAULT_PORT);
    }

    public String getAddressBt() {
        return mPrefs.getString(key(R.string.PREFS_ADDRESSBT), mContext.getString(R.string.def_address));
    }

    /** The reconnect interval in ms. */
    public long getReconnectTime() {
        String k = key(R.string.PREFS_RECONNECT_TIME);
        if (CUSTOM.equals(mPrefs.getString(k, null)))
            k = key(R.string.PREFS_RECONNECT_TIME_CUSTOM);
        return getLong(k, 30000);
    }

    /** The number of days a sync reaches back. */
    public int getSyncRange() {
        String k = key(R.string.PREFS_SYNC_RANGE);
        if (CUSTOM.equals(mPrefs.getString(k, null)))
            k = key(R.string.PREFS_SYNC_RANGE_CUSTOM);
        return (int) getLong(k, 7);
    }

    public long getLastSync() {
        return mPrefs.getLong(LAST_SYNC, 0);
    }

    public void setLastSync(long time) {
        mPrefs.edit().putLong(LAST_SYNC, time).commit();
    }

    public boolean getMmsApnCustom() {
        return getBoolean(key(R.string.PREFS_MMS_MANUAL), false);
    }
}
