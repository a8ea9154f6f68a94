package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStub;
import com.norlarel.belreren.util.CacheManager;
import com.norlarel.belreren.util.CallManager;
import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The tablet's dialer: dialpad, call log and contacts, with the link state faked. */
@RunWith(RobolectricTestRunner.class)
public class CallDialerTest {
    private Context app;
    private DbHelper db;
    private long jackId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Prefs.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ConStatus.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CallManager.class, "mInstance", null);
        ConStatus.init(app);
        DbHelper.init(app);
        db = DbHelper.getInstance();
        Robolectric.setupContentProvider(ContactsStub.class, ContactsStub.AUTHORITY);
        jackId = ContactsStub.addContact("Jack", "5550111");
        ContactsStub.addContact("Ann", "5550122");
        Prefs.getPreferences(app).setType(1);
        CacheManager.init(app);
        Contact.invalidateCache();
        beta(true);
    }

    private void beta(boolean on) {
        Prefs.getSharedPreferences(app).edit().putBoolean(app.getString(R.string.PREFS_CALL_BETA), on).commit();
    }

    private static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // little clock time: the list filter's thread quits after 3 idle seconds
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            Thread.sleep(10);
        }
    }

    private static DialActivity open(Intent intent) {
        DialActivity a = Robolectric.buildActivity(DialActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a;
    }

    private String digits(Activity a) {
        return ((TextView) a.findViewById(R.id.digits)).getText().toString().replaceAll("[^0-9]", "");
    }

    private int dialCommands() {
        int n = 0;
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (i.getIntExtra("onStartCmd", -1) == 14)
                n++;
        return n;
    }

    private ListView page(DialActivity a, int item) {
        ListFragment f = (ListFragment) a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + item);
        return f.getListView();
    }

    @Test
    public void dialpadNeedsDigitsAndLink() {
        DialActivity a = open(new Intent(app, DialActivity.class));
        ConStatus.setState(3);
        a.findViewById(R.id.dialButton).performClick();
        assertEquals(0, dialCommands());
        a.findViewById(R.id.five).performClick();
        a.findViewById(R.id.star).performClick();
        a.findViewById(R.id.deleteButton).performClick();
        a.findViewById(R.id.one).performClick();
        assertEquals("51", digits(a));
        ConStatus.setState(0);
        a.findViewById(R.id.dialButton).performClick();
        assertEquals("Error: not connected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dialCommands());
    }

    @Test
    public void numberFromOtherScreensReachesDialpad() {
        DialActivity a = open(new Intent(app, DialActivity.class).setAction(Intent.ACTION_DIAL)
                .setData(Uri.fromParts("tel", "5550199", null)));
        assertEquals("5550199", digits(a));
    }

    @Test
    public void betaGateDialog() {
        beta(false);
        DialActivity a = open(new Intent(app, DialActivity.class));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a = open(new Intent(app, DialActivity.class));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void callLogListDetailsCallBackAndClear() throws Exception {
        long now = System.currentTimeMillis();
        db.addCall("5550111", 1, now - 60000, 65000);
        db.addCall("5550111", 3, now - 30000, 0);
        db.addCall("5550177", 2, now - 10000, 5000);
        DialActivity a = open(new Intent(app, DialActivity.class).setAction("callLog"));
        assertTrue(((android.widget.ToggleButton) a.findViewById(R.id.tab_history)).isChecked());
        final ListView list = page(a, 1);
        waitFor(() -> list.getChildCount() == 3);
        View unknown = list.getChildAt(0);
        assertEquals("5550177", ((TextView) unknown.findViewById(R.id.name)).getText().toString());
        View jack = list.getChildAt(1);
        assertEquals("Jack", ((TextView) jack.findViewById(R.id.name)).getText().toString());

        // details: the number's history
        jack.findViewById(R.id.primary_action_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment details = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("CallLogContactDetailsFragment");
        ListView history = (ListView) details.getDialog().findViewById(android.R.id.list);
        assertEquals(2, history.getAdapter().getCount());
        View row = history.getAdapter().getView(1, null, history);
        assertEquals("Incoming call", ((TextView) row.findViewById(R.id.type)).getText().toString());
        assertEquals("1 min 5 sec", ((TextView) row.findViewById(R.id.duration)).getText().toString());
        ConStatus.setState(3);
        details.getDialog().findViewById(R.id.dial_button).performClick();
        assertEquals(1, dialCommands());

        // call back from the row
        CallManager.getInstance(app).reset();
        jack.findViewById(R.id.dial_button).performClick();
        assertEquals(1, dialCommands());

        // the log's own picker dials what it returns (request 2)
        CallManager.getInstance(app).reset();
        a.findViewById(R.id.search).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(Phone.CONTENT_URI, jackId)));
        assertEquals(1, dialCommands());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.deleteAll));
        assertEquals(0, db.getCalls().getCount());
        assertEquals(0, list.getAdapter().getCount());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Keys one by one, each search settled before the next (results could land out of order). */
    private static void type(Activity a, int... keys) throws Exception {
        for (int key : keys) {
            a.findViewById(key).performClick();
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
                Thread.sleep(10);
            }
        }
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void contactsT9SearchAndPicker() throws Exception {
        ActivityController<DialActivity> c = Robolectric.buildActivity(DialActivity.class,
                new Intent(app, DialActivity.class)).setup();
        DialActivity a = c.get();
        final ListView list = page(a, 2);
        waitFor(() -> list.getChildCount() == 2);
        // left and come back to: the list is there again
        c.pause().stop().restart().start().resume();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // 5 = jkl, 2 = abc: "Ja" matches Jack only
        type(a, R.id.five, R.id.two);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Jack", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // a number typed matches the number too
        a.findViewById(R.id.deleteButton).performLongClick();
        type(a, R.id.one, R.id.two, R.id.two);
        waitFor(() -> list.getChildCount() == 1
                && "Ann".equals(((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString()));

        row = list.getChildAt(0);
        row.findViewById(R.id.primary_action_view).performClick();
        assertEquals("5550122", digits(a));
        ConStatus.setState(3);
        row.findViewById(R.id.dial_button).performClick();
        assertEquals(1, dialCommands());

        // the dialpad's picker comes back to the dialpad (request 1)
        a = open(new Intent(app, DialActivity.class));
        a.findViewById(R.id.searchButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(Phone.CONTENT_URI, jackId)));
        assertEquals("5550111", digits(a));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
