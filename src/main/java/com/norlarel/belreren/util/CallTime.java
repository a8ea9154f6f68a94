package com.norlarel.belreren.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Ticks about once a second on the main thread with the elapsed seconds of the active call, for
 * the call screen and the ongoing call notification.
 */
public class CallTime {

    public interface OnTickListener {
        void onTickForCallTimeElapsed(long timeElapsed);
    }

    private static final long INTERVAL = 1000;

    private final OnTickListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CallManager.Call mCall;
    private boolean mTimerRunning;

    private final Runnable mTimerCallback = new Runnable() {
        @Override
        public void run() {
            if (!mTimerRunning)
                return;
            long duration = updateElapsedTime();
            // The next tick lands on the next whole second of the call.
            mHandler.postAtTime(this, SystemClock.uptimeMillis() + INTERVAL - (duration % INTERVAL));
        }
    };

    public CallTime(OnTickListener listener) {
        mListener = listener;
    }

    public void setActiveCallMode(CallManager.Call call) {
        mCall = call;
    }

    public void reset() {
        cancelTimer();
    }

    public void periodicUpdateTimer() {
        if (mTimerRunning || mCall == null)
            return;
        mTimerRunning = true;
        mHandler.post(mTimerCallback);
    }

    public void cancelTimer() {
        mTimerRunning = false;
        mHandler.removeCallbacks(mTimerCallback);
    }

    private long updateElapsedTime() {
        long duration = mCall.getDuration();
        mListener.onTickForCallTimeElapsed(duration / 1000);
        return duration;
    }
}
