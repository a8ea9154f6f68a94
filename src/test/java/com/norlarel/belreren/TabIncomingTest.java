package com.norlarel.belreren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStub;
import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.NotifHelper;
import com.norlarel.belreren.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;

/** A new message: the notification and the popup with its queue and buttons. */
@RunWith(RobolectricTestRunner.class)
public class TabIncomingTest extends TabBase {

    static String text(Popup p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    @Test
    public void newMessageRaisesNotificationAndPopupQueue() {
        ContactsStub.addContact("Alice", "5551234");
        long[] m1 = sms("5551234", "first", 1000, DbHelper.TYPE_RECEIVED);
        long[] m2 = sms("5559999", "second", 2000, DbHelper.TYPE_RECEIVED);
        NotifHelper.newMessage(app, "5551234", "first", 1000, m1[1], m1[0], null, true);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1); // NotifHelper's SMS notification
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SMSActivityTab.class.getName(), tap.getComponent().getClassName());
        assertEquals(m1[1], tap.getLongExtra("com.belreren.intent.extra.THREAD", -1));

        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(Popup.class.getName(), first.getComponent().getClassName());
        ActivityController<Popup> c = Robolectric.buildActivity(Popup.class, first).setup();
        Popup p = c.get();
        assertEquals("Alice", text(p, R.id.popup_name));
        assertEquals("first", text(p, R.id.popup_message));

        NotifHelper.newMessage(app, "5559999", "second", 2000, m2[1], m2[0], null, true);
        c.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("1/2", text(p, R.id.popup_index));
        assertEquals(View.VISIBLE, p.findViewById(R.id.popup_rl_scroll).getVisibility());
        p.findViewById(R.id.popup_btn_next).performClick();
        assertEquals("second", text(p, R.id.popup_message));

        // quick reply sends, marks read and moves on to the rest of the queue
        ((EditText) p.findViewById(R.id.popup_edittxt)).setText("ok");
        p.findViewById(R.id.popup_btn_send).performClick();
        Intent send = nextService(8);
        assertArrayEquals(new String[] { "5559999" }, send.getStringArrayExtra("number"));
        assertEquals(0, db.getThread(m2[1]).getInt(6));
        assertEquals("first", text(p, R.id.popup_message));

        p.findViewById(R.id.popup_btn_call).performClick();
        Intent call = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        assertTrue(p.isFinishing());
    }

    @Test
    public void popupOpenButtonShowsTheThread() {
        long[] m = sms("5551234", "hey", 1000, DbHelper.TYPE_RECEIVED);
        NotifHelper.newMessage(app, "5551234", "hey", 1000, m[1], m[0], null, true);
        Popup p = Robolectric.buildActivity(Popup.class, shadowOf(app).getNextStartedActivity()).setup().get();
        p.findViewById(R.id.popup_btn_open).performClick();
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(SMSActivityTab.class.getName(), open.getComponent().getClassName());
        assertEquals(m[1], open.getLongExtra("com.belreren.intent.extra.THREAD", -1));
        assertTrue(p.isFinishing());
    }

    /** Whether the device's lock screen is in force (one state for every keyguard lock). */
    static boolean keyguardEnabled(KeyguardManager km) {
        return ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(km.newKeyguardLock("test"))).isEnabled();
    }

    @Test
    public void keyboardSendOnALockedDeviceThenTheLockComesBack() {
        Prefs.getSharedPreferences(app).edit().putBoolean(app.getString(R.string.PREFS_ENTERSEND), true)
                .putBoolean(app.getString(R.string.PREFS_POPUPUNLOCK), true).commit();
        Prefs.updatePrefs(app);
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setinRestrictedInputMode(true);
        long[] m = sms("5551234", "hey", 1000, DbHelper.TYPE_RECEIVED);
        NotifHelper.newMessage(app, "5551234", "hey", 1000, m[1], m[0], null, true);
        ActivityController<Popup> c = Robolectric.buildActivity(Popup.class, shadowOf(app).getNextStartedActivity()).setup();
        assertFalse(keyguardEnabled(km));

        // the on-screen keyboard's Send action comes with no key event
        EditText edit = c.get().findViewById(R.id.popup_edittxt);
        edit.setText("on my way");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("on my way", nextService(8).getStringExtra("message"));
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertTrue(keyguardEnabled(km));
    }
}
