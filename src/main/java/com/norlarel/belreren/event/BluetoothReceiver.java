package com.norlarel.belreren.event;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.norlarel.belreren.BluetoothService;

/**
 * Passes Bluetooth on and off to the service as CON_CHANGE 3 and 4, as WifiReceiver does for
 * Wifi.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            int change;
            if (state == BluetoothAdapter.STATE_ON) {
                change = BluetoothService.BT_ON;
            } else if (state == BluetoothAdapter.STATE_OFF) {
                change = BluetoothService.BT_OFF;
            } else {
                return;
            }
            Intent broadcast = new Intent("com.norlarel.belreren.CON_CHANGE");
            broadcast.putExtra("change", change);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        }
    }
}
