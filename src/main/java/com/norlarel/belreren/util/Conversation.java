package com.norlarel.belreren.util;

import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * A thread of the app's own threads table (DbHelper), with its recipients resolved to contacts.
 * Conversations are cached by thread id; init() fills the cache in the background.
 */
public class Conversation {

    // Columns of DbHelper.getThreads()/getThread(): _id, number, lastText, draft, date, count, new
    private static final int COL_ID = 0;
    private static final int COL_NUMBER = 1;
    private static final int COL_LASTTEXT = 2;
    private static final int COL_DRAFT = 3;
    private static final int COL_DATE = 4;
    private static final int COL_NEW = 6;

    private static final HashMap<Long, Conversation> sCache = new HashMap<Long, Conversation>();
    private static volatile boolean sLoading = false;

    private final long mThreadId;
    private String mNumbers;
    private ContactList mRecipients;
    private String mSnippet;
    private String mDraft;
    private long mDate;
    private int mNewCount;

    private Conversation(long threadId) {
        mThreadId = threadId;
    }

    public static void init(final Context context) {
        sLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cursor c = DbHelper.getInstance().getThreads();
                    try {
                        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                            from(context, c);
                        }
                    } finally {
                        c.close();
                    }
                } finally {
                    sLoading = false;
                }
            }
        }, "Conversation.init").start();
    }

    public static void release() {
        synchronized (sCache) {
            sCache.clear();
        }
    }

    public static boolean loadingThreads() {
        return sLoading;
    }

    public static void delete(long threadId) {
        synchronized (sCache) {
            sCache.remove(threadId);
        }
    }

    public static void deleteAll() {
        synchronized (sCache) {
            sCache.clear();
        }
    }

    /** The conversation of a getThreads() row. */
    public static Conversation from(Context context, Cursor cursor) {
        long threadId = cursor.getLong(COL_ID);
        synchronized (sCache) {
            Conversation conv = sCache.get(threadId);
            if (conv == null) {
                conv = new Conversation(threadId);
                sCache.put(threadId, conv);
            }
            conv.fill(cursor);
            return conv;
        }
    }

    /** The conversation with this thread id, or null if there is no such thread. */
    public static Conversation getStrict(Context context, long threadId) {
        Cursor c = DbHelper.getInstance().getThread(threadId);
        try {
            return c.getCount() > 0 ? from(context, c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The thread of these recipients (the same numbers in the same order, phone numbers compared
     * as the platform does, so "+1 555-123-4567" matches "5551234567"), created if there is none.
     */
    public static Conversation get(Context context, ContactList recipients, boolean canBlock) {
        String[] numbers = recipients.getNumbers();
        DbHelper dbHelper = DbHelper.getInstance();
        Cursor c = dbHelper.getThreads();
        try {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                if (sameRecipients(numbers, c.getString(COL_NUMBER))) {
                    return from(context, c);
                }
            }
        } finally {
            c.close();
        }
        LinkedHashSet<String> set = new LinkedHashSet<String>();
        for (String number : numbers) {
            set.add(number);
        }
        long threadId = dbHelper.createThread(set);
        return getStrict(context, threadId);
    }

    private static boolean sameRecipients(String[] numbers, String stored) {
        String[] other = TextUtils.isEmpty(stored) ? new String[0] : stored.split(";");
        if (other.length != numbers.length) {
            return false;
        }
        for (int i = 0; i < numbers.length; i++) {
            String a = numbers[i];
            String b = other[i].trim();
            if (!a.equals(b) && !(PhoneNumberUtils.isWellFormedSmsAddress(a)
                    && PhoneNumberUtils.isWellFormedSmsAddress(b) && PhoneNumberUtils.compare(a, b))) {
                return false;
            }
        }
        return true;
    }

    private void fill(Cursor c) {
        mNumbers = c.getString(COL_NUMBER);
        // Contacts come from Contact's cache, so a refresh after invalidateCache() looks them up anew.
        mRecipients = ContactList.getByNumbers(mNumbers, false, false);
        mSnippet = c.getString(COL_LASTTEXT);
        mDraft = c.getString(COL_DRAFT);
        mDate = c.getLong(COL_DATE);
        mNewCount = c.getInt(COL_NEW);
    }

    public long getThreadId() {
        return mThreadId;
    }

    public ContactList getRecipients() {
        return mRecipients;
    }

    public boolean hasUnreadMessages() {
        return mNewCount > 0;
    }

    public int getNewMessageCount() {
        return mNewCount;
    }

    public long getDate() {
        return mDate;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** An empty draft counts as none. */
    public boolean hasDraft() {
        return !TextUtils.isEmpty(mDraft);
    }

    /** Returns the draft and clears it from the thread. */
    public String removeDraft() {
        String draft = mDraft;
        DbHelper.getInstance().deleteDraft(mThreadId);
        mDraft = "";
        return draft;
    }

    public void setDraft(String text, long date) {
        DbHelper.getInstance().insertDraft(mThreadId, text, date);
        mDraft = text;
        mDate = date;
    }

    /** True if the thread had unread messages. */
    public boolean markAsRead() {
        mNewCount = 0;
        return DbHelper.getInstance().markRead(mThreadId);
    }
}
