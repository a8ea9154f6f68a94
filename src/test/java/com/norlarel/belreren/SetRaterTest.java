package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import com.norlarel.belreren.util.AppRater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rating prompt: when it appears and what its answers do. */
@RunWith(RobolectricTestRunner.class)
public class SetRaterTest {
    static final long DAY = 24L * 60 * 60 * 1000;
    Activity act;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = act.getSharedPreferences("apprate_prefs", 0);
    }

    AlertDialog launch() {
        ShadowAlertDialog.reset();
        AppRater.app_launched(act);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Six launches counted, the first one the given days ago. */
    void counted(long daysAgo) {
        prefs.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptWaitsForSevenLaunchesAndThreeDays() {
        for (int i = 0; i < 6; i++)
            assertNull(launch());
        assertEquals(6, prefs.getLong("launch_count", 0));
        assertNull(launch()); // seventh launch, but on the first day
        counted(2);
        assertNull(launch());
        counted(4);
        assertTrue(launch().isShowing());
    }

    @Test
    public void rateOpensTheStoreAndStopsAsking() {
        counted(4);
        press(launch(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppStoreType.PLAY.getReviewLink(), shadowOf(act).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("dont_show_again", false));
        counted(4);
        assertNull(launch());
    }

    @Test
    public void noThanksStopsAskingAndRemindLaterOrCancelRestartsTheCount() {
        counted(4);
        press(launch(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, prefs.getLong("launch_count", -1));
        assertFalse(prefs.getBoolean("dont_show_again", false));

        counted(4);
        launch().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getLong("launch_count", -1));

        counted(4);
        press(launch(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("dont_show_again", false));
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
