package com.norlarel.belreren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Message;

import com.norlarel.belreren.ConHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;

/** Each message one side writes comes out of the other side's Parser as the right handler message. */
@RunWith(RobolectricTestRunner.class)
public class DataParserTest {

    Application app;
    DbHelper db;
    DataStoreTest.Recorder handler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = DataStoreTest.freshStore(app);
        handler = new DataStoreTest.Recorder();
        Parser.sVerCode = 820;
    }

    void receive(String xml) throws Exception {
        // an unknown empty tag ends parse() as the end of a read does
        new Parser(handler).parse(new StringReader(xml + "<end/>"));
    }

    static String sign(String challenge, String pw) throws Exception {
        byte[] sum = MessageDigest.getInstance("MD5").digest((challenge + pw).getBytes());
        return String.format("%032x", new BigInteger(1, sum));
    }

    @Test
    public void versionHandshake() throws Exception {
        ConHelper.setPassword("secret");
        MmsConfig.setMaxImageHeight(480);
        MmsConfig.setMaxImageWidth(640);
        String good = Parser.sendVersion(900, "42", sign("42", "secret"), false);
        String bad = Parser.sendVersion(900, "42", sign("42", "other"), false);
        MmsConfig.setMaxImageHeight(1);
        MmsConfig.setMaxImageWidth(1);

        receive(good + bad);
        assertEquals(11, handler.msgs.get(0).what);
        assertEquals(900, handler.msgs.get(0).arg1);
        assertEquals(1, handler.msgs.get(0).arg2);
        assertEquals(42, handler.msgs.get(1).what);
        assertEquals(11, handler.msgs.get(1).arg1);
        assertEquals(1 - 900, handler.msgs.get(1).arg2);
        assertEquals(-1, handler.msgs.get(2).arg2);
        assertEquals(900, Parser.sVerCode);
        assertEquals(480, MmsConfig.getMaxImageHeight());
        assertEquals(640, MmsConfig.getMaxImageWidth());
    }

    @Test
    public void controlMessages() throws Exception {
        receive(Parser.sendSyncRequest(true, 30) + Parser.sendRead("555 1234") + Parser.sendServiceCmd(44, "513")
                + Parser.sendEndCall() + Parser.sendAnswerCall() + Parser.sendMuteCall()
                + Parser.sendDialCall("5551234") + Parser.sendCallAudio(3)
                + Parser.sendCallInDialing(1, "5550000") + Parser.sendCallState(2, 4));

        int[][] expect = { { 37, 1, 30 }, { 40, 0, 0 }, { 42, 44, 0 }, { 18, 0, 0 }, { 17, 0, 0 }, { 15, 0, 0 },
                { 20, 0, 0 }, { 21, 3, 0 }, { 19, 1, 0 }, { 19, 2, 4 } };
        Object[] objs = { null, "555 1234", "513", null, null, null, "5551234", null, "5550000", null };
        assertEquals(expect.length, handler.msgs.size());
        for (int i = 0; i < expect.length; i++) {
            Message m = handler.msgs.get(i);
            assertEquals("message " + i, expect[i][0], m.what);
            assertEquals("message " + i, expect[i][1], m.arg1);
            assertEquals("message " + i, expect[i][2], m.arg2);
            assertEquals("message " + i, objs[i], m.obj);
        }
    }

    @Test
    public void smsToSendAndItsStatus() throws Exception {
        receive(Parser.sendSmsToSend("5551234", "hi <there> & you", 77, true, null, null));
        Parser.Sms_Send send = (Parser.Sms_Send) handler.find(22).obj;
        assertEquals("5551234", send.number);
        assertEquals("hi <there> & you", send.text);
        assertEquals(77, send.id_tab);
        assertTrue(send.requestDeliveryReport);

        // the phone reports back on the tablet's row
        long thread = db.getThreadId("5551234", true);
        long row = db.addToThread(thread, "5551234", "hi", 1L, DbHelper.TYPE_SENDING, DbHelper.STATUS_SENDING, false);
        receive(Parser.sendStatus(row, DbHelper.STATUS_SENT, 50L));
        assertNull(handler.find(9)); // plain "sent" shows no toast
        receive(Parser.sendStatus(row, DbHelper.STATUS_DELIVERED, 60L));
        Message toast = handler.find(9);
        assertEquals(DbHelper.STATUS_DELIVERED, toast.arg1);
        assertEquals(row, toast.arg2);
        Cursor c = db.getMsg(row);
        assertEquals(DbHelper.TYPE_SENT, c.getInt(c.getColumnIndex("type")));
        assertEquals(60L, c.getLong(c.getColumnIndex("date")));
        c.close();

        receive(Parser.sendStatus(row, DbHelper.STATUS_NOTSENT, 70L));
        c = db.getMsg(row);
        assertEquals(DbHelper.TYPE_FAILED, c.getInt(c.getColumnIndex("type")));
        c.close();
    }

    @Test
    public void mmsInEachFormLandsWithItsAttachment() throws Exception {
        receive(Parser.sendMms("5551234", "me; 5551234; 5557777", "group pic", 10L, 5, "AAEC", "image/png"));
        Parser.Message mms = (Parser.Message) handler.msgs.get(0).obj;
        assertEquals("5551234, 5557777", Conversation.getStrict(app, mms.thread_id).getRecipients().getCommaSepNames());
        assertEquals("me; 5551234; 5557777", db.getMmsRecipients(mms.msg_id));
        assertEquals(mms.ImgFilename, db.getMmsDataFilename(mms.msg_id));
        assertEquals(3, db.getAttachmentData(mms.msg_id).length);

        // a peer older than 597 gets the MMS as an <sms> with a <dat>; text parts are no image
        Parser.sVerCode = 500;
        receive(Parser.sendMms("5551234", "me", "note", 20L, 5, "AAEC", "text/plain"));
        Parser.Message old = (Parser.Message) handler.msgs.get(1).obj;
        assertNull(old.ImgFilename);
        assertFalse(old.thread_id == mms.thread_id);
        assertEquals("text/plain", db.getMsg(old.msg_id).getString(db.getMsg(old.msg_id).getColumnIndex("ct")));
        assertEquals(3, db.getAttachmentData(old.msg_id).length);

        receive(Parser.sendMmsImage("5551234", "photo", 30L, 5, "AAEC"));
        Parser.Message img = (Parser.Message) handler.msgs.get(2).obj;
        assertEquals(old.thread_id, img.thread_id);
        assertEquals(img.ImgFilename, db.getMmsDataFilename(img.msg_id));
    }
}
