/*
 * Serves home-screen shortcuts in two roles, chosen by the launching intent's action. Started by a
 * shortcut carrying ACTION_SHORTCUT, it rebroadcasts the shortcut type and finishes without
 * showing anything. Started any other way, it lists the shortcut choices and returns the chosen
 * one to the caller as a shortcut description.
 */
package com.norlarel.belreren;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

public class ShortcutActivity extends ListActivity {

	public static final String EXTRA_SHORTCUT_TYPE = "com.belreren.intent.extra.SHORTCUT_TYPE";
    public static final String EXTRA_START_BT = "com.belreren.intent.extra.START_BT";
    public static final String EXTRA_START_WIFI = "com.belreren.intent.extra.START_WIFI";
	public static final String EXTRA_START = "com.belreren.intent.extra.START";
	public static final String EXTRA_DISABLE = "com.belreren.intent.extra.DISABLE";
	public static final String ACTION_SHORTCUT = "com.belreren.intent.action.SHORTCUT";
	/**
	 * EXTRAS, DESCR, DESCR_SHORT and ICON_RES are indexed by list position and must keep the same
	 * length and order. For example, position 1 yields EXTRA_START_WIFI, the name "Start Wifi" and
	 * the Wifi icon.
	 */
	private static final String[] EXTRAS = new String[] {EXTRA_START_BT, EXTRA_START_WIFI, EXTRA_START, EXTRA_DISABLE};
	private static final String[] DESCR = new String[] {"Start Bluetooth Mode", "Start Wifi Mode", "Start", "Disable"};
	private static final String[] DESCR_SHORT = new String[] {"Start BT", "Start Wifi", "Start", "Disable"};
	private final int[] ICON_RES = new int[] {R.drawable.stat_bt_connected, R.drawable.stat_wifi_connected, R.drawable.icon, R.drawable.btn_close};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.getAction().equals(ACTION_SHORTCUT)) {
			// came from clicking shortcut on home screen
			String extra = intent.getStringExtra(EXTRA_SHORTCUT_TYPE);
			// The broadcast carries only the type extra, and finish follows at once.
			Intent sendIntent = new Intent(ACTION_SHORTCUT).putExtra(EXTRA_SHORTCUT_TYPE, extra);
			sendBroadcast(sendIntent);
			finish();
		} else {
			// create and return shortcut to creator
            setTheme(R.style.BaseDialogThemeDark);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, DESCR);
			setListAdapter(adapter);
		}
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		returnIntent(position);
	}
	
	/**
	 * The shortcut points back at this activity with ACTION_SHORTCUT, so tapping it takes the
	 * rebroadcast path in onCreate.
	 */
	private void returnIntent(int index) {
		// Create shortcut to use once clicked
		Intent shortcut = new Intent(this, ShortcutActivity.class)
			.putExtra(EXTRA_SHORTCUT_TYPE, EXTRAS[index])
			.setAction(ACTION_SHORTCUT);
		// Create intent to tell home screen to create shortcut
		Intent intent = new Intent()
			.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut)
			.putExtra(Intent.EXTRA_SHORTCUT_NAME, DESCR_SHORT[index])
			.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, ICON_RES[index]));
		// Return to creator
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
