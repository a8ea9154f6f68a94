/*
 * Tracks one call at a time through a small state machine and keeps the call log, the ongoing-call
 * notification and audio focus in step with it. Callers move it through dial, incomingCall,
 * outgoingCall and stateChange, which checks each transition in validStateChange before running
 * its side effects. A Call holds the contact, times and type until it is written through DbHelper.
 * A CallTime timer calls back onTickForCallTimeElapsed to refresh the notification while a call is
 * active or dialing. alertDisconnect marks the manager stale so that the next rejected transition
 * logs the call and resets; one instance is shared through getInstance.
 */
package com.norlarel.belreren.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.text.format.DateUtils;

import com.norlarel.belreren.BluetoothService;
import com.norlarel.belreren.CallActivity;
import com.norlarel.belreren.DialActivity;
import com.norlarel.belreren.Settings;
import com.belreren.dynavox.phone.R;

/**
 * Central manager for the call screens/ongoing call status
 */
public class CallManager implements CallTime.OnTickListener{

    /**
     * validStateChange lists which state may follow which; only reset returns to STATE_NONE.
     */
    public final static int STATE_NONE = 0;
    public final static int STATE_RINGING = 1;
    public final static int STATE_ACTIVE = 2;
    public final static int STATE_MISSED = 3;
    public final static int STATE_ENDED = 4;
    public final static int STATE_DIALING = 5;
    public final static int STATE_PENDING_DIALING = 6;

    /**
     * Written by stateChange and reset; it reflects the last accepted transition.
     */
    public int state = STATE_NONE;

    private static CallManager mInstance = null;
    public Call mCall;
    /**
     * True only between showNotif(true) and showNotif(false); each tick checks it before drawing
     * the notification.
     */
    protected boolean showNotif = false;
    //Set when the connection drops
    protected boolean stale = false;
    //Whether the music stream was muted (older devices without audio focus)
    private boolean mMuted = false;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private AudioManager mAudioManager;

    private CallTime mTimer;
    /**
     * When created through getInstance(Context) this is the application context, used for
     * notifications, audio and activity starts long after the caller's context is gone.
     */
    private Context mContext;

    public CallManager(Context context) {
        mContext = context;
        mTimer = new CallTime(this);
    }

    //Whether to show Dialer or InCallControl
    public boolean showDialer() {
        // Example: STATE_ENDED or STATE_PENDING_DIALING returns true, so the dialer shows even
        // while an outgoing call waits for the remote side.
        return (state != STATE_RINGING && state != STATE_ACTIVE && state != STATE_DIALING);
    }

    /**
    * Dial a number & start CallScreen
    * @param context
    * @param number
    * @return
    */
    public boolean dial(Context context, String number) {
        // Allowed from none, missed, ended or another pending dial; the earlier Call is dropped
        // because outgoingCall creates the new one once the remote side reports the call.
        if(stateChange(context, STATE_PENDING_DIALING, null)){
            mCall = null;
            // The service carries out the dial while CallActivity is brought up at once, with
            // CLEAR_TOP removing activities above an existing instance.
            Intent serviceIntent = GeneralUtil.createServiceIntent(context, Settings.TYPE_TAB);
            serviceIntent.putExtra("onStartCmd", BluetoothService.CMD_DIAL_CALL);
            serviceIntent.putExtra("number", number);
            context.startService(serviceIntent);

            Intent intent = new Intent(context,CallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

            return true;
        }
        return false;
    }

    /**
     * Remote initiates a call with this device
     * @param context
     * @param number
     * @return
     */
    public boolean incomingCall(Context context, String number) {
        // The Call is created only after the transition is accepted, so a rejected ring leaves the
        // current call untouched.
        if(stateChange(context, STATE_RINGING, null)) {
            mCall = new Call(number, DbHelper.Calls.INCOMING_TYPE);
            return true;
        }
        return false;
    }
    //remote pickup an outgoing call
    public boolean outgoingCall(String number){
        //set the active call
        if (state == STATE_PENDING_DIALING) {
            // A Call is created only for a dial started here; from any other state the transition
            // below is rejected, since DIALING may only follow PENDING_DIALING.
            mCall = new Call(number, DbHelper.Calls.OUTGOING_TYPE);
        }
        // Moving to DIALING writes mCall.mStartTime, so it relies on the Call created just above.
        return stateChange(mContext, STATE_DIALING, null);
    }

    private void logStateError(int newState, int oldState) {
    }

    public boolean stateChange(Context context, int newState, String number) {
        // After a disconnect, a rejected transition logs the unfinished call and starts over, so a
        // state left behind by the dropped connection does not block the next call.
        if(!validStateChange(newState)) {
            logStateError(newState, state);
            if (stale) {
                if(mCall!=null) mCall.save();
                reset();
            }
            return false;
        }
        //newState OK
        state = newState;
        //leave current notified callScreen untouched
        if(state == STATE_RINGING || state == STATE_PENDING_DIALING)
            return true;
        // Every accepted state other than ringing or pending dial clears the incoming-call
        // notification before its own side effects.
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NotifHelper.NOTIF_CALL_INCOMING);

        switch (state) {
        // Both states need mCall set; resetting the start time makes duration count from answer or
        // dial, not from mDate. Example: ringing at t = 0, answered at 20 s and ended at 80 s logs
        // mDate = 0 and a 60 s duration.
        case STATE_ACTIVE:
        case STATE_DIALING:
            //start duration timer
            mCall.mStartTime = System.currentTimeMillis();
            showNotif(true);
            toggleMute(true);

            break;
        // miss reads mCall.mContact, so mCall must be non-null here; the zero duration set next
        // survives save.
        case STATE_MISSED:
            miss(context);
            mCall.mType = DbHelper.Calls.MISSED_TYPE;
            mCall.mDuration = 0;
            // fall through
        case STATE_ENDED:
            // Ended and missed calls both stop the timer, drop the ongoing notification and
            // release audio.
            showNotif(false);
            toggleMute(false);
            // The call log is written once; the state stays ended or missed until CallActivity
            // has shown it and resets.
            if (mCall != null) {
                mCall.save(); //incl. save to DB
            }
            break;
        }
        return true;
    }

    @SuppressLint("NewApi")
    public void toggleMute(boolean ifMute) {
        // The audio service is looked up only when muting; unmuting reuses the manager kept from
        // the last mute.
        if(ifMute && mAudioManager == null)
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // From API level 8 audio focus is used; older versions mute the music stream directly.
        if (Build.VERSION.SDK_INT > 7) {
            if(ifMute) {
                if(afChangeListener == null) {
                    // The listener ignores focus changes; it is passed so that abandonAudioFocus
                    // can release the same request.
                    afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int focusChange) {
                        }
                    };
                }
                mAudioManager.requestAudioFocus(afChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            } else if(afChangeListener != null && mAudioManager != null) {
                int result = mAudioManager.abandonAudioFocus(afChangeListener);
                // Fields are cleared only when focus was given up, so a failed abandon can be
                // retried at the next call end.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                {
                    afChangeListener = null; mAudioManager = null;
                }
            }
        }
        else {
            // mMuted keeps repeated mutes from stacking and makes unmute do nothing if nothing was
            // muted.
            if(ifMute && !mMuted) {
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                mMuted = true;
            }
            else if(mMuted && mAudioManager != null){
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                mMuted = false;
                mAudioManager = null;
            }
        }

    }
    /**
     * Updates call duration in notification; reset on end.
     * @param ifShow
     */
    public void showNotif(boolean ifShow) {
        // The timer runs only for an active or dialing call; any other call, including
        // showNotif(true) in another state, stops it and removes the notification.
        if(ifShow && (state == STATE_ACTIVE || state == STATE_DIALING) && mCall!=null) {
            showNotif = true;
            mTimer.setActiveCallMode(mCall);
            mTimer.reset();
            mTimer.periodicUpdateTimer();
        } else {
            showNotif = false;
            mTimer.cancelTimer();
            cancelNotification();
        }
    }

    public boolean validStateChange(int newState){
        switch (newState) {
        // NONE is never a valid target; reset is the only way back to it.
        case STATE_NONE:
            return false;
        case STATE_RINGING:
            // Listing PENDING_DIALING lets an incoming ring replace an outgoing call the remote
            // side has not yet acknowledged.
            return (state == STATE_NONE || state == STATE_MISSED
            || state == STATE_ENDED || state == STATE_PENDING_DIALING);
        case STATE_ACTIVE:
            return (state == STATE_RINGING);
        case STATE_MISSED:
            //only missed if ringing
            return (state == STATE_RINGING);
        case STATE_ENDED:
            //do not change to ended unless active or dialing
            return (state == STATE_ACTIVE || state == STATE_DIALING);
        case STATE_DIALING:
            return (state == STATE_PENDING_DIALING);
        case STATE_PENDING_DIALING:
            // A pending dial may be restarted while one is already pending, e.g. when the user
            // dials again before the remote side reports the call.
            return (state == STATE_NONE  || state == STATE_MISSED || state == STATE_ENDED || state == STATE_PENDING_DIALING);
        }
        // Any value outside the seven constants passes the check.
        return true;
    }

    public void miss(Context context){
        String nameAndNumber = mCall.mContact.getNameAndNumber();

        String ticker = nameAndNumber;
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NotifHelper.NOTIF_CALL_INCOMING);

        final Notification notification = new Notification(R.drawable.stat_notify_missed_call, ticker, System.currentTimeMillis());

        notification.flags |= Notification.FLAG_AUTO_CANCEL; // in case user didn't view
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        // the next two lines initialize the Notification, using the configurations above
        Intent toCall = new Intent(context, DialActivity.class).setAction("callLog");
        toCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens DialActivity with the "callLog" action; FLAG_ONE_SHOT lets the pending
        // intent fire once, and auto-cancel removes the notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, toCall, PendingIntent.FLAG_ONE_SHOT);
        notification.setLatestEventInfo(context, "Missed call", nameAndNumber, contentIntent);

        nm.notify(NotifHelper.NOTIF_CALL_MISSED, notification);
    }

    /**
     * Leaves notifications, timer and audio alone; those are handled by the ended or missed
     * transition in stateChange.
     */
    public void reset(){
        state = STATE_NONE;
        mCall = null;
        stale  = false;
    }
    private static void init(Context context) {
        mInstance = new CallManager(context);
    }
    public static CallManager getInstance(Context context) {
        // Created on first use with the application context, so the Activity passed in is not
        // held.
        if(mInstance == null) {
            init(context.getApplicationContext());
        }
        return mInstance;
    }

    //NOTE: DO NOT USE unless logically certain mInstance is not null (eg if getInstance recently invoked)
    public static CallManager getInstance() {
        // Returns null until getInstance(Context) has run once.
        return mInstance;
    }

    /**
     * mDate stays at creation time while mStartTime moves to the answer or dial moment.
     */
    public static class Call {
        public Contact mContact;
        long mDate;
        long mStartTime;
        long mDuration;
        int mType;

        Call(String number, int type){
            mContact = Contact.get(number, true);
            mDate = System.currentTimeMillis();
            mStartTime = mDate;
            mDuration = 0;
            mType = type;
        }

        //get current duration & no save (for updating timer)
        public long getDuration() {
            // Reads the shared instance's state, so after the call ends this returns the last
            // computed duration instead of growing.
            CallManager cm = getInstance();
            if(cm != null && (cm.state == STATE_ACTIVE || cm.state == STATE_DIALING)) {
                mDuration = System.currentTimeMillis() - mStartTime;
            }
            return mDuration;
        }

         void save() {
             // save recomputes the duration from mStartTime before writing, but a missed call
             // (type 3) keeps its zero duration.
             if (mType != DbHelper.Calls.MISSED_TYPE)
                 mDuration = System.currentTimeMillis() - mStartTime;
             save(mDuration);
         }

        void save(long duration) {
            DbHelper dbHelper = DbHelper.getInstance();
            // One row per saved call, dated by when the Call was created.
            dbHelper.addCall(mContact.getNumber(), mType, mDate, duration);
        }
    }

    /**
     * Call time updated notification
     */
    private static final int NOTIF_ID = NotifHelper.NOTIF_CALL_ACTIVE;

    @Override
    public void onTickForCallTimeElapsed(long timeElapsed) {
        // A tick that arrives after the call ended removes the notification instead of redrawing
        // it.
        if(showNotif && (state == STATE_ACTIVE || state == STATE_DIALING) && mCall != null) {
            updateNotification(timeElapsed);
        } else {
            cancelNotification();
        }
    }
    private void updateNotification(long timeElapsed) {
        CharSequence contentTitle;
        if(mCall.mContact != null) {
            contentTitle = mCall.mContact.getName();
        } else {
            contentTitle = "Unknown";
        }
        // formatElapsedTime takes seconds, e.g. 125 shows as "02:05".
        CharSequence contentText = "Current call (" + DateUtils.formatElapsedTime(timeElapsed) + ")";
        CharSequence tickerText = "Active call";

        NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = createNotification(nm, tickerText, contentTitle, contentText);
        nm.notify(NOTIF_ID, notification);
    }

    private Notification createNotification(NotificationManager nm, CharSequence tickerText, CharSequence contentTitle, CharSequence contentText) {
        //Timer is also cancelled when notif not showing, so no check required.
        final Notification notification = new Notification(R.drawable.stat_sys_phone_call_ringing, tickerText, System.currentTimeMillis());
        // Ongoing and no-clear flags keep the notification until cancelNotification removes it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // the next two lines initialize the Notification, using the configurations above
        Intent toCall = new Intent(mContext, CallActivity.class);
        toCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, toCall, PendingIntent.FLAG_ONE_SHOT);

        notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
        return notification;
    }

    public void cancelNotification() {
        NotificationManager nm;
        nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIF_ID);
    }

    /**
     * Checks for phone disconnect
     */
    public static void alertDisconnect() {
        // Does nothing before the first getInstance(Context).
        if(mInstance != null) {
            // stale is set even with no call in progress, so the next rejected transition logs and
            // resets.
            mInstance.stale = true;
            // A ringing call isn't included: CallActivity gets the "disconnect" action only for
            // active, dialing or pending calls.
            if(mInstance.state == STATE_ACTIVE ||
                    mInstance.state == STATE_DIALING ||
                    mInstance.state == STATE_PENDING_DIALING) { //disconnected before outgoing connect acknowledged
                Intent intent = new Intent(mInstance.mContext, CallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("disconnect");
                mInstance.mContext.startActivity(intent);

            }
        }
    }
}
