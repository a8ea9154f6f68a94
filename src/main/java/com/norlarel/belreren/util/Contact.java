package com.norlarel.belreren.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * A contact of the tablet's contacts store, looked up by phone number and cached by number.
 * Numbers with no contact (and pseudo-numbers such as "Unknown" or "Private") give a contact
 * whose name is the number itself.
 */
public class Contact {

    private static final String[] LOOKUP_PROJECTION = new String[] {
        PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.NUMBER,
    };

    private static Context sContext;
    private static final HashMap<String, Contact> sCache = new HashMap<String, Contact>();

    private final String mNumber;
    private String mName;
    private String mLookupNumber;
    private CharSequence mLabel;
    private long mContactId;
    private BitmapDrawable mAvatar;
    private boolean mAvatarLoaded;

    private Contact(String number) {
        mNumber = number;
        mName = number;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void release() {
        invalidateCache();
        sContext = null;
    }

    public static void invalidateCache() {
        synchronized (sCache) {
            sCache.clear();
        }
    }

    /**
     * Never returns null. The lookup runs at once on the calling thread whatever canBlock says.
     */
    public static Contact get(String number, boolean canBlock) {
        if (number == null) {
            number = "";
        }
        number = number.trim();
        synchronized (sCache) {
            Contact c = sCache.get(number);
            if (c == null) {
                c = new Contact(number);
                c.load();
                sCache.put(number, c);
            }
            return c;
        }
    }

    public static CharSequence formatNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        String formatted = PhoneNumberUtils.formatNumber(number);
        return formatted != null ? formatted : number;
    }

    private void load() {
        Context context = sContext;
        if (context == null || !isPhoneNumber(mNumber)) {
            return;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber));
        Cursor c = context.getContentResolver().query(uri, LOOKUP_PROJECTION, null, null, null);
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                mContactId = c.getLong(0);
                String name = c.getString(1);
                if (!TextUtils.isEmpty(name)) {
                    mName = name;
                }
                mLabel = Phone.getTypeLabel(context.getResources(), c.getInt(2), c.getString(3));
                mLookupNumber = c.getString(4);
            }
        } finally {
            c.close();
        }
    }

    private static boolean isPhoneNumber(String number) {
        for (int i = 0; i < number.length(); i++) {
            if (Character.isDigit(number.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public String getNumber() {
        return mNumber;
    }

    /** The number as the contacts store holds it, or the given number if none matched. */
    String getLookupNumber() {
        return mLookupNumber != null ? mLookupNumber : mNumber;
    }

    public String getName() {
        return mName;
    }

    public String getNameAndNumber() {
        if (mContactId > 0 && !mName.equals(mNumber)) {
            return mName + " (" + mNumber + ")";
        }
        return mNumber;
    }

    /** The phone type label ("Mobile", "Work", ...) of a stored contact, else null. */
    public CharSequence getLabel() {
        return mLabel;
    }

    public long getContactId() {
        return mContactId;
    }

    /** The contact's photo as a BitmapDrawable, or dflt when there is none. */
    public Drawable getAvatar(Context context, Drawable dflt) {
        if (!mAvatarLoaded && mContactId > 0) {
            mAvatarLoaded = true;
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
            InputStream in = null;
            try {
                in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
                if (in != null) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    if (b != null) {
                        mAvatar = new BitmapDrawable(context.getResources(), b);
                    }
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return mAvatar != null ? mAvatar : dflt;
    }

    @Override
    public String toString() {
        return mName;
    }
}
