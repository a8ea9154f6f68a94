package com.norlarel.belreren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStub;
import com.belreren.dynavox.phone.R;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;
import com.norlarel.belreren.SMSActivityTab;
import com.norlarel.belreren.util.CacheManager;
import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.Conversation;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The inbox widget, contact shortcuts and the DashClock extensions, fed from the app's database. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    Application app;
    DbHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Prefs.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
        DbHelper.init(app);
        db = DbHelper.getInstance();
        Robolectric.setupContentProvider(ContactsStub.class, ContactsStub.AUTHORITY);
        Prefs.getPreferences(app).setType(1);
        CacheManager.init(app);
        Contact.invalidateCache();
        Conversation.deleteAll();
    }

    /** Stores an incoming message and notifies, as the tablet's service does. */
    long[] received(String number, String text, long date) {
        long[] ids = db.insert(number, text, date, DbHelper.TYPE_RECEIVED, 0, true);
        DbHelper.notify(app, ids[1]);
        return ids;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void inboxWidgetShowsTheThreadsAndRefreshesOnNewMessages() {
        ContactsStub.addContact("Ann", "5551234");
        received("5551234", "first", 1000L);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(InboxWidgetProvider.class, R.layout.widget_inbox_loading);
        View v = widgets.getViewFor(id);
        View row = ((android.view.ViewGroup) v.findViewById(R.id.conversation_list)).getChildAt(0);
        assertEquals("Ann", text(row, R.id.from));
        assertEquals("first", text(row, R.id.subject));
        assertEquals("1", text(v, R.id.widget_unread_count));

        long[] second = received("5559876", "second", 2000L);
        received("5551234", "third", 3000L);
        v = widgets.getViewFor(id);
        android.view.ViewGroup list = v.findViewById(R.id.conversation_list);
        assertEquals(2, list.getChildCount());
        assertEquals("third", text(list.getChildAt(0), R.id.subject));
        assertEquals("second", text(list.getChildAt(1), R.id.subject));
        assertEquals("3", text(v, R.id.widget_unread_count));

        // a tap on a row opens its conversation
        list.getChildAt(1).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SMSActivityTab.class.getName(), open.getComponent().getClassName());
        assertEquals(second[1], open.getLongExtra(SMSActivityTab.EXTRA_THREAD, -1));

        db.markAllRead();
        DbHelper.notify(app);
        v = widgets.getViewFor(id);
        assertEquals(View.GONE, v.findViewById(R.id.widget_unread_count).getVisibility());
    }

    @Test
    public void contactShortcutOpensThatContactsConversation() {
        long contact = ContactsStub.addContact("Ann", "5551234");
        long thread = received("5551234", "hi", 1000L)[1];
        Activity create = Robolectric.buildActivity(ContactShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, contact)));
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();
        assertEquals("Text Ann", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Activity tapped = Robolectric.buildActivity(ContactShortcutActivity.class, shortcut).setup().get();
        Intent open = shadowOf(tapped).getNextStartedActivity();
        assertEquals(SMSActivityTab.class.getName(), open.getComponent().getClassName());
        assertEquals(thread, open.getLongExtra(SMSActivityTab.EXTRA_THREAD, -1));
        assertTrue(tapped.isFinishing());
    }

    /** Asks the extension for an update as its host does and returns what it published. */
    static ExtensionData update(Class<? extends DashClockExtension> cls) throws Exception {
        DashClockExtension ext = Robolectric.buildService(cls).create().get();
        final ExtensionData[] published = new ExtensionData[1];
        IExtensionHost host = new IExtensionHost.Stub() {
            public void publishUpdate(ExtensionData data) { published[0] = data; }
            public void addWatchContentUris(String[] uris) {}
            public void setUpdateWhenScreenOn(boolean on) {}
            public void removeAllWatchContentUris() {}
        };
        ReflectionHelpers.setField(ext, "mHost", host);
        ReflectionHelpers.callInstanceMethod(ext, "onUpdateData",
                ReflectionHelpers.ClassParameter.from(int.class, DashClockExtension.UPDATE_REASON_MANUAL));
        return published[0];
    }

    @Test
    public void smsExtensionPublishesUnreadCountsAndHidesAtZero() throws Exception {
        assertFalse(update(DashClockSmsService.class).visible());
        ContactsStub.addContact("Ann", "5551234");
        received("5551234", "one", 1000L);
        received("5551234", "two", 2000L);
        received("5559876", "three", 3000L);
        ExtensionData d = update(DashClockSmsService.class);
        assertTrue(d.visible());
        assertEquals("3", d.status());
        assertEquals("3 unread messages", d.expandedTitle());
        assertTrue(d.expandedBody(), d.expandedBody().contains("Ann"));

        // counted by conversation when so set
        Prefs.getSharedPreferences(app).edit().putString(DashClockSmsService.PREF_COUNT, "1").commit();
        assertEquals("2 unread conversations", update(DashClockSmsService.class).expandedTitle());

        db.markAllRead();
        assertFalse(update(DashClockSmsService.class).visible());
    }

    @Test
    public void callsExtensionPublishesMissedCallsAndHidesWhenSeen() throws Exception {
        ContactsStub.addContact("Ann", "5551234");
        db.addCall("5551234", DbHelper.Calls.MISSED_TYPE, 1000L, 0);
        db.addCall("5551234", DbHelper.Calls.INCOMING_TYPE, 2000L, 30);
        ExtensionData d = update(DashClockCallsService.class);
        assertTrue(d.visible());
        assertEquals("1", d.status());
        assertEquals("1 missed call", d.expandedTitle());
        assertEquals("Ann", d.expandedBody());
        assertNotNull(d.clickIntent());

        DbHelper.setCallsSeen();
        assertFalse(update(DashClockCallsService.class).visible());
    }
}
