package com.norlarel.belreren.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.norlarel.belreren.BluetoothService;
import com.norlarel.belreren.Settings;
import com.norlarel.belreren.WifiHelper;
import com.norlarel.belreren.util.GeneralUtil;
import com.norlarel.belreren.util.Prefs;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (networkInfo != null && networkInfo.isConnected()) {
                Prefs prefs = Prefs.getPreferences(context);
                boolean autoWifi = prefs.getBoolean("autoWifi", false);

                if (autoWifi && WifiHelper.ifConfigured(context)) {
                    int serviceId = prefs.getType();
                    Intent i = GeneralUtil.createServiceIntent(context, serviceId);
                    i.putExtra("onStartCmd", BluetoothService.CMD_CONNECT_WIDGET);
                    i.putExtra("conType", Settings.CON_WIFI);
                    context.startService(i);
                } else {
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                    Intent broadcast = new Intent("com.norlarel.belreren.CON_CHANGE");
                    broadcast.putExtra("change", BluetoothService.WIFI_ON);
                    lbm.sendBroadcast(broadcast);
                }
            }
        }
        else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            // only handle wifi disabling event
            if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                Intent broadcast = new Intent("com.norlarel.belreren.CON_CHANGE");
                broadcast.putExtra("change", BluetoothService.WIFI_OFF);
                lbm.sendBroadcast(broadcast);
            }
        }
    }
}
