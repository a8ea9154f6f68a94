package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.SystemClock;

import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/** The Bluetooth link over Robolectric's Bluetooth shadows, and the pairing screen. */
@RunWith(RobolectricTestRunner.class)
public class LinkBtTest extends LinkBase {
    private static final String PHONE = "00:11:22:33:44:55";
    private BluetoothAdapter adapter;

    @Before
    public void setUpBt() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothDevice.reset(); // the shadow hands every RFCOMM client one shared socket
    }

    private Peer peer(BluetoothSocket s) {
        final ShadowBluetoothSocket ss = shadowOf(s);
        // The shadow's pipe fails a read while none of its writers is alive, and the app writes
        // from short-lived threads: wait for the next writer instead.
        InputStream in = new FilterInputStream(ss.getOutputStreamSink()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (true) {
                    try {
                        return super.read(b, off, len);
                    } catch (IOException e) {
                        if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage()))
                            throw e;
                        SystemClock.sleep(10);
                    }
                }
            }
        };
        return new Peer(in, ss.getInputStreamFeeder(), () -> {
            ss.getInputStreamFeeder().close();
            ss.getOutputStreamSink().close();
        });
    }

    @Test
    public void phoneListensAndLinksOverBluetooth() throws Exception {
        setPrefs(2, 1, 0);
        final ServicePhone phone = startService(ServicePhone.class, BluetoothService.CMD_CONNECT_WIDGET);
        waitFor(() -> phone.mBluetooth.mAcceptThread != null && ReflectionHelpers
                .getField(phone.mBluetooth.mAcceptThread, "mmServerSocket") != null);
        assertEquals(1, ConStatus.getState());
        BluetoothServerSocket server = ReflectionHelpers.getField(phone.mBluetooth.mAcceptThread, "mmServerSocket");
        BluetoothDevice tabDevice = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(tabDevice).setName("Tablet");

        Peer tab = peer(shadowOf(server).deviceConnected(tabDevice));
        assertEquals(1, tab.await(ConHelper.MESSAGE_VER).arg2);
        waitFor(() -> ConStatus.getState() == 3);
        assertEquals(R.drawable.stat_bt_connected, notifIcon(phone));
        assertEquals(R.drawable.connected_bt, widgetImage());
        // the peer is remembered as the Bluetooth device
        assertEquals("AA:BB:CC:DD:EE:FF", Prefs.getPreferences(app).getAddressBt());
    }

    @Test
    public void tabletConnectsToSavedDeviceOverBluetooth() throws Exception {
        setPrefs(1, 1, 0);
        Prefs.getSharedPreferences(app).edit().putString(app.getString(R.string.PREFS_ADDRESSBT), PHONE).commit();
        BluetoothSocket socket = adapter.getRemoteDevice(PHONE).createRfcommSocketToServiceRecord(UUID.randomUUID());
        final ServiceTab tab = startService(ServiceTab.class, BluetoothService.CMD_CONNECT_WIDGET);
        waitFor(() -> ConStatus.getState() == 3);
        Peer phone = peer(socket);
        phone.send(version(defPw(), false));
        assertEquals(1, phone.await(ConHelper.MESSAGE_VER).arg2);
        phone.await(ConHelper.MESSAGE_SYNC_REQUEST);
        assertEquals(R.drawable.connected_bt, widgetImage());
    }

    @Test
    public void tabletReportsFailedConnect() throws Exception {
        setPrefs(1, 1, 0);
        Prefs.getSharedPreferences(app).edit().putString(app.getString(R.string.PREFS_ADDRESSBT), PHONE)
                .putString(app.getString(R.string.PREFS_RECONNECT_TIME), "1500").commit();
        BluetoothSocket socket = adapter.getRemoteDevice(PHONE).createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.close(); // the shadow fails connect() on a closed socket
        final ServiceTab tab = startService(ServiceTab.class, BluetoothService.CMD_CONNECT_WIDGET);
        waitFor(() -> "Tablet Talk connection timed out (Code 1)".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ConStatus.getState());
        assertEquals(0, tab.getState());
    }

    @Test
    public void bluetoothFixRestartsRadioAfterFailedConnect() throws Exception {
        setPrefs(1, 1, 0);
        Prefs.getSharedPreferences(app).edit().putString(app.getString(R.string.PREFS_ADDRESSBT), PHONE)
                .putBoolean(app.getString(R.string.PREFS_BT_FIX_XOOM), true).commit();
        adapter.getRemoteDevice(PHONE).createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        startService(ServiceTab.class, BluetoothService.CMD_CONNECT_WIDGET);
        // the failed connect turns the radio off; the service turns it on when it is off
        waitFor(() -> !adapter.isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        waitFor(() -> adapter.isEnabled());
        assertEquals(2, ConStatus.getState());
        // and dials again once it is on
        ShadowBluetoothDevice.reset();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(() -> ConStatus.getState() == 3);
    }
}
