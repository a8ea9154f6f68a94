package com.norlarel.belreren.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlarel.belreren.BluetoothService;
import com.norlarel.belreren.Settings;
import com.norlarel.belreren.ShortcutActivity;
import com.norlarel.belreren.util.GeneralUtil;
import com.norlarel.belreren.util.Prefs;

/**
 * Receives the broadcast that a home screen shortcut sends through ShortcutActivity and passes
 * its type on to the service as a start command.
 */
public class ShortcutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(ShortcutActivity.EXTRA_SHORTCUT_TYPE);
        Intent i = GeneralUtil.createServiceIntent(context);

        if (ShortcutActivity.EXTRA_START_BT.equals(type)) {
            i.putExtra(BluetoothService.EXTRA_CMD, BluetoothService.CMD_CONNECT_SHORTCUT);
            i.putExtra(BluetoothService.EXTRA_CON_TYPE, Settings.CON_BT);
        } else if (ShortcutActivity.EXTRA_START_WIFI.equals(type)) {
            i.putExtra(BluetoothService.EXTRA_CMD, BluetoothService.CMD_CONNECT_SHORTCUT);
            i.putExtra(BluetoothService.EXTRA_CON_TYPE, Settings.CON_WIFI);
        } else if (ShortcutActivity.EXTRA_START.equals(type)) {
            i.putExtra(BluetoothService.EXTRA_CMD, BluetoothService.CMD_CONNECT_SHORTCUT);
            i.putExtra(BluetoothService.EXTRA_CON_TYPE, Prefs.getPreferences(context).getConType());
        } else if (ShortcutActivity.EXTRA_DISABLE.equals(type)) {
            i.putExtra(BluetoothService.EXTRA_CMD, BluetoothService.CMD_DISCONNECT_WIDGET);
        } else {
            return;
        }
        context.startService(i);
    }
}
