package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStub;
import com.norlarel.belreren.util.CacheManager;
import com.norlarel.belreren.util.CallManager;
import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Parser;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/** The tablet's call screen, driven by a phone peer over a WiFi link. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest extends LinkBase {
    private static final String JACK = "5550111";
    private ServerSocket srv;
    private ServiceTab tab;
    private Peer phone;
    private NotificationManager nm;

    @Before
    public void linkTablet() throws Exception {
        ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CallManager.class, "mInstance", null);
        DbHelper.init(app);
        Robolectric.setupContentProvider(ContactsStub.class, ContactsStub.AUTHORITY);
        ContactsStub.addContact("Jack", JACK);
        int port = freePort();
        setPrefs(1, 2, port);
        CacheManager.init(app);
        Contact.invalidateCache();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Prefs.getSharedPreferences(app).edit().putBoolean(app.getString(R.string.PREFS_CALL_BETA), true).commit();
        app.getSharedPreferences("wifi_config", Context.MODE_PRIVATE).edit().putString("3", "127.0.0.1").commit();
        srv = new ServerSocket(port);
        srv.setSoTimeout(10000);
        tab = startService(ServiceTab.class, BluetoothService.CMD_CONNECT_WIDGET);
        Socket s = srv.accept();
        phone = new Peer(s.getInputStream(), s.getOutputStream(), s);
        waitFor(() -> ConStatus.getState() == 3);
        phone.send(version(defPw(), false));
        phone.await(ConHelper.MESSAGE_VER);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceTab.class),
                tab.onBind(null));
    }

    @After
    public void closeServer() throws Exception {
        srv.close();
    }

    private void phoneSays(String xml, final int state) throws Exception {
        phone.send(xml);
        waitFor(() -> CallManager.getInstance(app).state == state);
    }

    /** The call screen the tablet opened last, or the given controller fed its new intent. */
    private ActivityController<CallActivity> screen(ActivityController<CallActivity> c) throws Exception {
        // the service's own thread opens the screen just after it changed the state
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        Intent i = next[0];
        assertEquals(CallActivity.class.getName(), i.getComponent().getClassName());
        if (c == null)
            c = Robolectric.buildActivity(CallActivity.class, i).setup();
        else
            c.newIntent(i);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static DialActivity dialer() {
        DialActivity d = Robolectric.buildActivity(DialActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return d;
    }

    private static String text(CallActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Cursor calls() {
        return DbHelper.getInstance().getCalls();
    }

    @Test
    public void incomingAnsweredActiveThenEnded() throws Exception {
        phoneSays(Parser.sendCallState(1, JACK, 0), CallManager.STATE_RINGING);
        ActivityController<CallActivity> c = screen(null);
        assertNotNull(shadowOf(nm).getNotification(3));
        CallActivity a = c.get();
        assertEquals("Incoming call", text(a, R.id.callStateLabel));
        assertEquals("Jack", text(a, R.id.name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.answerButton).getVisibility());

        a.findViewById(R.id.silenceButton).performClick();
        phone.await(ConHelper.MESSAGE_CALL_MUTE);
        a.findViewById(R.id.answerButton).performClick();
        phone.await(ConHelper.MESSAGE_CALL_ANSWER);
        assertNull(shadowOf(nm).getNotification(3));

        // answered on the phone with the speaker on
        phoneSays(Parser.sendCallState(2, 2), CallManager.STATE_ACTIVE);
        screen(c);
        assertEquals(View.VISIBLE, a.findViewById(R.id.inCallButtons).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.answerButton).getVisibility());
        assertTrue(((CompoundButton) a.findViewById(R.id.speakerButton)).isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(a, R.id.elapsedTime).matches("00:0\\d"));

        // audio toggles reach the phone; routes exclude each other
        a.findViewById(R.id.btButton).performClick();
        assertEquals(3, phone.await(ConHelper.MESSAGE_CALL_AUDIO).arg1);
        assertTrue(((CompoundButton) a.findViewById(R.id.btButton)).isChecked());
        assertTrue(!((CompoundButton) a.findViewById(R.id.speakerButton)).isChecked());
        a.findViewById(R.id.handsetButton).performClick();
        assertEquals(9, phone.await(ConHelper.MESSAGE_CALL_AUDIO).arg1);
        assertTrue(!((CompoundButton) a.findViewById(R.id.btButton)).isChecked());
        a.findViewById(R.id.speakerButton).performClick();
        assertEquals(5, phone.await(ConHelper.MESSAGE_CALL_AUDIO).arg1);
        a.findViewById(R.id.muteButton).performClick();
        assertEquals(17, phone.await(ConHelper.MESSAGE_CALL_AUDIO).arg1);

        // hidden screen: the ongoing notification counts the call
        c.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(shadowOf(nm).getNotification(5));
        c.resume();
        assertNull(shadowOf(nm).getNotification(5));

        a.findViewById(R.id.endButton).performClick();
        phone.await(ConHelper.MESSAGE_CALL_END);
        phoneSays(Parser.sendCallState(4, 0), CallManager.STATE_ENDED);
        screen(c);
        assertEquals("Call ended", text(a, R.id.callStateLabel));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
        assertEquals(CallManager.STATE_NONE, CallManager.getInstance(app).state);
        Cursor log = calls();
        assertEquals(1, log.getCount());
        assertEquals(1, log.getInt(log.getColumnIndex("type")));
        log.close();
    }

    @Test
    public void missedCallShowsAndNotifies() throws Exception {
        // a locked device with the unlock preference on
        Prefs.getSharedPreferences(app).edit().putBoolean(app.getString(R.string.PREFS_POPUPUNLOCK), true).commit();
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setinRestrictedInputMode(true);
        phoneSays(Parser.sendCallState(1, JACK, 0), CallManager.STATE_RINGING);
        ActivityController<CallActivity> c = screen(null);
        assertFalse(TabIncomingTest.keyguardEnabled(km));
        Thread.sleep(50); // it rings a while
        phoneSays(Parser.sendCallState(3, 0), CallManager.STATE_MISSED);
        screen(c);
        assertEquals("Missed call", text(c.get(), R.id.callStateLabel));
        Intent open = shadowOf(shadowOf(nm).getNotification(4).contentIntent).getSavedIntent();
        assertEquals("callLog", open.getAction());
        assertEquals(DialActivity.class.getName(), open.getComponent().getClassName());
        Cursor log = calls();
        assertEquals(3, log.getInt(log.getColumnIndex("type")));
        log.close();
        log = DbHelper.getInstance().getCallsForContact(JACK);
        assertEquals(0, log.getLong(log.getColumnIndex("duration")));
        log.close();
        // the screen closes and gives the device its lock back
        c.pause().stop().destroy();
        assertTrue(TabIncomingTest.keyguardEnabled(km));
    }

    @Test
    public void dialedNumberGoesPendingThenActive() throws Exception {
        Prefs.getSharedPreferences(app).edit().putBoolean(app.getString(R.string.PREFS_CALL_BETA), true).commit();
        DialActivity d = dialer();
        for (int key : new int[] {R.id.five, R.id.five, R.id.five, R.id.zero, R.id.one, R.id.one, R.id.one})
            d.findViewById(key).performClick();
        d.findViewById(R.id.dialButton).performClick();
        assertTrue(d.isFinishing());
        Intent cmd = shadowOf(app).getNextStartedService();
        assertEquals(14, cmd.getIntExtra("onStartCmd", -1));
        tab.onStartCommand(cmd, 0, 5);
        assertEquals(JACK, phone.await(ConHelper.MESSAGE_CALL_DIAL).obj);

        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class,
                shadowOf(d).getNextStartedActivity()).setup();
        assertEquals("Waiting for response from phone...", text(c.get(), R.id.callStateLabel));
        phoneSays(Parser.sendCallInDialing(5, JACK), CallManager.STATE_DIALING);
        screen(c);
        assertEquals("Jack", text(c.get(), R.id.name));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.inCallButtons).getVisibility());
        phoneSays(Parser.sendCallState(4, 0), CallManager.STATE_ENDED);
        // the state changes before the service's thread writes the call log
        waitFor(() -> { Cursor l = calls(); try { return l.getCount() > 0; } finally { l.close(); } });
        Cursor log = calls();
        assertEquals(2, log.getInt(log.getColumnIndex("type")));
        log.close();
    }
}
