/*
 * Keeps the app's message threads, messages, call log and contacts table in one local SQLite
 * database, and reads from or writes to the platform SMS/MMS providers. One shared instance is
 * built by init and returned by getInstance, and the static query helpers go through it, so init
 * must run before any of them. New messages go through insertMsgToThread, which writes the message
 * row and then updates the owning thread's date, last text, count and unread counter; deletions
 * recompute or drop the thread through updateThread. Attachments live as private app files whose
 * names are stored in each message row. Most writes end with notify, which fires notifyChange on a
 * content URI and refreshes the inbox widget.
 */
package com.norlarel.belreren.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norlarel.belreren.data.ContentType;
import com.norlarel.belreren.data.Telephony;
import com.norlarel.belreren.data.pdu.EncodedStringValue;
import com.norlarel.belreren.data.pdu.MmsException;
import com.norlarel.belreren.data.pdu.PduBody;
import com.norlarel.belreren.data.pdu.PduPart;
import com.norlarel.belreren.data.pdu.PduPersister;
import com.norlarel.belreren.data.pdu.SendReq;
import com.norlarel.belreren.event.TransactionBundle;
import com.norlarel.belreren.widget.InboxWidgetProvider;
import com.belreren.dynavox.phone.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * Wraps one writable SQLiteDatabase opened in the constructor, plus static table and column
 * definitions in the nested classes below.
 */
public class DbHelper {

    /**
     * Log tag used when a canonical-address lookup returns no cursor.
     */
    private static String TAG = "TabletTalk";

    /**
     * Order clause that the thread and call queries share, so the newest rows come first.
     */
    private static final String DATE_DESC = "date DESC";

    /**
     * Holds the shared instance once init has run; until then getInstance returns null and every
     * static helper that dereferences it throws a NullPointerException.
     */
    private static DbHelper mInstance;
    private DatabaseHelper mOpenHelper;
    /**
     * The single handle that every query, update and transaction in this class uses; it is
     * assigned only in the constructor.
     */
    private SQLiteDatabase db;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version and this
     * one, and each gated step there runs once.
     */
    private static final int DATABASE_VERSION = 10;
    private static final String DATABASE_NAME = "BelreRen.db";

    /**
     * Read buffer size for getAttachmentData: 16384 bytes per read call.
     */
    private static final int RAW_DATA_BLOCK_SIZE = 16384;

    public static final String CONTENT_URI_STRING = "content://tablettalk/";

    /**
     * Stored in a message's data column in place of a filename when the attachment file could not
     * be written.
     */
    public static final String ATTACHMENT_ERROR = "err";

    /**
     * App-local values for the messages.type column. These are not the platform's message-type
     * codes; SMS_TYPE_MAP converts platform codes to them.
     */
    public static final int TYPE_SENT = 1;
    public static final int TYPE_RECEIVED = 2;
    public static final int TYPE_DRAFT = 3;
    public static final int TYPE_FAILED = 4;
    public static final int TYPE_MMS_RECEIVED = 5;
    public static final int TYPE_SENDING = 6;

    /**
     * Keys are platform SMS codes. Pending, failed and complete map to themselves, while the
     * literal 1 and the platform draft and sent type codes map to -1. Each put with an existing
     * key would replace the earlier value, so the keys must stay distinct.
     */
    public static final HashMap<Integer,Integer> SMS_STATUS_MAP = new HashMap<Integer,Integer>(4);

    static {
        SMS_STATUS_MAP.put(android.provider.Telephony.TextBasedSmsColumns.STATUS_PENDING,
                android.provider.Telephony.TextBasedSmsColumns.STATUS_PENDING);
        SMS_STATUS_MAP.put(android.provider.Telephony.TextBasedSmsColumns.STATUS_FAILED,
                android.provider.Telephony.TextBasedSmsColumns.STATUS_FAILED);
        SMS_STATUS_MAP.put(1,
                -1);
        SMS_STATUS_MAP.put(android.provider.Telephony.TextBasedSmsColumns.STATUS_COMPLETE,
                android.provider.Telephony.TextBasedSmsColumns.STATUS_COMPLETE);
        SMS_STATUS_MAP.put(android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT,
                -1);
        SMS_STATUS_MAP.put(android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT,
                -1);
    }

    /**
     * Translates platform message types to local ones: sent to TYPE_SENT (1), inbox to
     * TYPE_RECEIVED (2), draft to TYPE_DRAFT (3), outbox to TYPE_SENDING (6). Any other platform
     * type has no entry, so get returns null.
     */
    public static final HashMap<Integer,Integer> SMS_TYPE_MAP = new HashMap<Integer,Integer>(4);

    static {
        SMS_TYPE_MAP.put(android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT,
                TYPE_SENT);
        SMS_TYPE_MAP.put(android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX,
                TYPE_RECEIVED);
        SMS_TYPE_MAP.put(android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT,
                TYPE_DRAFT);
        SMS_TYPE_MAP.put(android.provider.Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX,
                TYPE_SENDING);
    }

    /**
     * STATUS_DELIVERED reuses the platform complete code, 0. STATUS_PENDING (32) and
     * STATUS_NOTDELIVERED (64) equal the platform pending and failed codes. updateStatus treats
     * all four of delivered, sent, pending and not-delivered as a sent message.
     */
    public static final int STATUS_DELIVERED = android.provider.Telephony.TextBasedSmsColumns.STATUS_COMPLETE;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_NOTSENT = 3;

    public static final int STATUS_PENDING = 32;
    public static final int STATUS_NOTDELIVERED = 64;
    public static final int STATUS_SENDING = 1;

    /**
     * Thread columns that getThreads and getThread return; callers read them from the cursor in
     * this order.
     */
    private static final String[] PROJECTION_THREADS = new String[] {
        Threads.ID, Threads.NUMBER, Threads.LASTTEXT, Threads.DRAFT, Threads.DATE, Threads.COUNT, Threads.NEW,
    };

    /**
     * Columns for the sync log view that getSyncLog returns.
     */
    private static final String[] PROJECTION_LOG = new String[] {
        SmsMms.ID, SmsMms.NUMBER, SmsMms.TEXT, SmsMms.DATE, SmsMms.TYPE,
    };

    /**
     * Conversation columns; they include the content type and the data filename so attachments can
     * be found from a conversation cursor.
     */
    private static final String[] PROJECTION_CONVO = new String[] {
        SmsMms.ID, SmsMms.TEXT, SmsMms.DATE, SmsMms.TYPE, SmsMms.STATUS, SmsMms.NUMBER, SmsMms.CONTENT_TYPE, SmsMms.DATA,
    };

    /**
     * Column names of the platform SMS provider, used by getCpThreadSms. They are not columns of
     * the local messages table.
     */
    private static final String[] SMS_SYNC_PROJECTION_BY_THREAD = new String[] {
        "address", "body", "date", "type",
    };

    /**
     * Parameterised id filter; the id is passed as a bound string argument rather than joined into
     * the SQL.
     */
    private static final String WHERE_ID = SmsMms.ID + "=?";

    private static final String[] PROJECTION_THREAD_ID = new String[] { SmsMms.THREAD };

    /**
     * Index 0 holds the message's thread id and index 1 holds its attachment filename. deleteSMS
     * and deleteThread read both before removing rows.
     */
    private static final String[] PROJECTION_THREAD_DATA = new String[] { SmsMms.THREAD, SmsMms.DATA };

    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);


    private Context mContext;

    /**
     * Milliseconds added to the date of each received message in insertSyncedMsgToThread.
     * beginTransaction sets it from preferences, and 0 means no shift.
     */
    private long mTimestampFix = 0;


    /**
     * getWritableDatabase opens or creates the file right away, so constructing this runs onCreate
     * or onUpgrade when needed and does disk I/O on the calling thread.
     */
    public DbHelper(Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);
        db = mOpenHelper.getWritableDatabase();
    }

    /**
     * Only the first call creates the instance; later calls, even with a different Context, keep
     * the first one.
     */
    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new DbHelper(context);
        }
    }

    public static DbHelper getInstance() {
        return mInstance;
    }

    /**
     * Reports false before the database handle exists as well as after it has been closed.
     */
    public boolean isOpen() {
        return (db != null) ? db.isOpen() : false;
    }

    /**
     * The selection is raw SQL with no bound arguments, and a null selection returns every
     * message. Rows come back with the highest id first, and the caller must close the cursor.
     */
    public static Cursor getAllMessages(String selection) {
        return getInstance().db.query(SmsMms.TABLE, null, selection, null, null, null, SmsMms.ID + " DESC");
    }

    /**
     * The cursor is moved to its first row and watches the base content URI. The platform cursor
     * registers that observer with descendants included, so notify for any single thread also
     * invalidates it. The caller owns the cursor and must close it.
     */
    public Cursor getThreads() {
        Cursor c = db.query(Threads.TABLE, PROJECTION_THREADS, null, null, null, null, DATE_DESC);
        if (c != null) {
            c.moveToFirst();
            c.setNotificationUri(mContext.getContentResolver(), CONTENT_URI);
        }
        return c;
    }

    /**
     * Static form with a caller-chosen projection and a raw selection; it needs init to have run.
     */
    public static Cursor queryThreads(String[] projection, String selection) {
        return getInstance().db.query(Threads.TABLE, projection, selection, null, null, null, DATE_DESC);
    }

    public static Cursor queryCalls(String[] projection, String selection) {
        return getInstance().db.query(Calls.TABLE, projection, selection, null, null, null, DATE_DESC);
    }

    /**
     * Clears the new flag only on rows where it is set, then notifies the calls URI so call-log
     * cursors can refresh.
     */
    public static void setCallsSeen() {
        ContentValues cv = new ContentValues(1);
        cv.put(Calls.NEW, 0);
        getInstance().db.update(Calls.TABLE, cv, Calls.NEW + "!=0", null);
        notifyCalls(getInstance().mContext);
    }

    /**
     * Returns null when no message has this id; the cursor is always closed.
     */
    public String getMsgNumber(long msgId) {
        String s = null;
        Cursor c = db.query(SmsMms.TABLE, new String[] { SmsMms.NUMBER },
                            BaseColumns.ID + "=" + msgId,
                            null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    s = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return s;
    }

    /**
     * Returns at most one row. moveToFirst is called without checking its result, so on a missing
     * id the cursor is empty and the caller must check getCount before reading.
     */
    public Cursor getThread(long threadId) {
        Cursor c = db.query(Threads.TABLE, PROJECTION_THREADS,
                            WHERE_ID,
                            new String[] { Long.toString(threadId) },
                            null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Stores the platform provider id in the id_p column of a local row. No notification follows.
     */
    public void setCpId(long _id, long cpId) {
        ContentValues cv = new ContentValues();
        cv.put(SmsMms.ID_CP, cpId);
        db.update(SmsMms.TABLE, cv, BaseColumns.ID + "=" + _id, null);
    }

    /**
     * LIMIT is appended inside the order string, so only the 100 highest ids are returned, newest
     * first.
     */
    public Cursor getSyncLog() {
        Cursor c = db.query(SmsMms.TABLE, PROJECTION_LOG, null, null, null, null, SmsMms.ID + " DESC LIMIT 100");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * With reverse set, the newest message comes first; otherwise no ORDER BY is added. The
     * notification URI is per thread, so notify(context, threadId) invalidates this cursor.
     */
    public Cursor fetchConvoById(long threadId, boolean reverse) {
        String where = SmsMms.THREAD + "=" + threadId;
        String order = (reverse ? SmsMms.ID + " DESC" : null);
        Cursor c =  db.query(SmsMms.TABLE, PROJECTION_CONVO, where, null, null, null, order);
        if (c != null) {
            c.setNotificationUri(mContext.getContentResolver(), ContentUris.withAppendedId(CONTENT_URI, threadId));
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Returns null when the thread does not exist, and an empty string after deleteDraft.
     */
    public String getDraft(long threadId) {
        Cursor c = db.query(Threads.TABLE, new String[] { Threads.DRAFT }, BaseColumns.ID + "=" + threadId, null, null, null, null);
        String draft = null;
        try {
            if (c.moveToFirst()) {
                draft = c.getString(0);
            }
        } finally {
            c.close();
        }
        return draft;
    }

    /**
     * Marks the message as a failed send, then raises the thread's new counter by one so the
     * failure counts as unread. The thread is found after the update; if the message is gone,
     * getThreadId returns -1 and the SQL update matches no thread.
     */
    public void setFailed(long msgId) {
        ContentValues cv = new ContentValues(2);
        cv.put(SmsMms.TYPE, TYPE_FAILED);
        cv.put(SmsMms.STATUS, STATUS_NOTSENT);
        db.update(SmsMms.TABLE, cv, BaseColumns.ID + "=" + msgId, null);
        long threadId = getThreadId(msgId);

        db.execSQL("  UPDATE " + Threads.TABLE +
                   " SET " + Threads.NEW +
                   " =      (SELECT " + Threads.NEW + " FROM " + Threads.TABLE +
                   "       WHERE " + BaseColumns.ID + " = " + threadId +
                   ") + 1" +
                   "  WHERE " + Threads.TABLE + "." + BaseColumns.ID + " = " + threadId + ";");

        notify(mContext, threadId);
    }

    /**
     * Also moves the thread's date to the draft time, so date-ordered thread lists place it by its
     * draft. No message row is written.
     */
    public void insertDraft(long threadId, String text, long date) {
        ContentValues cv = new ContentValues(2);
        cv.put(Threads.DATE, date);
        cv.put(Threads.DRAFT, text);
        db.update(Threads.TABLE, cv, BaseColumns.ID + "=" + threadId, null);
        notify(mContext, threadId);
    }

    /**
     * Stores an empty string rather than null, the same value createThread starts with.
     */
    public void deleteDraft(long threadId) {
        ContentValues cv = new ContentValues(1);
        cv.put(Threads.DRAFT, "");
        db.update(Threads.TABLE, cv, BaseColumns.ID + "=" + threadId, null);
    }

    /**
     * Returns null when no row has this id.
     */
    public String getMessageText(long id) {
        Cursor c = db.query(SmsMms.TABLE, new String[] { SmsMms.TEXT }, BaseColumns.ID + "=" + id, null, null, null, null);
        String s = null;
        if (c != null) {
            if (c.moveToFirst()) {
                s = c.getString(0);
            }
        }
        c.close();
        return s;
    }

    /**
     * Writes only the message row and leaves the thread's count, new counter and last text
     * unchanged, unlike insertMsgToThread. The timestamp shift applies only to received messages
     * and is written back into the caller's Message object; with a 2-hour setting, 7,200,000 ms is
     * added.
     */
    public void insertSyncedMsgToThread(long threadId, Parser.Message message) {
        ContentValues cv = new ContentValues(7);
        cv.put(SmsMms.NUMBER, message.number);
        cv.put(SmsMms.THREAD, threadId);
        cv.put(SmsMms.TEXT, message.text);
        if (mTimestampFix != 0 && message.type == TYPE_RECEIVED) {
            message.date += mTimestampFix;
        }
        cv.put(SmsMms.DATE, message.date);
        cv.put(SmsMms.TYPE, message.type);
        cv.put(SmsMms.STATUS, message.status);
        cv.put(SmsMms.LOCK, 0);
        db.insert(SmsMms.TABLE, null, cv);
    }

    /**
     * For incoming types, the sender goes into the number column and the full recipient list into
     * m_to. For outgoing types, the recipient list itself goes into the number column. After the
     * shared insert, a second update adds the content type, and then the thread is notified.
     */
    public long addMmsToThread(long threadId, String from, String semiSepRecipients, String text, long date, int type, int status, boolean ifNew, String contentType) {
        long msgId;
        ContentValues cv;

        if (type == TYPE_MMS_RECEIVED || type == TYPE_RECEIVED) {
            msgId = insertMsgToThread(threadId, from, text, date, type, status, ifNew);
            cv = new ContentValues(2);
            cv.put(SmsMms.MMS_RECIPIENTS, semiSepRecipients);
        } else {
            msgId = insertMsgToThread(threadId, semiSepRecipients, text, date, type, status, ifNew);
            cv = new ContentValues(1);
        }

        cv.put(SmsMms.CONTENT_TYPE, contentType);
        db.update(SmsMms.TABLE, cv, BaseColumns.ID + "=" + msgId, null);

        notify(mContext, threadId);
        return msgId;
    }

    /**
     * Same as insertMsgToThread, followed by a thread-level notification.
     */
    public long addToThread(long threadId, String number, String text, long date, int type, int status, boolean ifNew) {
        long msgId = insertMsgToThread(threadId, number, text, date, type, status, ifNew);
        notify(mContext, threadId);
        return msgId;
    }

    /**
     * Reads the thread's current count and new counter first, then writes them back incremented. A
     * missing thread is logged and both counters start at 0, but the message row is still inserted
     * and the thread update matches nothing. A draft creates no message row and returns the thread
     * id instead.
     */
    private long insertMsgToThread(long threadId, String number, String text, long date, int type, int status, boolean ifNew) {
        int threadCount = 0;
        int newCount = 0;
        Cursor c = db.query(Threads.TABLE, new String[] { Threads.COUNT, Threads.NEW },
                            BaseColumns.ID + "=" + threadId,
                            null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                threadCount = c.getInt(0);
                newCount = c.getInt(1);
            } else {
                Log.d("TabletTalk", "Trying to add message to thread " + threadId + ", but it does not exist!");
            }
            c.close();
        }

        ContentValues cv = new ContentValues(7);
        long id;

        if (type != TYPE_DRAFT) {
            cv.put(SmsMms.NUMBER, number);
            cv.put(SmsMms.THREAD, threadId);
            cv.put(SmsMms.TEXT, text);
            cv.put(SmsMms.DATE, date);
            cv.put(SmsMms.TYPE, type);
            cv.put(SmsMms.STATUS, status);
            cv.put(SmsMms.LOCK, 0);
            id = db.insert(SmsMms.TABLE, null, cv);
        } else {
            id = threadId;
        }

        // The same ContentValues is reused for the thread update, so clearing it stops message
        // columns from being written into the threads table.
        cv.clear();
        cv.put(Threads.DATE, date);
        if (type == TYPE_DRAFT) {
            cv.put(Threads.DRAFT, text);
        } else {
            cv.put(Threads.LASTTEXT, text);
            // Example: a thread with count 4 and new 1 becomes count 5, and new 2 when ifNew is
            // set. Without ifNew the new counter is left out of the update and keeps its stored
            // value.
            threadCount++;
            cv.put(Threads.COUNT, threadCount);

            if (ifNew) {
                newCount++;
                cv.put(Threads.NEW, newCount);
            }
        }
        db.update(Threads.TABLE, cv, BaseColumns.ID + "=" + threadId, null);
        return id;
    }

    /**
     * Unpacks a parsed message and uses the thread-resolving insert below. No timestamp shift is
     * applied here.
     */
    public long[] insert(Parser.Message message, boolean ifNew) {
        return insert(message.number, message.text, message.date, message.type, message.status, ifNew);
    }

    /**
     * The row gets no thread value, so it never matches a thread's conversation query and is not
     * counted by updateAllThreadCount. It is written with a timestamp taken at call time by the
     * caller.
     */
    public long insertSyncLog(String number, String text, long date, int type, int status) {
        ContentValues cv = new ContentValues(5);
        cv.put(SmsMms.NUMBER, number);
        cv.put(SmsMms.TEXT, text);
        cv.put(SmsMms.DATE, date);
        cv.put(SmsMms.TYPE, type);
        cv.put(SmsMms.STATUS, status);
        return db.insert(SmsMms.TABLE, null, cv);
    }

    /**
     * The sync log row is written with a sending status before the MMS draft is persisted. The
     * returned bundle carries both the local row id and the tablet-side id. If the draft cannot
     * be persisted, the row is removed again and the result is null.
     */
    public TransactionBundle createTransactionBundle(String semiSepNumbers, String text, String base64data, String contentType, long idTab) {
        long idPhone = insertSyncLog(semiSepNumbers, text, System.currentTimeMillis(), TYPE_SENDING, STATUS_SENDING);
        Uri msgUri = createDraftMmsMessage(semiSepNumbers, text, base64data, contentType, idTab) ;
        if (msgUri == null) {
            deleteSyncLog(idPhone);
            return null;
        }
        return new TransactionBundle(TransactionBundle.SEND_TRANSACTION, msgUri.toString(), idPhone, idTab);
    }

    /**
     * Builds a SendReq addressed to the semicolon-separated numbers and persists it into the
     * platform MMS draft box. Returns the persisted URI, or null when persisting throws
     * MmsException. Part names join idTab with the current time in milliseconds so that parts from
     * separate calls get different names.
     */
    public Uri createDraftMmsMessage(String semiSepNumbers, String text, String base64data, String contentType, long idTab) {
        SendReq sendReq = MmsMessageSender.makeSendReq(semiSepNumbers, null);

        PduBody pduBody = new PduBody();
        // Text content goes into a text part; otherwise the text becomes the subject
        if (ContentType.isTextType(contentType) && !TextUtils.isEmpty(text)) {
            PduPart partPdu = new PduPart();
            // getBytes with no argument encodes the text in the platform default charset.
            partPdu.setData(text.getBytes());

            String name = "text" + idTab + "_" + System.currentTimeMillis();
            partPdu.setName(name.getBytes());
            partPdu.setContentType(contentType.getBytes());

            pduBody.addPart(partPdu);
        } else {
            if (!TextUtils.isEmpty(text)) {
                // Only the first extracted value becomes the subject; when extract returns null or
                // an empty array, no subject is set.
                EncodedStringValue[] sub = EncodedStringValue.extract(text);
                if (sub != null && sub.length > 0) {
                    sendReq.setSubject(sub [0]);
                }
            }
            // An attachment part is added only when both the data and its content type are
            // present. Base64.decode throws IllegalArgumentException on malformed input, and that
            // exception is not caught here.
            if (base64data != null && contentType != null){
                PduPart partPdu = new PduPart();

                partPdu.setData(android.util.Base64.decode(base64data, android.util.Base64.DEFAULT));

                String name = "attachment" + idTab + "_" + System.currentTimeMillis();
                partPdu.setName(name.getBytes());
                partPdu.setContentType(contentType.getBytes());

                pduBody.addPart(partPdu);
            }
        }

        sendReq.setBody(pduBody);

        PduPersister persister = PduPersister.getPduPersister(mContext);
        Uri uri;
        try {
            // The last argument is passed as true to the persister; the message lands under the
            // platform draft URI.
            uri = persister.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI, true);
        } catch (MmsException e) {
            e.printStackTrace();
            uri = null;
        }
        return uri;
    }

    /**
     * Resolves or creates the thread through ContactList and Conversation, passing true in the
     * position getThreadId uses for canBlock, then inserts. No notification is sent. Returns msgId
     * at index 0 and threadId at index 1.
     */
    public long[] insert(String number, String text, long date, int type, int status, boolean ifNew) {
        ContactList cl = ContactList.getByNumbers(number, true, false);
        Conversation convo = Conversation.get(mContext, cl, true);
        long threadId = convo.getThreadId();
        long msgId = insertMsgToThread(threadId, number, text, date, type, status, ifNew);
        return new long[] { msgId, threadId };
    }

    /**
     * Points a message at a file that already exists in app storage; nothing is written to disk.
     */
    public void setFileAsAttachment(long msgId, String fileName, String contentType) {
        ContentValues cv = new ContentValues(2);
        cv.put(SmsMms.DATA, fileName);
        cv.put(SmsMms.CONTENT_TYPE, contentType);

        db.update(SmsMms.TABLE, cv, BaseColumns.ID + "=" + msgId, null);
    }

    @SuppressLint("NewApi")
    public String insertMmsAttachment(long msgId, String base64file, String contentType) {
        byte[] decoded = android.util.Base64.decode(base64file, android.util.Base64.DEFAULT);
        return insertMmsAttachment(msgId, decoded, contentType);
    }

    /**
     * The filename is attachment_, the message id, an underscore and the current time in
     * milliseconds; message 12 gives attachment_12_ followed by that number. On an IOException the
     * row records err while the generated name is still returned, so the row shows whether the
     * write succeeded.
     */
    public String insertMmsAttachment(long msgId, byte[] data, String contentType) {
        ContentValues cv = new ContentValues(2);
        String filename = "attachment_" + msgId + "_" + System.currentTimeMillis();

        cv.put(SmsMms.CONTENT_TYPE, contentType);
        try {
            storeData(filename, data);
            cv.put(SmsMms.DATA, filename);
        } catch (IOException e) {
            cv.put(SmsMms.DATA, ATTACHMENT_ERROR);
        }

        db.update(SmsMms.TABLE, cv, BaseColumns.ID + "=" + msgId, null);

        return filename;
    }

    /**
     * MODE_PRIVATE truncates any existing file of the same name. The finally block closes the
     * stream even when write fails, and the IOException then reaches the caller.
     */
    private void storeData(String filename, byte[] data) throws IOException {
        FileOutputStream fos = null;
        try{
            fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(data);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Copies between two files in the app's private files directory in 1024-byte chunks;
     * MODE_PRIVATE overwrites dest. The loop stops when read returns 0 or -1.
     */
    public static void copyFile(Context context, String src, String dest) throws IOException {
        FileInputStream fis = context.openFileInput(src);
        FileOutputStream fos = context.openFileOutput(dest, Context.MODE_PRIVATE);
        byte[] buf = new byte[1024];
        int len;
        while ((len = fis.read(buf)) > 0) {
            fos.write(buf, 0, len);
        }
        fis.close();
        fos.close();
    }

    /**
     * Returns false for a null name without calling the platform.
     */
    private boolean deleteFile(String filename) {
        return (filename != null) ? mContext.deleteFile(filename) : false;
    }

    /**
     * Removes every entry in the app's files directory except names starting with a dot. list
     * returns null when the directory cannot be read, and then nothing is deleted.
     */
    private void deleteAllData() {
        String[] files = mContext.getFilesDir().list();

        if (files == null) return;

        for (String filename : files) {
            if (filename.charAt(0) != '.') {
                mContext.deleteFile(filename);
            }
        }
    }

    /**
     * Returns the m_to value that addMmsToThread writes for incoming MMS, or null when the row or
     * the value is missing.
     */
    public String getMmsRecipients(long msgId) {
        String s = null;
        Cursor c = db.query(SmsMms.TABLE, new String[] { SmsMms.MMS_RECIPIENTS },
                            BaseColumns.ID + "=" + msgId,
                            null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    s = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return s;
    }

    /**
     * Returns the stored attachment filename, which may also be the err marker or null.
     */
    public String getMmsDataFilename(long msgId) {
        String s = null;
        Cursor c = db.query(SmsMms.TABLE, new String[] { SmsMms.DATA },
                            BaseColumns.ID + "=" + msgId,
                            null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    s = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return s;
    }

    /**
     * Reads the whole attachment into memory in 16 KB blocks. A missing file is only printed, so
     * the method returns an empty array rather than throwing; other I/O errors do reach the
     * caller.
     */
    public byte[] getAttachmentData(long msgId) throws IOException {
        String filename = getMmsDataFilename(msgId);

        byte[] data;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileInputStream fis = null;

        try {
            fis = mContext.openFileInput(filename);

            byte[] dataBuf = new byte[RAW_DATA_BLOCK_SIZE];
            int nRead;
            while ((nRead = fis.read(dataBuf)) != -1) {
                bos.write(dataBuf, 0, nRead);
            }
            bos.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        data = bos.toByteArray();
        bos.close();
        return data;
    }

    /**
     * Queries the platform conversation list in its simple form for thread id and recipient ids,
     * oldest first. With min_date set, only threads dated after it are returned; the value is
     * joined into the SQL text as is.
     */
    public Cursor getCpThreads(String min_date) {

        Uri uri = Uri.parse("content://mms-sms/conversations").buildUpon().appendQueryParameter("simple", "true").build();
        String[] projection = new String[] { "_id", "recipient_ids" };

        String selection = null;
        if (min_date != null) {
            selection = "date > " + min_date;
        }

        return mContext.getContentResolver().query(uri, projection, selection, null, "date ASC");
    }

    /**
     * Returns rows from the platform SMS provider matching the caller's where clause, oldest id
     * first, using the platform column names listed in SMS_SYNC_PROJECTION_BY_THREAD.
     */
    public Cursor getCpThreadSms(long thread_id, String where) {

        return mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI, SMS_SYNC_PROJECTION_BY_THREAD, where, null, BaseColumns.ID + " ASC");

    }

    /**
     * Resolves a thread through ContactList and Conversation. canBlock is passed to both calls.
     */
    public long getThreadId(String semiSepNumbers, boolean canBlock) {
        ContactList cl = ContactList.getByNumbers(semiSepNumbers, canBlock, false);
        Conversation convo = Conversation.get(mContext, cl, canBlock);
        return convo.getThreadId();
    }

    /**
     * Array form of the lookup above with the same resolution path.
     */
    public long getThreadId(String[] numbers, boolean canBlock) {
        ContactList cl = ContactList.getByNumbers(numbers, canBlock);
        Conversation convo = Conversation.get(mContext, cl, canBlock);
        return convo.getThreadId();
    }


    /**
     * Turns the space-separated recipient ids of a platform thread into addresses joined by "; ".
     * For example, "3 7" becomes "addr3; addr7". Tokens that are not numbers, and ids with no
     * address, are skipped.
     */
    public static String getSemicolSepNumbersForThreadAndroid(Context context, long threadId) {
        // Returns null only when the recipients query yields nothing; if every id is skipped, the
        // result is an empty string.
        String spaceSepIds = getSepRecipientIds(context, threadId);
        if (spaceSepIds != null) {
            String[] ids = spaceSepIds.split(" ");
            StringBuilder sb = new StringBuilder(ids.length * 10);
            for (String id : ids) {
                long longId;
                try {
                    longId = Long.parseLong(id);
                } catch (NumberFormatException e) {
                    continue;
                }
                String num = getSingleAddressFromCanonicalAddressInDb(context, longId);
                if (num == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("; ");
                }

                sb.append(num);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Same conversion as getSemicolSepNumbersForThreadAndroid, but it takes the id list directly
     * and uses this instance's context. A null input returns null, and input with no usable ids
     * returns an empty string.
     */
    public String getSemicolSepNumbersForRecipientIds(String spaceSepIds) {
        if (spaceSepIds != null) {
            String[] ids = spaceSepIds.split(" ");
            StringBuilder sb = new StringBuilder(ids.length * 10);
            for (String id : ids) {
                long longId;
                try {
                    longId = Long.parseLong(id);
                } catch (NumberFormatException e) {
                    continue;
                }
                String num = getSingleAddressFromCanonicalAddressInDb(mContext, longId);
                if (num == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("; ");
                }

                sb.append(num);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Platform canonical-address URI; appending a recipient id selects a single address row.
     */
    private static final Uri CONTENT_CANONICAL_ADDRESS = Uri.parse("content://mms-sms/canonical-address");

    /**
     * Reads the first column of the first row for that recipient id. Returns null when the cursor
     * is null or empty.
     */
    private static String getSingleAddressFromCanonicalAddressInDb(Context context, long recipientId) {
        String number = null;
        Uri uri = ContentUris.withAppendedId(CONTENT_CANONICAL_ADDRESS, recipientId);
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c == null) {
            Log.d(TAG, "null Cursor looking up c-address: " + recipientId);
        } else {
            try {
                if (c.moveToFirst()) {
                    number = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return number;
    }

    private static final Uri CONTENT_CONVERSATIONS = Uri.parse("content://mms-sms/conversations");

    /**
     * Queries the platform conversations URI plus /<threadId>/recipients and returns the raw
     * recipient_ids string, for example "3 7", or null.
     */
    private static String getSepRecipientIds(Context context, long threadId) {
        String numbers = null;

        String[] projection = new String[] { "recipient_ids" };
        Uri uri = ContentUris.withAppendedId(CONTENT_CONVERSATIONS, threadId);
        uri = Uri.withAppendedPath(uri, "recipients");

        Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    numbers = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return numbers;
    }

    /**
     * Joins the recipients in the Set's iteration order with "; " and stores that string as both
     * number and name. Counters start at 0 and the date at the text "0". Returns the new row id,
     * or -1 if the insert fails; an empty set gives an empty number.
     */
    public long createThread(Set<String> recipients) {
        StringBuilder sb = new StringBuilder();
        for (String recipient : recipients) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(recipient);
        }

        ContentValues cv = new ContentValues(8);
        cv.put(Threads.NUMBER, sb.toString());
        cv.put(Threads.NAME, sb.toString());
        cv.put(Threads.LASTTEXT, "");
        cv.put(Threads.DATE, "0");
        cv.put(Threads.DRAFT, "");
        cv.put(Threads.COUNT, 0);
        cv.put(Threads.NEW, 0);
        cv.put(Threads.LOCK, 0);
        return db.insert(Threads.TABLE, null, cv);
    }

    /**
     * Removes one message row by id without touching thread counters, files or notifications;
     * createTransactionBundle uses it to undo insertSyncLog.
     */
    public void deleteSyncLog(long rowId) {
        db.delete(SmsMms.TABLE, SmsMms.ID + "=" + rowId, null);
    }

    /**
     * Thread id and filename are read before the delete because the row is gone afterwards. When
     * no row matches, threadId stays -1 and the thread update that follows matches nothing.
     * Returns whether a row was actually removed.
     */
    public boolean deleteSMS(long rowId) {
        String fileName = null;
        long threadId = -1;

        String selection = SmsMms.ID + "=" + rowId;
        Cursor c = db.query(SmsMms.TABLE, PROJECTION_THREAD_DATA, selection, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                threadId = c.getLong(0);
                fileName = c.getString(1);
            }
        } finally {
            c.close();
        }

        boolean deleted = (db.delete(SmsMms.TABLE, selection, null) > 0);

        if (fileName != null) {
            deleteFile(fileName);
        }

        // Recomputes the thread's count, date and last text, or drops the thread when no message
        // refers to it.
        updateThread(db, threadId);
        notify(mContext, threadId);
        return deleted;
    }

    /**
     * Empties the threads and messages tables and every attachment file, and clears the
     * Conversation cache, then sends one base-URI notification. The calls and contacts tables are
     * kept.
     */
    public void deleteAllSMS() {
        db.delete(SmsMms.TABLE, null, null);
        db.delete(Threads.TABLE, null, null);
        deleteAllData();
        Conversation.deleteAll();
        notify(mContext);
    }

    /**
     * The preference holds a whole number of hours; "2" gives 7,200,000 ms. A value that is not a
     * number makes parseLong throw before the transaction starts. Each call must be paired with
     * endTransaction, and the work commits only if setTransactionSuccessful runs in between;
     * otherwise it rolls back.
     */
    public void beginTransaction() {
        if (Prefs.getSharedPreferences(mContext).getBoolean(mContext.getString(R.string.PREFS_SYNC_TIMESTAMP), false)) {
            mTimestampFix = 3600000 * Long.parseLong(Prefs.getSharedPreferences(mContext).getString(mContext.getString(R.string.PREFS_SYNC_TIMESTAMP_VALUE), "0"));
        } else {
            mTimestampFix = 0;
        }

        db.beginTransaction();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    /**
     * Counts each thread's messages inside one transaction. A thread with no messages is deleted,
     * and a thread with 3 gets count 3. Date, last text and the new counter are left unchanged.
     * The same ContentValues is reused because only the count key is ever written.
     */
    public void updateAllThreadCount() {
        Cursor c = db.query(Threads.TABLE, new String[] { Threads.ID }, null, null, null, null, null);
        ContentValues cv = new ContentValues();
        if (c != null) {
            db.beginTransaction();
            try {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        long threadId = c.getLong(0);
                        Cursor m = db.query(SmsMms.TABLE, new String[] { SmsMms.ID }, SmsMms.THREAD + "=" + threadId, null, null, null, null);
                        if (m != null) {
                            try {
                                int count = m.getCount();
                                if (count == 0) {
                                    db.delete(Threads.TABLE, BaseColumns.ID + "=" + threadId, null);
                                } else {
                                    cv.put(Threads.COUNT, count);
                                    db.update(Threads.TABLE, cv, BaseColumns.ID + "=" + threadId, null);
                                }
                            } finally {
                                m.close();
                            }
                        }
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                c.close();
                db.endTransaction();
            }
        }
    }

    /**
     * Public entry to the static recompute, run on this instance's database.
     */
    public void updateThread(long thread_id) {
        updateThread(db, thread_id);
    }

    /**
     * Adds increase, which may be negative, to the stored count; -1 removes one from the total.
     * The subquery reads the same row's current count.
     */
    public void updateThreadCount(long thread_id, int increase) {
        db.execSQL("  UPDATE " + Threads.TABLE +
                   " SET " + Threads.COUNT +
                   " =      (SELECT " + Threads.COUNT + " FROM " + Threads.TABLE +
                   "       WHERE " + BaseColumns.ID + " = " + thread_id +
                   ") " +
                   "    + " + increase +
                   "  WHERE " + Threads.TABLE + "." + BaseColumns.ID + " = " + thread_id + ";");
    }

    /**
     * Sets date and last text and adjusts the count in one statement. The text is quoted with
     * sqlEscapeString so apostrophes stay inside the literal: it's becomes 'it''s'.
     */
    public void updateThreadLastMsg(long thread_id, String text, long date, int increase) {
        db.execSQL("  UPDATE " + Threads.TABLE +
                   " SET " + Threads.DATE + " = " + date +
                   ", " + Threads.LASTTEXT + " = " + DatabaseUtils.sqlEscapeString(text) +
                   "  , " + Threads.COUNT +
                   " =      (SELECT " + Threads.COUNT + " FROM " + Threads.TABLE +
                   "       WHERE " + BaseColumns.ID + " = " + thread_id +
                   ") " +
                   "    + " + increase +
                   "  WHERE " + Threads.TABLE + "." + BaseColumns.ID + " = " + thread_id + ";");
    }

    /**
     * First deletes the thread row when its id is NOT IN the set of thread values in the messages
     * table, and then clears the Conversation cache for that id. Otherwise it recounts the
     * thread's messages and copies date and text from its newest message. Example: messages dated
     * 100 and 250 give date 250 and the text of the 250 message.
     */
    private static void updateThread(SQLiteDatabase db, long thread_id) {
        int rows = db.delete(Threads.TABLE, Threads.ID + " = ? AND " + Threads.ID +
                             " NOT IN " +
                             "        (SELECT " + SmsMms.THREAD + " FROM " + SmsMms.TABLE +
                             ")",
                             new String[] { String.valueOf(thread_id) });
        if (rows > 0) {
            Conversation.delete(thread_id);
        } else {
            db.execSQL("  UPDATE " + Threads.TABLE +
                       " SET " + Threads.COUNT +
                       " =      (SELECT COUNT(" + SmsMms.TABLE + "." + BaseColumns.ID + ") FROM " + SmsMms.TABLE +
                       " LEFT JOIN " + Threads.TABLE +
                       "       ON " + Threads.TABLE + "." + BaseColumns.ID +
                       " = " + SmsMms.THREAD +
                       "      WHERE " + SmsMms.THREAD +
                       " = " + thread_id + ")" +
                       "  WHERE " + Threads.TABLE + "." + BaseColumns.ID + " = " + thread_id + ";");
            db.execSQL("  UPDATE " + Threads.TABLE +
                    "  SET  " + Threads.DATE +
                    " =    (SELECT " + SmsMms.DATE + " FROM " +
                    "        (SELECT " + SmsMms.DATE + ", " + SmsMms.THREAD + " FROM " + SmsMms.TABLE + ")" +
                    "     WHERE " + SmsMms.THREAD +
                    " = " + thread_id + " ORDER BY " + SmsMms.DATE + " DESC LIMIT 1), " +
                    " " + Threads.LASTTEXT +
                    " =    (SELECT " + SmsMms.TEXT + " FROM " +
                    "        (SELECT " + SmsMms.DATE + ", " + SmsMms.TEXT + ", " + SmsMms.THREAD + " FROM " + SmsMms.TABLE + ")" +
                    "     WHERE " + SmsMms.THREAD +
                    " = " + thread_id + " ORDER BY " + SmsMms.DATE + " DESC LIMIT 1)" +
                    "  WHERE " + Threads.TABLE + "." + BaseColumns.ID + " = " + thread_id + ";");
        }
    }

    /**
     * Returns -1 when no message has this id; setFailed and updateStatus pass that on to notify.
     */
    public long getThreadId(long msgId) {
        Cursor c = db.query(SmsMms.TABLE, PROJECTION_THREAD_ID, BaseColumns.ID + "=" + msgId, null, null, null, null);
        long id = -1;
        try {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
        } finally {
            c.close();
        }
        return id;
    }

    /**
     * Returns all columns of one message, positioned on it when it exists.
     */
    public Cursor getMsg(long msgId) {
        String where = BaseColumns.ID + "=" + msgId;
        Cursor c = db.query(SmsMms.TABLE, null, where, null, null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Only rows whose new counter is above 0 are updated, so it returns false for a thread already
     * read or missing, and notifies only when something changed.
     */
    public boolean markRead(long threadId) {
        boolean result = true;
        ContentValues cv = new ContentValues(1);
        cv.put(Threads.NEW, 0);

        int rows = db.update(Threads.TABLE, cv, BaseColumns.ID + "= ? AND " + Threads.NEW + ">0", new String[] { Long.toString(threadId) });

        if (rows > 0) {
            notify(mContext);
        }

        return rows > 0 ? result : false;
    }

    /**
     * Resets every thread's unread counter and always notifies, even when nothing changed.
     */
    public void markAllRead() {
        ContentValues cv = new ContentValues(1);
        cv.put(Threads.NEW, 0);

        db.update(Threads.TABLE, cv, null, null);

        notify(mContext);
    }

    /**
     * The date is overwritten as well as the status. STATUS_NOTSENT turns the type to failed,
     * while sent, delivered, pending and not-delivered turn it to sent. Any other status, such as
     * STATUS_SENDING, leaves the type as it was.
     */
    public void updateStatus(long msgId, int status, long date) {
        ContentValues cv = new ContentValues(3);
        cv.put(SmsMms.STATUS, status);
        cv.put(SmsMms.DATE, date);

        if (status == STATUS_NOTSENT) {
            cv.put(SmsMms.TYPE, TYPE_FAILED);
        } else if (status == STATUS_SENT || status == STATUS_DELIVERED || status == STATUS_PENDING  || status == STATUS_NOTDELIVERED) {
            cv.put(SmsMms.TYPE, TYPE_SENT);
        }

        db.update(SmsMms.TABLE, cv, BaseColumns.ID + "=" + msgId, null);
        long threadId = getThreadId(msgId);

        notify(mContext, threadId);
    }

    /**
     * Notifies the base URI, which getThreads watches, and refreshes the inbox widget.
     */
    public static void notify(Context context) {
        context.getContentResolver().notifyChange(CONTENT_URI, null);
        InboxWidgetProvider.notifyDatasetChanged(context);
    }

    public static void notify(Context context, long threadId) {
        Uri uri = ContentUris.withAppendedId(CONTENT_URI, threadId);
        context.getContentResolver().notifyChange(uri, null);
        InboxWidgetProvider.notifyDatasetChanged(context);
    }

    /**
     * Calls have their own URI, and the widget is not refreshed for them.
     */
    public static void notifyCalls(Context context) {
        context.getContentResolver().notifyChange(Uri.parse(Calls.CONTENT_URI_STRING), null);
    }

    /**
     * Attachment files are deleted first, while the message rows still name them; deleteFile skips
     * null names. Then the messages, the thread row and the Conversation cache entry are removed,
     * and the thread is notified.
     */
    public void deleteThread(long threadId) {
        Cursor c = db.query(SmsMms.TABLE, PROJECTION_THREAD_DATA, SmsMms.THREAD + "=" + threadId, null, null, null, null);
        try {
            while (c.moveToNext()) {
                String fileName = c.getString(1);
                deleteFile(fileName);
            }
        } finally {
            c.close();
        }

        db.delete(SmsMms.TABLE, SmsMms.THREAD + "=" + threadId, null);
        db.delete(Threads.TABLE, BaseColumns.ID + "=" + threadId, null);

        Conversation.delete(threadId);

        notify(mContext, threadId);
    }

    /**
     * Returns the call log newest first, with the matched number rather than the raw one,
     * positioned at the first row.
     */
    public Cursor getCalls() {
        Cursor c = db.query(Calls.TABLE, new String[] { Calls.ID, Calls.CACHED_MATCHED_NUMBER, Calls.DATE, Calls.TYPE }, null, null, null, null, DATE_DESC);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Matches a call by either the dialled number or the matched number, newest first.
     */
    public Cursor getCallsForContact(String number) {
        Cursor c = db.query(Calls.TABLE, new String[] { Calls.ID, Calls.DATE, Calls.DURATION, Calls.TYPE },
                            Calls.NUMBER + "=? OR " + Calls.CACHED_MATCHED_NUMBER + "=?",
                            new String[] { String.valueOf(number), String.valueOf(number) },
                            null, null, DATE_DESC);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Deletes every call and returns how many rows were removed.
     */
    public int clearCallLog() {
        int rows = db.delete(Calls.TABLE, null, null);
        notifyCalls(mContext);
        return rows;
    }

    /**
     * The contact lookup supplies the matched number. The new flag is stored as 1 only for missed
     * calls and as 0 otherwise, which is what setCallsSeen later clears.
     */
    public long addCall(String number, int callType, long date, long duration) {
        Contact contact = Contact.get(number, true);

        ContentValues cv = new ContentValues(6);
        cv.put(Calls.NUMBER, number);
        cv.put(Calls.DATE, date);
        cv.put(Calls.DURATION, duration);
        cv.put(Calls.TYPE, callType);
        cv.put(Calls.NEW, (callType == Calls.MISSED_TYPE));
        cv.put(Calls.CACHED_MATCHED_NUMBER, contact.getNumber());

        long id = db.insert(Calls.TABLE, null, cv);

        notifyCalls(mContext);

        return id;
    }

    /**
     * Shared id column; each table declares it as an autoincrement primary key.
     */
    public interface BaseColumns {
        String ID = "_id";
    }

    /**
     * Thread rows. Here date is declared TEXT, while messages store date as INTEGER.
     */
    public static final class Threads implements BaseColumns {
        public static final String TABLE = "threads";

        public static final String NUMBER = "number";
        public static final String NAME = "name";

        public static final String DATE = "date";

        public static final String LASTTEXT = "lastText";

        public static final String DRAFT = "draft";

        /**
         * Number of messages in the thread, kept by insertMsgToThread, updateThread and the count
         * helpers.
         */
        public static final String COUNT = "count";

        /**
         * Unread counter, raised by insertMsgToThread and setFailed and reset by markRead and
         * markAllRead.
         */
        public static final String NEW = "new";

        public static final String LOCK = "lock";

        static final String CREATE_TABLE_STMT = "CREATE TABLE " + TABLE + " (" +
                                                BaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                NUMBER + " TEXT," +
                                                NAME + " TEXT," +
                                                DATE + " TEXT," +
                                                LASTTEXT + " TEXT," +
                                                DRAFT + " TEXT," +
                                                COUNT + " INTEGER," +
                                                NEW + " INTEGER," +
                                                LOCK + " INTEGER" +
                                                ");";
    }

    /**
     * One row per SMS, MMS or sync log entry; the thread column links a row to a thread, and sync
     * log rows leave it null.
     */
    public static final class SmsMms implements BaseColumns {
        public static final String TABLE = "messages";

        public static final String NUMBER = "number";

        public static final String THREAD = "thread";

        public static final String TEXT = "text";

        public static final String DATE = "date";

        public static final String TYPE = "type"; //sent/received/draft

        public static final String STATUS = "status";

        public static final String LOCK = "lock";

        /**
         * Column named img; it holds an attachment filename in app storage or the err marker.
         */
        public static final String DATA = "img";

        public static final String CONTENT_TYPE = "ct";

        /**
         * Semicolon-separated recipient list that addMmsToThread writes for incoming MMS.
         */
        public static final String MMS_RECIPIENTS = "m_to";

        /**
         * id_p is written by setCpId; id_s is not written anywhere in this class.
         */
        public static final String ID_SYNC = "id_s";
        public static final String ID_CP = "id_p";

        static final String CREATE_TABLE_STMT = "CREATE TABLE " + TABLE + " (" +
                                                BaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                NUMBER + " TEXT," +
                                                THREAD + " INTEGER," +
                                                TEXT + " TEXT," +
                                                DATE + " INTEGER," +
                                                TYPE + " INTEGER," +
                                                STATUS + " INTEGER," +
                                                LOCK + " INTEGER," +
                                                DATA + " TEXT," +
                                                CONTENT_TYPE + " TEXT," +
                                                ID_SYNC + " INTEGER," +
                                                ID_CP + " INTEGER," +
                                                MMS_RECIPIENTS + " TEXT" +
                                                ");";
    }

    /**
     * Created in onCreate and recreated in the version 10 upgrade; nothing else in this class
     * reads or writes it.
     */
    public static final class Contacts implements BaseColumns {
        public static final String TABLE = "contacts";

        public static final String NAME = "name";

        public static final String NUMBER = "number";

        public static final String LABEL = "label";

        public static final String PHOTO = "img";

        static final String CREATE_TABLE_STMT = "CREATE TABLE " + TABLE + " (" +
                                                BaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                NAME + " TEXT," +
                                                NUMBER + " TEXT," +
                                                LABEL + " TEXT," +
                                                PHOTO + " TEXT" +
                                                ");";
    }


    /**
     * Call log rows; type holds one of the three type codes below.
     */
    public static final class Calls implements BaseColumns {
        public static final String TABLE = "calls";

        public static final String CONTENT_URI_STRING = "content://tablettalk/calls";

        public static final String NUMBER = "number";

        public static final String DATE = "date";

        public static final String DURATION = "duration";

        public static final int INCOMING_TYPE = 1;
        public static final int OUTGOING_TYPE = 2;
        public static final int MISSED_TYPE = 3;
        public static final String TYPE = "type";

        public static final String CACHED_MATCHED_NUMBER = "matched_number";

        public static final String NEW = "new";

        static final String CREATE_TABLE_STMT = "CREATE TABLE " + TABLE + " (" +
                                                BaseColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                NUMBER + " TEXT," +
                                                DATE + " INTEGER," +
                                                DURATION + " INTEGER," +
                                                TYPE + " INTEGER," +
                                                CACHED_MATCHED_NUMBER + " TEXT," +
                                                NEW + " INTEGER" +
                                                ");";
    }

    /**
     * Builds the schema at the current version in onCreate, and brings older files forward in
     * onUpgrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The four create statements are independent, so their order here does not matter.
            db.execSQL(Threads.CREATE_TABLE_STMT);
            db.execSQL(SmsMms.CREATE_TABLE_STMT);
            db.execSQL(Calls.CREATE_TABLE_STMT);
            db.execSQL(Contacts.CREATE_TABLE_STMT);
        }

        /**
         * An empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so a
         * file with a newer version is opened unchanged.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * Each block runs when the stored version lies below its step and the target is at or
         * above it, in ascending order; going from 6 to 10 runs steps 7, 8, 9 and 10. The version
         * 5 and version 10 steps drop and recreate their tables, so existing calls or contacts are
         * lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 5 && newVersion >= 5) {
                db.execSQL("DROP TABLE IF EXISTS " + Calls.TABLE);
                db.execSQL(Calls.CREATE_TABLE_STMT);
            }

            if (oldVersion < 6 && newVersion >= 6) {
                db.execSQL("ALTER TABLE " + SmsMms.TABLE + " ADD " + SmsMms.DATA + " TEXT");
            }

            if (oldVersion < 7 && newVersion >= 7) {
                db.execSQL("ALTER TABLE " + SmsMms.TABLE + " ADD " + SmsMms.CONTENT_TYPE + " TEXT");
                // Rows that already have a data value at this step are given the content type
                // image/jpeg.
                db.execSQL("UPDATE " + SmsMms.TABLE + " SET " + SmsMms.CONTENT_TYPE + " = " +
                           DatabaseUtils.sqlEscapeString("image/jpeg") +
                           " WHERE " + SmsMms.DATA + " NOT NULL;");
            }

            if (oldVersion < 8 && newVersion >= 8) {
                db.execSQL("ALTER TABLE " + SmsMms.TABLE + " ADD " + SmsMms.ID_SYNC + " INTEGER");
                db.execSQL("ALTER TABLE " + SmsMms.TABLE + " ADD " + SmsMms.ID_CP + " INTEGER");
            }

            if (oldVersion < 9 && newVersion >= 9) {
                db.execSQL("ALTER TABLE " + SmsMms.TABLE + " ADD " + SmsMms.MMS_RECIPIENTS + " TEXT");
            }

            if (oldVersion < 10 && newVersion >= 10) {
                db.execSQL("DROP TABLE IF EXISTS " + Contacts.TABLE);
                db.execSQL(Contacts.CREATE_TABLE_STMT);
            }
        }
    }

}
