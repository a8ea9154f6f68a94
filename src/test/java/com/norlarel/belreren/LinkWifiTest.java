package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

/** The WiFi link: each side in the app against a plain socket peer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LinkWifiTest extends LinkBase {

    private Peer connectToPhone(int port) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                return new Peer(s.getInputStream(), s.getOutputStream(), s);
            } catch (java.io.IOException e) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
    }

    private Peer acceptFromTablet(ServerSocket srv) throws Exception {
        srv.setSoTimeout(10000);
        Socket s = srv.accept();
        return new Peer(s.getInputStream(), s.getOutputStream(), s);
    }

    @Test
    public void phoneListensOnPortAndLinksWithTablet() throws Exception {
        int port = freePort();
        setPrefs(2, 2, port);
        final ServicePhone phone = startService(ServicePhone.class, BluetoothService.CMD_CONNECT_WIDGET);
        waitFor(() -> ConStatus.getState() == 1);
        assertEquals(R.drawable.connecting_wifi, widgetImage());

        Peer tab = connectToPhone(port);
        // the phone's version carries a signature made with the shared password
        assertEquals(1, tab.await(ConHelper.MESSAGE_VER).arg2);
        tab.send(version(defPw(), true) + com.norlarel.belreren.util.Parser.sendSyncRequest(false, 7));
        waitFor(() -> ConStatus.getState() == 3);
        Thread.sleep(500); // the version gate runs on its own threads; the link must stay up
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, phone.getState());
        assertEquals(R.drawable.stat_wifi_connected, notifIcon(phone));
        assertEquals(R.drawable.connected_wifi, widgetImage());
        assertEquals(3, app.getSharedPreferences("state", Context.MODE_PRIVATE).getInt("state", 0));

        // lost link: the phone listens again and takes the next connection
        tab.close();
        waitFor(() -> phone.getState() == 1);
        Peer tab2 = connectToPhone(port);
        assertEquals(1, tab2.await(ConHelper.MESSAGE_VER).arg2);
        waitFor(() -> phone.getState() == 3);

        // disconnect command: link dropped, service gone
        phone.onStartCommand(new android.content.Intent().putExtra(BluetoothService.EXTRA_CMD,
                BluetoothService.CMD_DISCONNECT), 0, 9);
        waitFor(() -> tab2.ended && ConStatus.getState() == 0 && shadowOf(phone).isStoppedBySelf());
    }

    @Test
    public void tabletDialsSavedAddressAndChecksPassword() throws Exception {
        int port = freePort();
        setPrefs(1, 2, port);
        app.getSharedPreferences("wifi_config", Context.MODE_PRIVATE).edit().putString("3", "127.0.0.1").commit();
        final ServiceTab tab = startService(ServiceTab.class, BluetoothService.CMD_CONNECT_WIDGET);
        Thread.sleep(300); // the first dial finds no phone; the tablet dials again
        try (ServerSocket srv = new ServerSocket(port)) {
            Peer phone = acceptFromTablet(srv);
            waitFor(() -> ConStatus.getState() == 3);
            phone.send(version(defPw(), false));
            // tablet accepted the phone's password: answers with its own version and a sync request
            assertEquals(1, phone.await(ConHelper.MESSAGE_VER).arg2);
            phone.await(ConHelper.MESSAGE_SYNC_REQUEST);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(R.drawable.stat_wifi_connected, notifIcon(tab));
            assertEquals(R.drawable.connected_wifi, widgetImage());

            // lost link: the tablet dials the same address again
            phone.close();
            Peer phone2 = acceptFromTablet(srv);
            waitFor(() -> tab.getState() == 3);

            // a phone with another password is refused
            phone2.send(version("not the password", false));
            waitFor(() -> phone2.ended && ConStatus.getState() == 0);
        }
    }

    @Test
    public void lostWifiNetworkSwitchesTheTabletToBluetooth() throws Exception {
        int port = freePort();
        setPrefs(1, 2, port);
        app.getSharedPreferences("wifi_config", Context.MODE_PRIVATE).edit().putString("3", "127.0.0.1").commit();
        Prefs.getSharedPreferences(app).edit().putBoolean("autoSwitchBt", true)
                .putString(app.getString(R.string.PREFS_ADDRESSBT), "00:11:22:33:44:55").commit();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        ShadowBluetoothDevice.reset();
        bt.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
        try (ServerSocket srv = new ServerSocket(port)) {
            final ServiceTab tab = startService(ServiceTab.class, BluetoothService.CMD_CONNECT_WIDGET);
            Peer phone = acceptFromTablet(srv);
            phone.send(version(defPw(), false));
            waitFor(() -> ConStatus.getState() == 3);

            // the WiFi network goes, then the link: the service stays and links over Bluetooth
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo none = ShadowWifiInfo.newInstance();
            shadowOf(none).setNetworkId(-1);
            shadowOf(wm).setConnectionInfo(none);
            phone.close();
            waitFor(() -> Prefs.getPreferences(app).getConType() == 1 && ConStatus.getState() == 3);
            assertEquals(R.drawable.connected_bt, widgetImage());
            assertFalse(shadowOf(tab).isStoppedBySelf());
        }
    }

    @Test
    public void syncAllFromTheTabletMenuAsksThePhoneForItsHistory() throws Exception {
        int port = freePort();
        setPrefs(1, 2, port);
        app.getSharedPreferences("wifi_config", Context.MODE_PRIVATE).edit().putString("3", "127.0.0.1").commit();
        ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
        DbHelper.init(app);
        final ServiceTab tab = startService(ServiceTab.class, 0);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceTab.class),
                tab.onBind(null));
        SMSActivityTab screen = Robolectric.buildActivity(SMSActivityTab.class).setup().get();

        // not linked: the app's answer, and no request to confirm
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.options_sync));
        assertEquals("Error: not connected", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());

        tab.onStartCommand(new android.content.Intent().putExtra(BluetoothService.EXTRA_CMD,
                BluetoothService.CMD_CONNECT_WIDGET), 0, 2);
        try (ServerSocket srv = new ServerSocket(port)) {
            Peer phone = acceptFromTablet(srv);
            phone.send(version(defPw(), false));
            assertEquals(0, phone.await(ConHelper.MESSAGE_SYNC_REQUEST).arg1); // the link's own sync
            waitFor(() -> ConStatus.getState() == 3);

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.options_sync));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Message all = phone.await(ConHelper.MESSAGE_SYNC_REQUEST);
            assertEquals(1, all.arg1);
            assertEquals(Prefs.getPreferences(app).getSyncRange(), all.arg2);
        }
    }
}
