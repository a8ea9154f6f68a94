/*
 * Home-screen widget whose button starts or stops the connection service and whose icon shows the
 * current connection. A click comes back here as an ACTION_WIDGET_CONNECT broadcast with a connect
 * flag, which is turned into a start command for ServicePhone or ServiceTab.
 * ACTION_WIDGET_CONNECT_UPDATE_STATE and the system update callback both redraw widgets from
 * ConStatus and the saved connection type.
 */
package com.norlarel.belreren;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

public class WidgetConnect extends AppWidgetProvider {
	
	private static final String ACTION_WIDGET_CONNECT = "com.belreren.intent.action.ACTION_WIDGET_CONNECT";
	public static final String EXTRA_BOOLEAN = "com.belreren.intent.extra.EXTRA_BOOLEAN";
	public static final String EXTRA_TYPE = "com.belreren.intent.extra.EXTRA_TYPE";
	public static final String EXTRA_STATE = "com.belreren.intent.extra.EXTRA_STATE";
	public static final String ACTION_WIDGET_CONNECT_UPDATE_STATE = "com.belreren.intent.action.ACTION_WIDGET_CONNECT_UPDATE_STATE";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_WIDGET_CONNECT)) {
			// The flag defaults to true, so a click intent without it connects.
			boolean connect = intent.getBooleanExtra(EXTRA_BOOLEAN, true);
			// Get device type from preferences
			int type = Prefs.getPreferences(context).getType();
			// Type 0 means no device type has been stored yet. Type 2 starts ServicePhone; any
			// other nonzero type starts ServiceTab.
			if (type == 0) {
				Toast.makeText(context, "Please launch Tablet Talk first", 
						Toast.LENGTH_SHORT).show();
			} else {
				// type was recorded after launching, so launch service and (dis)connect
				Intent conIntent;
				if (type == Settings.TYPE_PHONE) {
					conIntent = new Intent(context, ServicePhone.class);
				} else {
					conIntent = new Intent(context, ServiceTab.class);
				}
				if (connect) {
					conIntent.putExtra("onStartCmd", BluetoothService.CMD_CONNECT_WIDGET);
				} else {
					conIntent.putExtra("onStartCmd", BluetoothService.CMD_DISCONNECT_WIDGET);
				}
				context.startService(conIntent);
			}
		} else if (ACTION_WIDGET_CONNECT_UPDATE_STATE.equals(intent.getAction())) {
			updateState(context);
		}
		// Passed on to the base class so standard widget broadcasts still reach onUpdate.
		super.onReceive(context, intent);
	}
	
	private void updateState(Context context) {
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		int[] ids = gm.getAppWidgetIds(new ComponentName(context, WidgetConnect.class));	
		updateDisplayStateAll(context, gm, ids);
	}
	
	/**
	 * Every widget gets the same view. The icon depends on state and connection type, and any type
	 * other than Bluetooth uses the Wifi images. Only STATE_NONE makes a click connect; connected,
	 * connecting, listening and any other state make it disconnect, even where the icon shows
	 * disconnected.
	 */
	private void updateDisplayStateAll(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		int state = ConStatus.getState();
		int conType = Prefs.getPreferences(context).getConType();
		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_connect);
			// Setup onClick of center button
			Intent intent = new Intent();
			intent.setAction(ACTION_WIDGET_CONNECT);
			// if we're disconnected, then we intend to connect
			if (state == ConStatus.STATE_NONE) {
				if (conType == Settings.CON_BT)
					views.setImageViewResource(R.id.widget_connect_btn, R.drawable.disconnected_bt);
				else
					views.setImageViewResource(R.id.widget_connect_btn, R.drawable.disconnected_wifi);
				intent.putExtra(EXTRA_BOOLEAN, true);
			}
			else {
				if (state == ConStatus.STATE_CONNECTED) {
					if (conType == Settings.CON_BT)
						views.setImageViewResource(R.id.widget_connect_btn, R.drawable.connected_bt);
					else
						views.setImageViewResource(R.id.widget_connect_btn, R.drawable.connected_wifi);
				} else if (state == ConStatus.STATE_CONNECTING || state == ConStatus.STATE_LISTEN) {
					if (conType == Settings.CON_BT)
						views.setImageViewResource(R.id.widget_connect_btn, R.drawable.connecting_bt);
					else
						views.setImageViewResource(R.id.widget_connect_btn, R.drawable.connecting_wifi);
				} else {
					if (conType == Settings.CON_BT)
						views.setImageViewResource(R.id.widget_connect_btn, R.drawable.disconnected_bt);
					else
						views.setImageViewResource(R.id.widget_connect_btn, R.drawable.disconnected_wifi);
				}
				// if we're connected/connecting, then we intend to disconnect
				intent.putExtra(EXTRA_BOOLEAN, false);
			}
			// With request code 0 and FLAG_UPDATE_CURRENT, all widgets share one PendingIntent
			// whose extra is overwritten with the latest flag, which matches because every widget
			// gets the same state.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_connect_btn, pendingIntent);
			
			// Setup onClick of graphic
			intent = new Intent(context, MainActivity.class);
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_connect_open, pendingIntent);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Redraws only the ids the system passes, while the update-state action redraws every id
		// of this provider.
		updateDisplayStateAll(context, appWidgetManager, appWidgetIds);
	}
}
