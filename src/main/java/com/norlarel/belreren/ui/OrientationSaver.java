/*
 * Holds one snapshot of a thread id, a text string and a dual-pane flag in a static field. save
 * stores the values, getSaved reads them back, and clearSaved drops them. save updates the
 * existing instance in place when there is one, so a reference returned earlier by getSaved sees
 * later saves.
 */
package com.norlarel.belreren.ui;

public class OrientationSaver {
    private static OrientationSaver sInstance;

    private long mThreadId;
    private String mText;
    private boolean mDualPane;

    public static void clearSaved() {
        sInstance = null;
    }

    public static OrientationSaver getSaved() {
        return sInstance;
    }

    public static void save(long threadId, String text, boolean dualPane) {
        // A thread id of -1 with null text counts as nothing to keep, so the snapshot is dropped.
        // A -1 id with non-null text is still stored.
        if (threadId == -1 && text == null) {
            sInstance = null;
        } else {
            if (sInstance == null) {
                sInstance = new OrientationSaver(threadId, text, dualPane);
            } else {
                sInstance.mThreadId = threadId;
                sInstance.mText = text;
                sInstance.mDualPane = dualPane;
            }
        }
    }

    public OrientationSaver(long threadId, String text, boolean dualPane) {
        mThreadId = threadId;
        mText = text;
        mDualPane = dualPane;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public String getText() {
        return mText;
    }

    public boolean getDualPane() {
        return mDualPane;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("threadId=");
        sb.append(mThreadId);
        sb.append(", text=");
        sb.append(mText);
        sb.append(", dualPane=");
        sb.append(mDualPane);
        return sb.toString();
    }
}
