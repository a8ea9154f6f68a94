package com.norlarel.belreren.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlarel.belreren.BluetoothService;
import com.norlarel.belreren.util.GeneralUtil;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

/**
 * Starts the link at boot (start command 16) when the boot setting is on and the app has been
 * set up as phone or tablet.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Prefs prefs = Prefs.getPreferences(context);
            if (prefs.getBoolean(context.getString(R.string.PREFS_BOOT), false)
                    && prefs.getType() != 0) {
                Intent i = GeneralUtil.createServiceIntent(context, prefs.getType());
                i.putExtra("onStartCmd", BluetoothService.CMD_CONNECT_BOOT);
                context.startService(i);
            }
        }
    }
}
