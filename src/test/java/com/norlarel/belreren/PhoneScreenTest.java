package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The phone's main screen: connection details, toggles, connection type and the sync log. */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreenTest {
    private Context app;
    private DbHelper db;
    private ServicePhone service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Prefs.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ConStatus.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
        ConStatus.init(app);
        DbHelper.init(app);
        db = DbHelper.getInstance();
        Prefs.getSharedPreferences(app).edit()
                .putString(app.getString(R.string.PREFS_TYPE), "2")
                .putString(app.getString(R.string.PREFS_CON), "2")
                .putString(app.getString(R.string.PREFS_PORT), "4321")
                .putBoolean(app.getString(R.string.PREFS_LAUNCH), false).commit();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf(info).setNetworkId(3);
        shadowOf(wm).setConnectionInfo(info);
        service = Robolectric.buildService(ServicePhone.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServicePhone.class), service.onBind(null));
    }

    private SMSActivityPhone start() {
        SMSActivityPhone a = Robolectric.buildActivity(SMSActivityPhone.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(SMSActivityPhone a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent nextService(int cmd) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getIntExtra("onStartCmd", -1) == cmd)
                return i;
        }
        return null;
    }

    @Test
    public void showsWifiDetailsAndFollowsLinkState() {
        SMSActivityPhone a = start();
        assertEquals("Phone IP: 192.168.1.5", text(a, R.id.phone_address));
        assertEquals("Port: 4321", text(a, R.id.phone_port));
        assertEquals("Switch to Bluetooth", text(a, R.id.phone_con_switch_text));
        assertEquals(a.getString(R.string.status_disabled_phone), text(a, R.id.phoneview_txt_status));
        // the service reaches its client: listening, then linked
        service.informClient(1, 1, 0, null);
        idle();
        assertEquals(a.getString(R.string.stat_listening), text(a, R.id.phoneview_txt_status));
        service.informClient(1, 3, 0, null);
        idle();
        assertEquals(a.getString(R.string.stat_connected), text(a, R.id.phoneview_txt_status));
        a.findViewById(R.id.phoneview_btn_connect).performClick();
        assertNotNull(nextService(BluetoothService.CMD_DISCONNECT));
    }

    @Test
    public void showsBluetoothNameAndDiscovery() {
        Prefs.getPreferences(app).setConType(1);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        bt.setName("My phone");
        SMSActivityPhone a = start();
        assertEquals("Phone BT Name: My phone", text(a, R.id.phone_address));
        assertEquals(View.GONE, a.findViewById(R.id.phone_port).getVisibility());
        assertEquals("Switch to Wifi", text(a, R.id.phone_con_switch_text));
        a.findViewById(R.id.phone_discover).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void muteAndHotspotTogglesChangeSettingsAndService() {
        SMSActivityPhone a = start();
        a.findViewById(R.id.toggle_mute_parent).performClick();
        assertTrue(Prefs.getSharedPreferences(app).getBoolean(app.getString(R.string.PREFS_MUTE), false));
        Intent i = nextService(BluetoothService.CMD_TOGGLE_MUTE);
        assertEquals(ServicePhone.class.getName(), i.getComponent().getClassName());
        a.findViewById(R.id.toggle_hotspot).performClick();
        assertTrue(Prefs.getSharedPreferences(app).getBoolean(app.getString(R.string.PREFS_HOTSPOT), false));
        assertEquals(View.GONE, a.findViewById(R.id.phone_address).getVisibility());
        a.findViewById(R.id.toggle_hotspot_parent).performClick();
        assertFalse(Prefs.getSharedPreferences(app).getBoolean(app.getString(R.string.PREFS_HOTSPOT), true));
        assertEquals(View.VISIBLE, a.findViewById(R.id.phone_address).getVisibility());
    }

    @Test
    public void switchesConnectionTypeAndOpensConnectionSettings() {
        SMSActivityPhone a = start();
        a.findViewById(R.id.phone_con_switch).performClick();
        assertEquals(1, Prefs.getPreferences(app).getConType());
        Intent i = nextService(BluetoothService.CMD_CONNECT_SHORTCUT);
        assertEquals(1, i.getIntExtra(BluetoothService.EXTRA_CON_TYPE, -1));
        assertEquals("Switch to Wifi", text(a, R.id.phone_con_switch_text));
        a.findViewById(R.id.phone_con_settings).performClick();
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.class.getName(), s.getComponent().getClassName());
        assertEquals(R.xml.prefs_con_phone, s.getIntExtra(Settings.EXTRA_SHOW_SCREEN_RESID, -1));
    }

    @Test
    public void syncLogListsRefreshesAndClears() {
        db.insertSyncLog("5550101", "hello there", 1000L, DbHelper.TYPE_SENT, 2);
        SMSActivityPhone a = start();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // a relayed message tells the screen through the client handler
        db.insertSyncLog("5550102", "got it", 2000L, DbHelper.TYPE_RECEIVED, 0);
        service.informClient(8);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("5550102", ((TextView) row.findViewById(R.id.sync_item_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.sync_item_date)).getText().toString().startsWith("Received "));

        SMSActivityPhone.SyncLogFragment f = (SMSActivityPhone.SyncLogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        f.setUserVisibleHint(true);
        final long id = list.getAdapter().getItemId(0);
        f.onContextItemSelected(new RoboMenuItem(R.id.menu_phone_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, id);
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.options_phone_clear_log));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void clearLogItemHiddenOnInfoPage() {
        SMSActivityPhone a = start();
        page(a, 0);
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.options_phone_clear_log).isVisible());
        page(a, 1);
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.options_phone_clear_log).isVisible());
    }

    @Test
    public void exitAndVersionErrorFromService() {
        SMSActivityPhone a = start();
        service.informClient(42, 11, 5, null);
        idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        service.informClient(38);
        idle();
        assertTrue(a.isFinishing());
        assertEquals(ServicePhone.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        ActivityController<SMSActivityPhone> c = Robolectric.buildActivity(SMSActivityPhone.class,
                new Intent(app, SMSActivityPhone.class).putExtra("autoExit", true)).create();
        assertTrue(c.get().isFinishing());
    }

    private static void page(SMSActivityPhone a, int page) {
        ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).setCurrentItem(page, false);
        idle();
        a.invalidateOptionsMenu();
        idle();
    }
}
