/*
 * Counts launches in a private preferences file and, once enough launches and days have passed,
 * shows a three-button rating prompt. app_launched is the entry point: it updates the counter and
 * first-launch time on each call and builds an AppRater only when the prompt is due. The dialog's
 * button and cancel callbacks write the user's choice back to the same preferences, either
 * silencing the prompt for good or restarting both the count and the day window.
 */
package com.norlarel.belreren.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.norlarel.belreren.AppStoreType;

/*
 * Show Apprater if enabled
 */
public class AppRater implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final static String APP_TITLE = "Tablet Talk";
    /**
     * The wait is computed in int arithmetic, e.g. 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms;
     * values above 24 days overflow int before being added to the long launch time.
     */
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 7;
    private Activity mContext;
    private SharedPreferences preferences;

    private AppRater(Activity context, SharedPreferences prefs){
        mContext = context;
        preferences = prefs;
    }

    public static void app_launched(Activity context){
        SharedPreferences prefs = context.getSharedPreferences("apprate_prefs", 0);

        // Once the user rates or declines, this returns before the launch count is touched.
        if (prefs.getBoolean("dont_show_again", false)) {
            return ;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch is stored yet, so the current time starts the day window.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if ((launch_count >= LAUNCHES_UNTIL_PROMPT) && (!AppStoreType.getAppStoreType().equals(AppStoreType.DYNAVOX)) ) {
            // Example: with a first launch at time T, a seventh launch at T plus 2 days shows
            // nothing, and an eighth launch after T plus 3 days shows the prompt, unless the store
            // type is DYNAVOX.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                AppRater appRater = new AppRater(context,prefs);
                appRater.showRateDialog();
            }
        }

        // The count and date are committed even when the dialog opens; the dialog's callbacks
        // commit their own edits later through a separate editor.
        editor.commit();
    }

    public void showRateDialog() {

        Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate " + APP_TITLE);

        String title     = "Rate " + APP_TITLE;
        String message   = "If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!";
        String rate      = "Rate it !";
        String remindLater = "Remind me later";
        String dismiss   = "No thanks";

        // This instance listens for all three buttons and for cancel, so its fields must stay set
        // until one of those callbacks runs.
        new AlertDialog.Builder(mContext)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(rate, this)
        .setNegativeButton(dismiss, this)
        .setNeutralButton(remindLater, this)
        .setOnCancelListener(this)
        .create()
        .show();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling acts like "Remind me later": the count restarts from zero and the window from
        // now, so seven more launches and three more days must pass.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.putLong("launch_count", 0);
        editor.commit();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = preferences.edit();
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            try {
                // If no activity can open the store's review link, a toast is shown, and the
                // prompt is still switched off.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppStoreType.getAppStoreType().getReviewLink())));
            } catch(ActivityNotFoundException anf) {
                Toast.makeText(mContext, "No Play Store installed on device",  Toast.LENGTH_SHORT).show();
            }
            editor.putBoolean("dont_show_again", true);
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            editor.putBoolean("dont_show_again", true);
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            editor.putLong("date_firstlaunch", System.currentTimeMillis());
            editor.putLong("launch_count", 0);
            break;
        }
        editor.commit();
        // Fields are cleared after the choice is saved, so this instance can't handle another
        // callback afterwards.
        mContext = null;
        preferences = null;
        dialog.dismiss();
    }

}
