/*
 * An activity that works with the keyguard and reports its visibility to an analytics tracker.
 * When the window loses focus while the lock screen restricts input, it asks the keyguard manager
 * to exit securely and then re-enables any lock it holds. disableKeyGuard and enableKeyGuard share
 * that lock through mKL. onStart and onStop send matching start and stop calls to the tracker.
 */
package com.norlarel.belreren.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

public class PopupNotification extends Activity {
    /**
     * Lock taken by disableKeyGuard, or null when this activity holds no disabled keyguard.
     */
    private KeyguardManager.KeyguardLock mKL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setupTheme() {}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    private void checkIntent(Intent intent) {}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            KeyguardManager keyguardManager =
                (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                keyguardManager.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
                    public void onKeyguardExitResult(boolean success) {
                        // Runs whatever the outcome, because the success flag is ignored.
                        enableKeyGuard();
                    }
                });
            }
        }
    }

    private void enableKeyGuard() {
        // The null check and the reset that follows mean each disable is undone at most once, and
        // extra calls do nothing.
        if (mKL != null) {
            mKL.reenableKeyguard();
            mKL = null;
        }
    }

    private void disableKeyGuard() {
        KeyguardManager keyguardManager =
            (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            mKL = keyguardManager.newKeyguardLock("TabletTalk");
            mKL.disableKeyguard();
        } else {
            mKL = null;
        }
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
