/*
 * Stand-in for the phone's SMS/MMS store (the platform's telephony providers behind
 * content://sms, content://mms and content://mms-sms), which Robolectric lacks. One SQLite
 * database with the tables and columns this app reads and writes: sms, pdu (MMS), addr, part,
 * threads and canonical_addresses. Not in the manifest; tests and the host runner register it:
 *   Robolectric.setupContentProvider(SmsMmsProvider.class, SmsMmsProvider.AUTHORITY);
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsMmsProvider extends ContentProvider {
    public static final String AUTHORITY = "sms;mms;mms-sms";
    private static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");
    private static final List<String> SMS_BOXES =
            Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES =
            Arrays.asList("", "inbox", "sent", "drafts", "outbox");

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "telephony_stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                        + " date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                        + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT,"
                        + " service_center TEXT, locked INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " thread_id INTEGER, date INTEGER, msg_box INTEGER,"
                        + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub TEXT,"
                        + " sub_cs INTEGER, ct_t TEXT, m_type INTEGER, m_size INTEGER,"
                        + " tr_id TEXT, locked INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
                        + " chset INTEGER, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
                        + " recipient_ids TEXT, snippet TEXT, read INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE canonical_addresses"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Table, selection and arguments one uri stands for. */
    private static class Target {
        String table;
        String where;
        List<String> args = new ArrayList<String>();
        // values an insert through this uri implies
        String column;
        Long value;
    }

    private Target target(Uri uri) {
        Target t = new Target();
        List<String> seg = uri.getPathSegments();
        String authority = uri.getAuthority();
        int n = seg.size();
        String first = n > 0 ? seg.get(0) : "";
        if ("sms".equals(authority)) {
            t.table = "sms";
            if (n > 0 && SMS_BOXES.contains(first)) {
                t.column = "type";
                t.value = (long) SMS_BOXES.indexOf(first);
            }
            if (n > 0 && TextUtils.isDigitsOnly(seg.get(n - 1)))
                where(t, "_id", seg.get(n - 1));
            else if (t.column != null)
                where(t, t.column, Long.toString(t.value));
        } else if ("mms".equals(authority)) {
            if (n == 2 && ("addr".equals(seg.get(1)) || "part".equals(seg.get(1)))) {
                boolean addr = "addr".equals(seg.get(1));
                t.table = addr ? "addr" : "part";
                t.column = addr ? "msg_id" : "mid";
                t.value = Long.parseLong(first);
                where(t, t.column, first);
            } else if ("part".equals(first)) {
                t.table = "part";
                if (n > 1)
                    where(t, "_id", seg.get(1));
            } else {
                t.table = "pdu";
                if (n > 0 && MMS_BOXES.contains(first)) {
                    t.column = "msg_box";
                    t.value = (long) MMS_BOXES.indexOf(first);
                }
                if (n > 0 && TextUtils.isDigitsOnly(seg.get(n - 1)))
                    where(t, "_id", seg.get(n - 1));
                else if (t.column != null)
                    where(t, t.column, Long.toString(t.value));
            }
        } else if ("canonical-address".equals(first) || "canonical-addresses".equals(first)) {
            t.table = "canonical_addresses";
            if (n > 1)
                where(t, "_id", seg.get(1));
        } else {
            // conversations, conversations/<id>/recipients
            t.table = "threads";
            if (n > 1)
                where(t, "_id", seg.get(1));
        }
        return t;
    }

    private static void where(Target t, String column, String value) {
        t.where = column + "=?";
        t.args.add(value);
    }

    private static String where(Target t, String selection) {
        if (t.where == null)
            return selection;
        return TextUtils.isEmpty(selection) ? t.where : t.where + " AND (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        List<String> all = new ArrayList<String>(t.args);
        if (selectionArgs != null)
            all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[all.size()]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> seg = uri.getPathSegments();
        if ("mms-sms".equals(uri.getAuthority()) && seg.size() > 0
                && "threadID".equals(seg.get(0))) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id"});
            c.addRow(new Object[]{getOrCreateThreadId(uri.getQueryParameters("recipient"))});
            return c;
        }
        Target t = target(uri);
        if ("canonical_addresses".equals(t.table) && seg.size() > 1)
            projection = new String[]{"address"};
        if (sortOrder == null && !"part".equals(t.table) && !"addr".equals(t.table)
                && !"canonical_addresses".equals(t.table))
            sortOrder = "date DESC"; // the platform's default order: newest first
        String limit = null;
        if (sortOrder != null && sortOrder.contains(" LIMIT ")) {
            limit = sortOrder.substring(sortOrder.indexOf(" LIMIT ") + 7).trim();
            sortOrder = sortOrder.substring(0, sortOrder.indexOf(" LIMIT "));
        }
        Cursor c = mHelper.getReadableDatabase().query(t.table, projection, where(t, selection),
                args(t, selectionArgs), null, null, sortOrder, limit);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues cv = new ContentValues(values);
        if (t.column != null && !cv.containsKey(t.column))
            cv.put(t.column, t.value);
        if ("sms".equals(t.table)) {
            if (!cv.containsKey("date"))
                cv.put("date", System.currentTimeMillis());
            if (cv.getAsLong("thread_id") == null && cv.getAsString("address") != null)
                cv.put("thread_id",
                        getOrCreateThreadId(Arrays.asList(cv.getAsString("address"))));
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id = db.insert(t.table, null, cv);
        if (id < 0)
            return null;
        if ("part".equals(t.table) && cv.getAsString("text") == null) {
            ContentValues data = new ContentValues(1);
            data.put("_data", partFile(id).getPath());
            db.update("part", data, "_id=?", new String[]{Long.toString(id)});
        }
        if ("sms".equals(t.table) && cv.getAsLong("thread_id") != null) {
            db.execSQL("UPDATE threads SET date=?, snippet=?, message_count=message_count+1"
                    + " WHERE _id=?", new Object[]{cv.getAsLong("date"),
                    cv.getAsString("body"), cv.getAsLong("thread_id")});
        }
        Uri result = "part".equals(t.table)
                ? Uri.parse("content://mms/part/" + id)
                : ContentUris.withAppendedId(uri, id);
        notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = mHelper.getWritableDatabase().update(t.table, values, where(t, selection),
                args(t, selectionArgs));
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = mHelper.getWritableDatabase().delete(t.table, where(t, selection),
                args(t, selectionArgs));
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        if (!"mms".equals(uri.getAuthority()) || seg.size() != 2 || !"part".equals(seg.get(0)))
            throw new FileNotFoundException(uri.toString());
        File f = partFile(Long.parseLong(seg.get(1)));
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    private File partFile(long partId) {
        return new File(new File(getContext().getFilesDir(), "mms_parts"), "PART_" + partId);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(MMS_SMS_URI, null);
    }

    /** The thread of exactly these recipients, made with their canonical addresses if new. */
    private long getOrCreateThreadId(List<String> recipients) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        StringBuilder ids = new StringBuilder();
        for (String address : recipients) {
            long id;
            Cursor c = db.query("canonical_addresses", new String[]{"_id"}, "address=?",
                    new String[]{address}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                } else {
                    ContentValues cv = new ContentValues(1);
                    cv.put("address", address);
                    id = db.insert("canonical_addresses", null, cv);
                }
            } finally {
                c.close();
            }
            if (ids.length() > 0)
                ids.append(' ');
            ids.append(id);
        }
        Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids=?",
                new String[]{ids.toString()}, null, null, null);
        try {
            if (c.moveToFirst())
                return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues cv = new ContentValues(2);
        cv.put("recipient_ids", ids.toString());
        cv.put("date", System.currentTimeMillis());
        return db.insert("threads", null, cv);
    }
}
