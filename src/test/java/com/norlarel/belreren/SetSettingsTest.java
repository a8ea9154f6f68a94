package com.norlarel.belreren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.ui.ThemeLoader;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** The settings screens of both device types and what their preferences do. */
@RunWith(RobolectricTestRunner.class)
public class SetSettingsTest {
    Application app;
    SharedPreferences sp;
    Settings act;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Prefs.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
        DbHelper.init(app);
        sp = Prefs.getSharedPreferences(app);
    }

    Settings open(int type) {
        Prefs.getPreferences(app).setType(type);
        Prefs.setDefaults(app, type);
        return act = Robolectric.buildActivity(Settings.class).setup().get();
    }

    /** A tablet screen as its header opens it. */
    PreferenceFragment fragment(String cls, String resource) {
        Prefs.getPreferences(app).setType(1);
        Prefs.setDefaults(app, 1);
        Intent i = new Intent(app, Settings.class).putExtra(":android:no_headers", true)
                .putExtra(":android:show_fragment", "com.norlarel.belreren.Settings$" + cls);
        if (resource != null) {
            Bundle b = new Bundle();
            b.putString("resource", resource);
            i.putExtra(":android:show_fragment_args", b);
        }
        act = Robolectric.buildActivity(Settings.class, i).setup().get();
        return (PreferenceFragment) act.getFragmentManager().getFragments().get(0);
    }

    Preference pref(PreferenceFinder f, int key) {
        return f.findPreferenceCompat(app.getString(key));
    }

    /** What the preference's own UI does with a picked or typed value. */
    static boolean change(Preference p, Object value) {
        return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent nextServiceCmd(int cmd) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getIntExtra("onStartCmd", -1) == cmd)
                return i;
        return null;
    }

    /** Types a value into the number dialog a custom list entry opens and presses OK. */
    static void enterCustom(String value) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void phoneOpensItsScreenAndTabletItsHeaders() {
        Settings phone = open(Settings.TYPE_PHONE);
        assertFalse(phone.hasHeaders());
        assertNotNull(phone.findPreference("mmsSettings"));
        assertEquals("Port: 4040", pref(phone, R.string.PREFS_PORT).getTitle());

        Settings tab = open(Settings.TYPE_TAB);
        assertTrue(tab.hasHeaders());
        assertEquals(9, tab.getListAdapter().getCount());
        assertNull(tab.findPreference("mmsSettings"));
    }

    /** Clicks the row titled title as the list does; returns the activity it starts. */
    Intent clickRow(PreferenceScreen screen, String title) {
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (title.equals(String.valueOf(((Preference) rows.getItem(i)).getTitle())))
                screen.onItemClick(null, null, i, i);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aboutOpensFromTheSettingsOfBothTypes() {
        Settings tab = open(Settings.TYPE_TAB);
        tab.onHeaderClick((PreferenceActivity.Header) tab.getListAdapter().getItem(8), 8);
        idle();
        PreferenceFragment f = (PreferenceFragment) tab.getFragmentManager().getFragments().get(0);
        ComponentName about = new ComponentName(app, About.class);
        assertEquals(about, clickRow(f.getPreferenceScreen(), "About").getComponent());

        Settings phone = open(Settings.TYPE_PHONE);
        assertEquals(about, clickRow(phone.getPreferenceScreen(), "About").getComponent());
    }

    @Test
    public void connectionOrPortChangeRestartsTheLinkAndPortAbove65535IsRefused() {
        open(Settings.TYPE_PHONE);
        shadowOf(app).clearStartedServices();
        EditTextPreference port = (EditTextPreference) pref(act, R.string.PREFS_PORT);
        assertFalse(change(port, "65536"));
        assertEquals("Port must be an integer from 1 to 65535", ShadowToast.getTextOfLatestToast());
        assertFalse(change(port, ""));
        assertNull(nextServiceCmd(2));

        assertTrue(change(port, "5000"));
        port.setText("5000");
        assertEquals("Port: 5000", port.getTitle());
        Intent restart = nextServiceCmd(2);
        assertEquals(ServicePhone.class.getName(), restart.getComponent().getClassName());
        assertEquals(5000, Prefs.getPreferences(app).getPort());

        ((ListPreference) pref(act, R.string.PREFS_CON)).setValue("1");
        assertNotNull(nextServiceCmd(2));
        assertEquals(1, Prefs.getPreferences(app).getConType());
    }

    @Test
    public void customReconnectTimeAndSyncRangeAreAskedInADialog() {
        open(Settings.TYPE_PHONE);
        ListPreference time = (ListPreference) pref(act, R.string.PREFS_RECONNECT_TIME);
        assertTrue(change(time, "60000"));
        assertFalse(change(time, "-2"));
        enterCustom("0");
        assertEquals("Value must be greater than 0", ShadowToast.getTextOfLatestToast());
        assertEquals(30000, Prefs.getPreferences(app).getReconnectTime());
        change(time, "-2");
        enterCustom("45");
        // seconds typed, milliseconds stored
        assertEquals("45000", sp.getString("reconnecttimeCustom", null));
        assertEquals("-2", time.getValue());
        assertEquals(45000, Prefs.getPreferences(app).getReconnectTime());

        PreferenceFragment sync = fragment("BasePreferenceFragment", "prefs_sync");
        ListPreference range = (ListPreference) sync.findPreference(app.getString(R.string.PREFS_SYNC_RANGE));
        assertFalse(change(range, "-2"));
        enterCustom("10");
        assertEquals("10", sp.getString("syncRangeCustom", null));
        assertEquals(10, Prefs.getPreferences(app).getSyncRange());
    }

    @Test
    public void bluetoothListShowsPairedDevicesAndFollowsTheAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(phone).setName("My phone");
        shadowOf(adapter).setBondedDevices(Collections.singleton(phone));

        Settings.ConFragment con = (Settings.ConFragment) fragment("ConFragment", null);
        ListPreference bt = (ListPreference) pref(con, R.string.PREFS_ADDRESSBT);
        assertTrue(bt.isEnabled());
        assertArrayEquals(new CharSequence[] { "My phone" }, bt.getEntries());
        assertEquals("Select a paired device", bt.getSummary());
        assertTrue(change(bt, "00:11:22:33:44:55"));
        assertEquals("My phone", sp.getString(app.getString(R.string.PREFS_ADDRESSNAMEBT), null));
        assertEquals("My phone", bt.getSummary());

        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertFalse(bt.isEnabled());
    }

    @Test
    public void tabletPhoneAddressUpdatesTheWifiConfig() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(3);
        shadowOf(wm).setConnectionInfo(info);

        PreferenceFragment con = fragment("ConFragment", null);
        EditTextPreference address = (EditTextPreference) con.findPreference(app.getString(R.string.PREFS_LASTADDRESSWIFI));
        assertTrue(address.isEnabled());
        assertFalse(change(address, ""));
        assertTrue(change(address, "192.168.1.20"));
        assertEquals("192.168.1.20", app.getSharedPreferences("wifi_config", Context.MODE_PRIVATE).getString("3", null));
        assertEquals("192.168.1.20", address.getSummary());
    }

    @Test
    public void themesListTheBuiltInsAndApplyTheChoice() {
        PreferenceFragment ui = fragment("BasePreferenceFragment", "prefs_ui");
        ListPreference theme = (ListPreference) ui.findPreference(app.getString(R.string.PREFS_THEME_PKG));
        assertArrayEquals(new CharSequence[] { "Default", "Light Holo", "Dark Holo", "Get more themes..." }, theme.getEntries());
        assertEquals("Default", theme.getSummary());

        for (String value : new String[] { "2", "1", "0" }) {
            assertTrue(change(theme, value));
            theme.setValue(value);
            assertEquals(Integer.parseInt(value), ThemeLoader.getBaseTheme(app));
            assertEquals(theme.getEntry(), theme.getSummary());
        }
        assertEquals(Settings.RESULT_CHANGE_THEME, shadowOf(act).getResultCode());

        assertFalse(change(theme, "more"));
        assertEquals(AppStoreType.PLAY.getThemesLink(), shadowOf(act).getNextStartedActivity().getDataString());
        assertEquals("0", sp.getString(app.getString(R.string.PREFS_THEME), null));
    }

    @Test
    public void mmsSettingsShowTheirValues() {
        open(Settings.TYPE_PHONE);
        // the device reports no number here, so the field is offered
        assertNotNull(pref(act, R.string.PREFS_PHONE_NUMBER));
        assertNotNull(act.findPreference("mms_outgoing"));
        int[] keys = { R.string.PREFS_MMSC, R.string.PREFS_MMS_PROXY, R.string.PREFS_MMS_PORT };
        String[] values = { "http://mmsc.example/mms", "10.0.0.1", "8080" };
        for (int i = 0; i < keys.length; i++) {
            EditTextPreference p = (EditTextPreference) pref(act, keys[i]);
            p.setText(values[i]);
            assertEquals(values[i], p.getSummary());
        }
    }

    @Test
    public void backupWritesEveryMessageToAFile() throws Exception {
        DbHelper.getInstance().insert("5551234", "hello there", 1000L, DbHelper.TYPE_RECEIVED, 0, true);
        DbHelper.getInstance().insert("5551234", "fine & you?", 2000L, DbHelper.TYPE_SENT, 0, false);
        PreferenceFragment sync = fragment("BasePreferenceFragment", "prefs_sync");
        shadowOf(app).clearStartedServices();
        Preference backup = sync.findPreference("backup");
        backup.getOnPreferenceClickListener().onPreferenceClick(backup);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File dir = Environment.getExternalStorageDirectory();
        File file = null;
        for (int i = 0; i < 100 && file == null; i++) {
            idle();
            File[] files = dir.listFiles((d, name) -> name.startsWith("TabletTalk_Sms_Backup_"));
            if (files != null && files.length == 1 && files[0].length() > 0 && new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("</"))
                file = files[0];
            else
                Thread.sleep(50);
        }
        assertNotNull(file);
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("count=\"2\""));
        assertTrue(xml, xml.contains("text=\"hello there\""));
        assertTrue(xml, xml.contains("text=\"fine &amp; you?\""));
        // the link is dropped first
        assertEquals(ServiceTab.class.getName(), nextServiceCmd(4).getComponent().getClassName());

        // storage that cannot be written: the user is told the backup failed
        ShadowEnvironment.setExternalStorageDirectory(new File(dir, "gone/away").toPath());
        backup.getOnPreferenceClickListener().onPreferenceClick(backup);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String failed = "Backup failed: the messages were not saved";
        for (int i = 0; i < 100 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }
}
