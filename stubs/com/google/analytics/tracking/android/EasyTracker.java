/*
 * Stand-in for Google Analytics SDK v2's EasyTracker, which no package registry serves and whose
 * service is discontinued. It records which activities are started, and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    private int mActiveActivities;

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void activityStart(Activity activity) {
        mActiveActivities++;
    }

    public synchronized void activityStop(Activity activity) {
        if (mActiveActivities > 0)
            mActiveActivities--;
    }
}
