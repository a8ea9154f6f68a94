package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.os.Looper;

import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The connect widget, the home screen shortcuts, the radio and boot senders and call controls. */
@RunWith(RobolectricTestRunner.class)
public class LinkCommandsTest extends LinkBase {

    private Intent nextService() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private void clickWidget() {
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
                .findViewById(R.id.widget_connect_btn).performClick();
    }

    @Test
    public void widgetConnectsAndDisconnects() throws Exception {
        setPrefs(2, 2, freePort());
        clickWidget();
        Intent start = nextService();
        assertEquals(ServicePhone.class.getName(), start.getComponent().getClassName());
        assertEquals(BluetoothService.CMD_CONNECT_WIDGET, start.getIntExtra(BluetoothService.EXTRA_CMD, 0));
        final ServicePhone phone = startService(ServicePhone.class, start);
        waitFor(() -> ConStatus.getState() == 1);
        assertEquals(R.drawable.connecting_wifi, widgetImage());

        clickWidget();
        Intent stop = nextService();
        assertEquals(BluetoothService.CMD_DISCONNECT_WIDGET, stop.getIntExtra(BluetoothService.EXTRA_CMD, 0));
        phone.onStartCommand(stop, 0, 5);
        waitFor(() -> ConStatus.getState() == 0);
        assertTrue(shadowOf(phone).isStoppedBySelf());
        assertEquals(R.drawable.disconnected_wifi, widgetImage());
    }

    @Test
    public void shortcutTypesReachTheirCommands() throws Exception {
        setPrefs(1, 2, freePort());
        String[] types = {ShortcutActivity.EXTRA_START_BT, ShortcutActivity.EXTRA_START_WIFI,
                ShortcutActivity.EXTRA_START, ShortcutActivity.EXTRA_DISABLE};
        int[][] expected = {{18, 1}, {18, 2}, {18, 2}, {4, -1}};
        for (int i = 0; i < types.length; i++) {
            Robolectric.buildActivity(ShortcutActivity.class, new Intent(ShortcutActivity.ACTION_SHORTCUT)
                    .putExtra(ShortcutActivity.EXTRA_SHORTCUT_TYPE, types[i])).create();
            Intent cmd = nextService();
            assertEquals(ServiceTab.class.getName(), cmd.getComponent().getClassName());
            assertEquals(expected[i][0], cmd.getIntExtra(BluetoothService.EXTRA_CMD, 0));
            assertEquals(expected[i][1], cmd.getIntExtra(BluetoothService.EXTRA_CON_TYPE, -1));
        }
        // the service switches to the shortcut's connection type
        BluetoothService tab = startService(ServiceTab.class, new Intent()
                .putExtra(BluetoothService.EXTRA_CMD, 18).putExtra(BluetoothService.EXTRA_CON_TYPE, 1));
        assertEquals(1, tab.mCon);
        assertEquals(1, Prefs.getPreferences(app).getConType());
    }

    @Test
    public void bluetoothTurnedOnResumesWaitingConnect() throws Exception {
        setPrefs(2, 1, 0);
        Prefs.getSharedPreferences(app).edit().putBoolean(app.getString(R.string.PREFS_BOOT), true).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = nextService();
        assertEquals(BluetoothService.CMD_CONNECT_BOOT, boot.getIntExtra(BluetoothService.EXTRA_CMD, 0));
        final ServicePhone phone = startService(ServicePhone.class, boot);
        // connect at boot turns the radio on and waits for it
        assertTrue(adapter.isEnabled());
        assertEquals(0, ConStatus.getState());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(() -> phone.getState() == 1);
        assertEquals(1, ConStatus.getState());
    }

    @Test
    public void callControlsFallBackWithoutCrashingTheService() throws Exception {
        setPrefs(2, 2, freePort());
        ServicePhone phone = startService(ServicePhone.class, 0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        for (int cmd : new int[] {BluetoothService.CMD_ANSWER_CALL, BluetoothService.CMD_END_CALL,
                BluetoothService.CMD_MUTE_CALL})
            phone.onStartCommand(new Intent().putExtra(BluetoothService.EXTRA_CMD, cmd), 0, cmd);
        shadowOf(Looper.getMainLooper()).idle();
        // answer without the platform call: a headset-hook press; silence: the ring stream muted
        boolean hook = false;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            hook |= Intent.ACTION_MEDIA_BUTTON.equals(i.getAction());
        assertTrue(hook);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .isStreamMute(AudioManager.STREAM_RING));
    }
}
