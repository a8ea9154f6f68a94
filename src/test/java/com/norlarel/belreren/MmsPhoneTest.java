package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Base64;

import com.android.providers.contacts.ContactsStub;
import com.android.providers.telephony.SmsMmsProvider;
import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Parser;
import com.norlarel.belreren.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/** The phone's SMS/MMS jobs, run by ServicePhone linked with a tablet peer over loopback. */
@RunWith(RobolectricTestRunner.class)
public class MmsPhoneTest extends LinkBase {
    private ContentResolver cr;
    private ShadowSmsManager smsManager;

    @Before
    public void setUpStores() {
        Robolectric.setupContentProvider(SmsMmsProvider.class, SmsMmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsStub.class, ContactsStub.AUTHORITY);
        ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
        DbHelper.init(app);
        Contact.init(app);
        Contact.invalidateCache();
        cr = app.getContentResolver();
        smsManager = shadowOf(SmsManager.getDefault());
    }

    /** A phone linked with a tablet peer that speaks the current protocol. */
    private Peer link() throws Exception {
        int port = freePort();
        setPrefs(2, 2, port);
        final ServicePhone phone = startService(ServicePhone.class, BluetoothService.CMD_CONNECT_WIDGET);
        long end = System.currentTimeMillis() + 10000;
        Peer tab = null;
        while (tab == null) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                tab = new Peer(s.getInputStream(), s.getOutputStream(), s);
            } catch (java.io.IOException e) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
        tab.await(ConHelper.MESSAGE_VER);
        String c = ConHelper.generateChallenge();
        tab.send(Parser.sendVersion(900, c, ConHelper.getSignature(c, defPw()), true));
        waitFor(() -> phone.isReady() && Parser.sVerCode == 900);
        return tab;
    }

    private Uri sms(String box, String address, String body, long date) {
        ContentValues cv = new ContentValues();
        cv.put("address", address);
        cv.put("body", body);
        cv.put("date", date);
        return cr.insert(Uri.parse("content://sms/" + box), cv);
    }

    private static String one(Cursor c) {
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static String text(Cursor c) {
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("text")) : null;
        } finally {
            c.close();
        }
    }

    /** A message the tablet is sending, as its compose screen writes it. */
    private static long tabletRow(String number, String text) {
        DbHelper db = DbHelper.getInstance();
        return db.addToThread(db.getThreadId(number, true), number, text, 1000, 6, 1, false);
    }

    private static int status(long id) {
        Cursor c = DbHelper.getAllMessages("_id=" + id);
        try {
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow("status"));
        } finally {
            c.close();
        }
    }

    /** The tablet's next message `what` (and arg1, if not -1), running the main looper meanwhile. */
    private Message awaitIdling(Peer tab, int what, int arg1) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Message m = tab.received.poll(20, TimeUnit.MILLISECONDS);
            if (m != null && m.what == what && (arg1 == -1 || m.arg1 == arg1))
                return m;
            assertTrue("no message " + what, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void syncByThreadSendsTheStoreThreads() throws Exception {
        sms("inbox", "5551", "hi there", 1000);
        sms("sent", "5551", "hello back", 2000);
        sms("inbox", "5552", "other", 3000);
        sms("draft", "5553", "not sent yet", 4000);
        Peer tab = link();

        tab.send(Parser.sendSyncRequest(true, 0));
        tab.await(ConHelper.MESSAGE_SYNC_END);
        assertEquals("2", one(DbHelper.queryThreads(new String[]{"count"}, "number='5551'")));
        assertEquals("hello back", text(DbHelper.getAllMessages("number='5551' AND type=1")));
        assertEquals("hi there", text(DbHelper.getAllMessages("number='5551' AND type=2")));
        assertEquals("1", one(DbHelper.queryThreads(new String[]{"count"}, "number='5552'")));
        assertNull(one(DbHelper.queryThreads(new String[]{"count"}, "number='5553'")));
        assertEquals(3, Prefs.getPreferences(app).getLastSync());
    }

    @Test
    public void smsFromTabletIsSentSavedAndReported() throws Exception {
        Peer tab = link();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++)
            text.append("word").append(i).append(' ');
        long idTab = tabletRow("5557", text.toString());
        tab.send(Parser.sendSmsToSend("5557", text.toString(), idTab, true, null, null));
        waitFor(() -> smsManager.getLastSentMultipartTextMessageParams() != null);

        ShadowSmsManager.TextMultipartParams p = smsManager.getLastSentMultipartTextMessageParams();
        assertEquals("5557", p.getDestinationAddress());
        assertEquals(text.toString(), String.join("", p.getParts()));
        int n = p.getParts().size();
        assertTrue(n > 1);
        assertNull(p.getDeliveryIntents().get(0));
        assertNotNull(p.getDeliveryIntents().get(n - 1));
        // the sent SMS is saved in the phone's store
        waitFor(() -> text.toString().equals(one(cr.query(Uri.parse("content://sms/sent"),
                new String[]{"body"}, "address='5557'", null, null))));

        // the platform reports it sent: the tablet's row gets status 2 (sent)
        p.getSentIntents().get(n - 1).send(app, Activity.RESULT_OK, null);
        waitFor(() -> status(idTab) == 2);

        // a new SMS in the store reaches the tablet; the saved sent one was not echoed before it
        sms("inbox", "5554", "fresh", System.currentTimeMillis());
        Parser.Message got = (Parser.Message) tab.await(ConHelper.MESSAGE_SMS_RECEIVE).obj;
        assertEquals("5554", got.number);
        assertEquals("fresh", got.text);
        assertEquals(2, got.type);
    }

    @Test
    public void receivedMmsReachesTheTablet() throws Exception {
        Peer tab = link();
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        ContentValues cv = new ContentValues();
        cv.put("sub", "Hi");
        Uri msg = cr.insert(Uri.parse("content://mms/inbox"), cv);
        String id = msg.getLastPathSegment();
        for (Object[] a : new Object[][]{{"5555", 137}, {"5556", 151}}) {
            cv = new ContentValues();
            cv.put("address", (String) a[0]);
            cv.put("type", (Integer) a[1]);
            cr.insert(Uri.parse("content://mms/" + id + "/addr"), cv);
        }
        cv = new ContentValues();
        cv.put("ct", "text/plain");
        cv.put("text", "see you");
        cr.insert(Uri.parse("content://mms/" + id + "/part"), cv);
        cv = new ContentValues();
        cv.put("ct", "image/png");
        Uri part = cr.insert(Uri.parse("content://mms/" + id + "/part"), cv);
        try (java.io.OutputStream os = cr.openOutputStream(part)) {
            os.write(image);
        }
        // downloaded: the message gets its content type
        cv = new ContentValues();
        cv.put("ct_t", "application/vnd.wap.multipart.related");
        cr.update(msg, cv, null, null);

        Parser.Message got = (Parser.Message) tab.await(ConHelper.MESSAGE_SMS_RECEIVE).obj;
        assertEquals("5555", got.number);
        assertEquals("<Subject: Hi> see you", got.text);
        assertEquals(5, got.type);
        assertEquals("5556", DbHelper.getInstance().getMmsRecipients(got.msg_id));
        assertEquals(new String(image, "ISO-8859-1"), new String(
                DbHelper.getInstance().getAttachmentData(got.msg_id), "ISO-8859-1"));
    }

    @Test
    public void mmsFromTabletGoesOutWithTheMmscAndReportsBack() throws Exception {
        Prefs.getSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.PREFS_MMS_MANUAL), true)
                .putString(app.getString(R.string.PREFS_MMSC), "http://mmsc.example/mms").commit();
        Peer tab = link();
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 9, 8, 7};
        long idTab = tabletRow("5558; 5559", "look");
        tab.send(Parser.sendSmsToSend("5558; 5559", "look", idTab, false,
                Base64.encodeToString(image, Base64.DEFAULT), "image/jpeg"));
        waitFor(() -> smsManager.getLastSentMultimediaMessageParams() != null);

        ShadowSmsManager.SendMultimediaMessageParams p = smsManager.getLastSentMultimediaMessageParams();
        assertEquals("http://mmsc.example/mms", p.getLocationUrl());
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        try (InputStream in = cr.openInputStream(p.getContentUri())) {
            byte[] b = new byte[1024];
            for (int len; (len = in.read(b)) > 0; )
                pdu.write(b, 0, len);
        }
        String bytes = new String(pdu.toByteArray(), "ISO-8859-1");
        // m-send-req to both numbers, the text as subject, the image as a part
        assertTrue(bytes.startsWith("\u008C\u0080"));
        assertTrue(bytes.contains("5558/TYPE=PLMN") && bytes.contains("5559/TYPE=PLMN"));
        assertTrue(bytes.contains("look") && bytes.contains("image/jpeg"));
        assertTrue(bytes.endsWith(new String(image, "ISO-8859-1")));
        // the draft was stored with its recipients
        String draft = one(cr.query(Uri.parse("content://mms/drafts"), new String[]{"_id"},
                null, null, null));
        assertEquals("2", one(cr.query(Uri.parse("content://mms/" + draft + "/addr"),
                new String[]{"count(*)"}, "type=151", null, null)));

        p.getSentIntent().send(app, Activity.RESULT_OK, null);
        waitFor(() -> status(idTab) == 2);
        assertEquals("look", one(cr.query(Uri.parse("content://mms/sent"),
                new String[]{"sub"}, null, null, null)));

        // the platform refuses the APN: the tablet is told (command 43)
        smsManager.clearLastSentMultimediaMessageParams();
        tab.send(Parser.sendSmsToSend("5558", "again", 89, false,
                Base64.encodeToString(image, Base64.DEFAULT), "image/jpeg"));
        waitFor(() -> smsManager.getLastSentMultimediaMessageParams() != null);
        smsManager.getLastSentMultimediaMessageParams().getSentIntent()
                .send(app, SmsManager.MMS_ERROR_INVALID_APN, null);
        awaitIdling(tab, ConHelper.MESSAGE_SERVICE_CMD, ConHelper.MESSAGE_MMS_APN_ERROR);

        // a store that takes no draft: the log row goes too, and the link goes on
        Robolectric.setupContentProvider(RefusingMmsStore.class, "mms");
        tab.send(Parser.sendSmsToSend("5558", "refused", 90, false,
                Base64.encodeToString(image, Base64.DEFAULT), "image/jpeg"));
        tab.send(Parser.sendSmsToSend("5558", "after", 91, false, null, null));
        waitFor(() -> smsManager.getLastSentTextMessageParams() != null
                && "after".equals(smsManager.getLastSentTextMessageParams().getText()));
        Cursor refused = DbHelper.getAllMessages("text='refused'");
        assertEquals(0, refused.getCount());
        refused.close();
    }

    /** The phone's MMS store when it takes no writes from this app. */
    public static class RefusingMmsStore extends SmsMmsProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }
}
