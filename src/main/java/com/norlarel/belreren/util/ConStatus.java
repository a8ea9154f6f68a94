/*
 * Holds one application-wide record of the connection state and whether the service runs, with
 * reads and writes locked on the shared instance. init must run before any static accessor, since
 * each synchronizes on sInstance. setState stores the new state, saves it in the "state"
 * preferences, broadcasts it with the connection type, and then tells CallManager when the
 * connection drops.
 */
package com.norlarel.belreren.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ConStatus {
    private final Context mContext;
    private static ConStatus sInstance = null;

    //Service connection states
    public static final int STATE_NONE 		  			  = 0;
    public static final int STATE_LISTEN  	 			  = 1;
    public static final int STATE_CONNECTING 			  = 2;
    public static final int STATE_CONNECTED 			  = 3;
    public static final int STATE_CONNECTION_LOST         = 5;

    private ConStatus(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Later calls keep the first instance; the constructor swaps the context for the application
     * context.
     */
    public static void init(Context context) {
        if(sInstance == null) {
            sInstance = new ConStatus(context);
        }
    }

    // Service state needed by app
    public boolean mServiceRunning;
    public int mState = STATE_NONE;

    /**
     * Throws NullPointerException if init has not run, as synchronizing on a null reference does.
     */
    public static boolean isServiceRunning(){
        synchronized(sInstance) {
            return sInstance.mServiceRunning;
        }
    }
    public static void setServiceRunning(boolean isRunning){
        synchronized(sInstance) {
            sInstance.mServiceRunning = isRunning;
        }
    }
    public static int getState(){
        synchronized(sInstance) {
            return sInstance.mState;
        }
    }
    public static void setState(int state){

        int oldState;
        synchronized(sInstance) {
            oldState = sInstance.mState;
            sInstance.updateState(state);
        }

        //inform CallManager when the connection is gone or a connected state changes
        if(state == STATE_NONE
                || (oldState == STATE_CONNECTED && state != oldState)) {
            // Runs after the lock is released. Example: CONNECTED (3) to CONNECTION_LOST (5) or to
            // LISTEN (1) alerts, as does any change to NONE; LISTEN to CONNECTING does not.
            CallManager.alertDisconnect();
        }
    }

    private void updateState(int state){
        mState = state;

        //persist state
        int type = Prefs.getPreferences(mContext).getConType();
        SharedPreferences statePrefs = mContext.getSharedPreferences("state",0);
        SharedPreferences.Editor editor = statePrefs.edit();
        // commit writes before returning, so the stored state is in place before the broadcast is
        // sent.
        editor.putInt("state", state).commit();
        updateWidgetState(state, type);
    }

    private void updateWidgetState(int state, int type) {
        Intent intent = new Intent("com.belreren.intent.action.ACTION_WIDGET_CONNECT_UPDATE_STATE");
        intent.putExtra("com.belreren.intent.extra.EXTRA_STATE", state)
              .putExtra("com.belreren.intent.extra.EXTRA_TYPE", type);
        mContext.sendBroadcast(intent);
    }
}
