package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/** Help's topics and pages, and the About screen's actions. */
@RunWith(RobolectricTestRunner.class)
public class SetHelpAboutTest {
    static final String ASSET = "file:///android_asset/";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Prefs.class, "sInstance", null);
        Prefs.getPreferences(app).setType(2);
    }

    static Help help(String file) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Help.class);
        if (file != null)
            i.putExtra(Help.EXTRA_HELP_FILE, file);
        return Robolectric.buildActivity(Help.class, i).setup().get();
    }

    static ListView topics(Help h) {
        return ((ListFragment) h.getSupportFragmentManager().findFragmentById(R.id.list)).getListView();
    }

    static void click(ListView list, int position) {
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String opened(Help h) {
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals(Help.HelpContent.class.getName(), i.getComponent().getClassName());
        return i.getDataString();
    }

    @Test
    public void helpListsTopicsAndOpensEachPageOnItsOwnScreen() throws Exception {
        Help h = help(null);
        ListView list = topics(h);
        String[] files = app.getResources().getStringArray(R.array.help_html_file);
        assertEquals(app.getResources().getStringArray(R.array.help_html_title).length, list.getCount());
        assertNull(shadowOf(h).getNextStartedActivity());
        for (int i = 0; i < list.getCount(); i++) {
            click(list, i);
            String url = opened(h);
            // the store's FAQ first, the phone's settings page last
            String expected = i == 0 ? "faq.html" : i == 7 ? "settings_phone.html" : files[i];
            assertEquals(ASSET + expected, url);
            InputStream in = app.getAssets().open(expected);
            assertTrue(in.read() > 0);
            in.close();
        }

        Intent page = new Intent(app, Help.HelpContent.class).setData(Uri.parse(ASSET + "wifi.html"));
        Help.HelpContent content = Robolectric.buildActivity(Help.HelpContent.class, page).setup().get();
        WebView web = (WebView) content.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        assertEquals(ASSET + "wifi.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void mmsAndNewExtrasOpenTheirPages() {
        assertEquals(ASSET + "mms.html", opened(help(Help.HELP_FILE_MMS)));
        assertEquals(ASSET + "new.html", opened(help(Help.HELP_FILE_NEW)));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletShowsTopicAndPageSideBySide() {
        Prefs.getPreferences(app).setType(1);
        Help h = help(Help.HELP_FILE_MMS);
        WebView web = (WebView) h.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        assertEquals(ASSET + "mms.html", shadowOf(web).getLastLoadedUrl());
        ListView list = topics(h);
        click(list, 7);
        assertEquals(ASSET + "settings_tablet.html", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(h).getNextStartedActivity());
    }

    static void press(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutFeedbackReviewNoticeAndHelp() {
        About a = Robolectric.buildActivity(About.class).setup().get();
        a.findViewById(R.id.about_btn_feedback).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Tablet Talk v1.8.7 Dynavox Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        a.findViewById(R.id.about_btn_review).performClick();
        press((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("market://details?id=com.norlarel.belreren", shadowOf(a).getNextStartedActivity().getDataString());
        // with no store app on the device the review only toasts
        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.about_btn_review).performClick();
        press((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("Error opening Market: it appears not to be on this device", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        a.findViewById(R.id.about_notice).performClick();
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.apache_notice), shadowOf(notice).getMessage().toString());
        press(notice);
        assertEquals(app.getString(R.string.apache_license), shadowOf(a).getNextStartedActivity().getDataString());

        a.findViewById(R.id.about_btn_help).performClick();
        assertEquals(Help.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.about_btn_close).performClick();
        assertTrue(a.isFinishing());
    }
}
