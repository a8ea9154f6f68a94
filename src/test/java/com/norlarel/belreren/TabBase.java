package com.norlarel.belreren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.android.providers.contacts.ContactsStub;
import com.norlarel.belreren.util.CacheManager;
import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.Conversation;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.NotifHelper;
import com.norlarel.belreren.util.Prefs;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/** Shared set-up of the tablet screen tests: a tablet with a fresh store and contacts. */
abstract class TabBase {
    Application app;
    DbHelper db;
    ServiceTab service;

    static void setStatic(Class<?> cls, String field, Object value) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void setUpTablet() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the singletons outlive one test's application
        setStatic(Prefs.class, "sInstance", null);
        db = new DbHelper(app);
        setStatic(DbHelper.class, "mInstance", db);
        Robolectric.setupContentProvider(ContactsStub.class, ContactsStub.AUTHORITY);
        Prefs.getPreferences(app).setType(1);
        CacheManager.init(app);
        Contact.invalidateCache();
        Conversation.deleteAll();
        NotifHelper.sMessageList.clear();
        // the main screen binds the tablet's service
        service = Robolectric.buildService(ServiceTab.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceTab.class),
                service.onBind(null));
    }

    /** Stores a message as the link does; returns {msgId, threadId}. */
    long[] sms(String number, String text, long date, int type) {
        return db.insert(number, text, date, type, 0, type == DbHelper.TYPE_RECEIVED);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent nextService(int cmd) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getIntExtra("onStartCmd", -1) == cmd)
                return i;
        }
        return null;
    }

    static Intent nextActivity(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** A context-menu item as a long-press on list row pos (adapter id id) gives it. */
    static RoboMenuItem rowItem(int itemId, final int pos, final long id) {
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, pos, id);
            }
        };
    }

    /** Gives the activity's window the input focus, as the screen does when it shows. */
    static void focus(Activity a) {
        Object attachInfo = ReflectionHelpers.getField(a.getWindow().getDecorView(), "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mHasWindowFocus", true);
        a.onWindowFocusChanged(true);
    }

    static void confirmLatestDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
