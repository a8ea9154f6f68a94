/*
 * Static helpers that map a numeric device type to the service or activity to launch, with a
 * no-argument variant that reads that type from Prefs. It also checks whether a package is
 * installed and sets a view background using the call that suits the platform level.
 */
package com.norlarel.belreren.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.norlarel.belreren.BluetoothService;
import com.norlarel.belreren.SMSActivityPhone;
import com.norlarel.belreren.SMSActivityTab;
import com.norlarel.belreren.ServicePhone;
import com.norlarel.belreren.ServiceTab;
import com.norlarel.belreren.Settings;

public class GeneralUtil{
	
	/**
	 * Delegates to the two-argument overload with the stored type, so a stored 2 yields a
	 * ServicePhone intent.
	 */
	public static Intent createServiceIntent(Context c){
		Prefs pref = Prefs.getPreferences(c);
		int type = pref.getType();
		return createServiceIntent(c,type);
	}

	// type 2 is the phone side; any other type gets the tablet service
	public static Intent createServiceIntent(Context cxt,int type){		
		Intent service_intent = null;
		if(type==Settings.TYPE_PHONE){
			service_intent = new Intent(cxt,ServicePhone.class);
		}
		else{
			service_intent = new Intent(cxt,ServiceTab.class);
		}
		return service_intent;
	}

	/**
	 * Type 1 opens SMSActivityTab and type 2 opens SMSActivityPhone. Any other value, such as 0,
	 * returns a service intent, which the caller must start as a service.
	 */
	public static Intent createActivityIntent(Context cxt,int type){
		Intent intent = null;
		if(type==Settings.TYPE_PHONE){
			intent = new Intent(cxt,SMSActivityPhone.class);
		}
		else if(type==Settings.TYPE_TAB){
			intent = new Intent(cxt,SMSActivityTab.class);
		}
		else{
			// unknown type: start the phone service with the exit command instead of an activity
			intent = createServiceIntent(cxt, Settings.TYPE_PHONE);
			intent.putExtra("onStartCmd", BluetoothService.CMD_EXIT);
		}
		return intent;
	}
	
	public static boolean checkInstalled(Context ctx, String p){
		PackageManager pm = ctx.getPackageManager();
		try{
			// The lookup result is ignored; only the thrown exception signals that the package is
			// absent.
			pm.getApplicationInfo(p, 0);
			return true;
		}catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}
	@SuppressWarnings("deprecation")
	public static void setBackgroundCompat(View v, Drawable d){
		// setBackground exists only from Jelly Bean on, so older platforms use the deprecated call
		// that the annotation above silences.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
		    v.setBackgroundDrawable(d);
		} 
		else {
		    v.setBackground(d);
		}
	}
}
