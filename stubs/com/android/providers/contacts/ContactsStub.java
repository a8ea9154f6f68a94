/*
 * Stand-in for the tablet's contacts store (ContactsContract, authority com.android.contacts),
 * which Robolectric does not provide. A small SQLite database of contacts with one or more phone
 * numbers, serving the paths the app queries:
 *   phone_lookup/<number>        (util.Contact: contact by number)
 *   data/phones[/<id>], data/<id> (ui.ContactListAdapter, DialActivity and the pickers' results)
 *   data/phones/filter/<text>    (recipient autocomplete: name or number contains the text)
 *   contacts[/<id>[/photo]]      (contact rows and their photo, for openContactPhotoInputStream)
 * Register it with Robolectric.setupContentProvider(ContactsStub.class, "com.android.contacts")
 * and fill it with addContact().
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

public class ContactsStub extends ContentProvider {

    public static final String AUTHORITY = "com.android.contacts";

    private static final int PHONE_LOOKUP = 1;
    private static final int PHONES = 2;
    private static final int PHONES_ID = 3;
    private static final int PHONES_FILTER = 4;
    private static final int CONTACTS = 5;
    private static final int CONTACTS_ID = 6;
    private static final int CONTACTS_PHOTO = 7;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        sMatcher.addURI(AUTHORITY, "data/phones", PHONES);
        sMatcher.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
        sMatcher.addURI(AUTHORITY, "data/#", PHONES_ID);
        sMatcher.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        sMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
        sMatcher.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        sMatcher.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_PHOTO);
    }

    private static ContactsStub sInstance;

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "contacts_stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, photo BLOB)");
                // data1 number, data2 type, data3 label, data4 normalized number (Phone columns)
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, raw_contact_id INTEGER,"
                        + " data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT)");
                db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, raw_contact_id,"
                        + " data1, data2, data3, data4, display_name,"
                        + " '" + Phone.CONTENT_ITEM_TYPE + "' AS mimetype"
                        + " FROM data JOIN contacts ON contacts._id = contact_id");
                // the table ContactListAdapter's selection names
                db.execSQL("CREATE VIEW phone_lookup AS SELECT raw_contact_id, data4 AS normalized_number,"
                        + " data1 AS number FROM data");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        sInstance = this;
        return true;
    }

    /** Adds a contact with one mobile number (and no photo); returns its contact id. */
    public static long addContact(String name, String number) {
        return addContact(name, number, Phone.TYPE_MOBILE, null);
    }

    /** Adds a contact with one number of the given Phone.TYPE_* and an optional photo (PNG/JPEG). */
    public static long addContact(String name, String number, int type, byte[] photo) {
        SQLiteDatabase db = sInstance.mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("display_name", name);
        cv.put("photo", photo);
        long id = db.insert("contacts", null, cv);
        cv.clear();
        cv.put("contact_id", id);
        cv.put("raw_contact_id", id);
        cv.put("data1", number);
        cv.put("data2", type);
        cv.put("data4", PhoneNumberUtils.normalizeNumber(number));
        db.insert("data", null, cv);
        sInstance.getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sMatcher.match(uri)) {
            case PHONE_LOOKUP:
                return lookup(db, uri.getLastPathSegment(), projection);
            case PHONES_ID:
                qb.appendWhere("_id = " + Long.parseLong(uri.getLastPathSegment()));
                // fall through
            case PHONES:
                qb.setTables("phones");
                break;
            case PHONES_FILTER: {
                String text = uri.getLastPathSegment();
                String digits = PhoneNumberUtils.normalizeNumber(text);
                qb.setTables("phones");
                qb.appendWhere("(display_name LIKE ");
                qb.appendWhereEscapeString("%" + text + "%");
                if (digits.length() > 0) {
                    qb.appendWhere(" OR data4 LIKE ");
                    qb.appendWhereEscapeString("%" + digits + "%");
                }
                qb.appendWhere(")");
                break;
            }
            case CONTACTS_ID:
                qb.appendWhere("_id = " + Long.parseLong(uri.getLastPathSegment()));
                // fall through
            case CONTACTS:
                qb.setTables("contacts");
                break;
            case CONTACTS_PHOTO:
                Cursor c = db.rawQuery("SELECT photo FROM contacts WHERE _id = ?",
                        new String[] { uri.getPathSegments().get(1) });
                MatrixCursor photo = new MatrixCursor(projection != null ? projection
                        : new String[] { ContactsContract.Contacts.Photo.PHOTO });
                if (c.moveToFirst()) {
                    Object[] row = new Object[photo.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = ContactsContract.Contacts.Photo.PHOTO.equals(photo.getColumnName(i)) ? c.getBlob(0) : null;
                    }
                    photo.addRow(row);
                }
                c.close();
                return photo;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    /** Contacts whose number matches as the platform compares phone numbers. */
    private Cursor lookup(SQLiteDatabase db, String number, String[] projection) {
        if (projection == null) {
            projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL,
                    ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.NORMALIZED_NUMBER };
        }
        MatrixCursor result = new MatrixCursor(projection);
        Cursor c = db.rawQuery("SELECT contact_id AS _id, display_name, data2 AS type, data3 AS label,"
                + " data1 AS number, data4 AS normalized_number FROM phones", null);
        try {
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, c.getString(4))) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int col = c.getColumnIndex(projection[i]);
                    row[i] = col < 0 ? null : c.getString(col);
                }
                result.addRow(row);
            }
        } finally {
            c.close();
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case PHONES_ID:
                return Phone.CONTENT_ITEM_TYPE;
            case PHONES:
            case PHONES_FILTER:
                return Phone.CONTENT_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("use ContactsStub.addContact");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
