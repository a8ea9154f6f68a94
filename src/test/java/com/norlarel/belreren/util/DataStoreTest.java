package com.norlarel.belreren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.providers.contacts.ContactsStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The tablet's message store as the link fills it (Parser) and the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /** Records what Parser hands to the service instead of running it. */
    static class Recorder extends Handler {
        final List<Message> msgs = new ArrayList<>();

        Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            msgs.add(Message.obtain(msg));
            return true;
        }

        Message find(int what) {
            for (Message m : msgs) {
                if (m.what == what) return m;
            }
            return null;
        }
    }

    Application app;
    DbHelper db;
    Recorder handler;

    /** A fresh store for each test: DbHelper and the caches are static and outlive one test. */
    static DbHelper freshStore(Application app) throws Exception {
        Field f = DbHelper.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        DbHelper.init(app);
        Robolectric.setupContentProvider(ContactsStub.class, ContactsStub.AUTHORITY);
        Contact.init(app);
        Contact.invalidateCache();
        Conversation.deleteAll();
        return DbHelper.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = freshStore(app);
        handler = new Recorder();
    }

    void receive(String xml) throws Exception {
        // an unknown empty tag ends parse() as the end of a read does
        new Parser(handler).parse(new StringReader(xml + "<end/>"));
    }

    static String one(Cursor c) {
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void receivedSmsLandsInItsThreadWithCounters() throws Exception {
        receive(Parser.sendSms("5551234", "hello", 1000L, 2) + Parser.sendSms("5551234", "again", 2000L, 2)
                + Parser.sendSms("5551234", "my reply", 3000L, 1) + Parser.sendSms("5559999", "other", 4000L, 2));

        Parser.Message first = (Parser.Message) handler.msgs.get(0).obj;
        assertEquals(23, handler.msgs.get(0).what);
        Cursor t = db.getThread(first.thread_id);
        assertEquals("5551234", t.getString(1));
        assertEquals("my reply", t.getString(2));
        assertEquals(3000L, t.getLong(4));
        assertEquals(3, t.getInt(5)); // count
        assertEquals(2, t.getInt(6)); // unread: the sent one is not new
        t.close();
        assertEquals(2, DbHelper.queryThreads(null, null).getCount());

        Cursor m = db.fetchConvoById(first.thread_id, false);
        assertEquals(3, m.getCount());
        assertEquals("hello", m.getString(1));
        assertEquals(DbHelper.TYPE_RECEIVED, m.getInt(3));
        assertEquals(2, m.getInt(4));
        m.close();
    }

    @Test
    public void syncBatchFillsThreadsAndMessages() throws Exception {
        String stream = Parser.sendSyncStart(3, 0)
                + Parser.sendSyncThreadStart(1, 0, "111; 222") + Parser.sendSmsSync("111", "group hi", 10L, 2)
                + Parser.sendSyncThreadEnd()
                + Parser.sendSyncThreadStart(2, 1, "333") + Parser.sendSmsSync("333", "a", 20L, 2)
                + Parser.sendSmsSync("333", "b", 30L, 1) + Parser.sendSyncThreadEnd()
                + Parser.sendSyncEnd();
        receive(stream);

        assertEquals(30, handler.msgs.get(0).what);
        assertEquals(3, handler.msgs.get(0).arg2);
        assertEquals(31, handler.msgs.get(handler.msgs.size() - 1).what);
        Cursor t = DbHelper.queryThreads(new String[] { "number", "lastText", "count", "new", "date" }, null);
        assertEquals(2, t.getCount());
        t.moveToFirst();
        assertEquals("333", t.getString(0));
        assertEquals("b", t.getString(1));
        assertEquals(2, t.getInt(2));
        assertEquals(0, t.getInt(3));
        assertEquals(30L, t.getLong(4));
        t.moveToNext();
        assertEquals("111; 222", t.getString(0));
        t.close();
        assertEquals(3, DbHelper.getAllMessages(null).getCount());

        // a later message from the group's sender alone goes to a thread of its own
        assertTrue(db.getThreadId("111", true) != db.getThreadId("111; 222", true));
    }

    @Test
    public void draftSavesAndComesBack() {
        Conversation conv = Conversation.get(app, ContactList.getByNumbers("5551234", true, false), true);
        assertFalse(conv.hasDraft());
        conv.setDraft("half written", 5000L);

        Conversation again = Conversation.getStrict(app, conv.getThreadId());
        assertTrue(again.hasDraft());
        assertEquals(5000L, again.getDate());
        assertEquals("half written", again.removeDraft());
        assertFalse(Conversation.getStrict(app, conv.getThreadId()).hasDraft());
        assertNull(Conversation.getStrict(app, conv.getThreadId() + 1));
    }

    @Test
    public void markReadDeleteThreadAndDeleteAll() throws Exception {
        receive(Parser.sendMms("5551234", "me; 5551234", "pic", 1000L, 5, "AAEC", "image/png")
                + Parser.sendSms("5559999", "other", 2000L, 2));
        Parser.Message mms = (Parser.Message) handler.msgs.get(0).obj;
        String file = db.getMmsDataFilename(mms.msg_id);
        assertTrue(app.getFileStreamPath(file).exists());

        Conversation conv = Conversation.getStrict(app, mms.thread_id);
        assertTrue(conv.hasUnreadMessages());
        assertTrue(conv.markAsRead());
        assertFalse(conv.markAsRead());
        assertEquals(0, Conversation.getStrict(app, mms.thread_id).getNewMessageCount());

        db.deleteThread(mms.thread_id);
        assertNull(Conversation.getStrict(app, mms.thread_id));
        assertFalse(app.getFileStreamPath(file).exists());
        assertEquals(1, DbHelper.getAllMessages(null).getCount());

        db.deleteAllSMS();
        assertEquals(0, DbHelper.getAllMessages(null).getCount());
        assertEquals(0, DbHelper.queryThreads(null, null).getCount());
        // a new message after "delete all" makes a new thread again
        receive(Parser.sendSms("5559999", "back", 3000L, 2));
        assertEquals(1, Conversation.getStrict(app, ((Parser.Message) handler.msgs.get(2).obj).thread_id)
                .getNewMessageCount());
    }

    @Test
    public void callsTable() {
        ContactsStub.addContact("Ann Lee", "+1 555 123 4567");
        db.addCall("5551234567", DbHelper.Calls.MISSED_TYPE, 100L, 0);
        db.addCall("5550000", DbHelper.Calls.OUTGOING_TYPE, 200L, 61);

        assertEquals(1, DbHelper.queryCalls(null, "new != 0").getCount());
        Cursor c = db.getCalls();
        assertEquals(2, c.getCount());
        assertEquals("5550000", c.getString(1)); // newest first
        c.close();
        c = db.getCallsForContact("5551234567");
        assertEquals(1, c.getCount());
        assertEquals(DbHelper.Calls.MISSED_TYPE, c.getInt(3));
        c.close();

        DbHelper.setCallsSeen();
        assertEquals(0, DbHelper.queryCalls(null, "new != 0").getCount());
        assertEquals(2, db.clearCallLog());
        assertEquals(0, db.getCalls().getCount());
    }
}
