/*
 * Binds rows of a message cursor into list items showing the contact name, the message body and a
 * status-plus-date line. newView inflates the row layout and attaches an InboxCache holding its
 * three TextViews and reusable char buffers. bindView reads that cache on every bind, including
 * recycled rows, instead of finding the views again.
 */
package com.norlarel.belreren;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarel.belreren.util.DbHelper;
import com.belreren.dynavox.phone.R;

public class PhoneAdapter extends ResourceCursorAdapter {

    private static final int mFormatFlags = DateUtils.FORMAT_ABBREV_ALL |
            DateUtils.FORMAT_NO_MIDNIGHT |
            DateUtils.FORMAT_NO_NOON |
            DateUtils.FORMAT_CAP_AMPM |
            DateUtils.FORMAT_SHOW_DATE |
            DateUtils.FORMAT_SHOW_TIME;

    public PhoneAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is set only in newView, so every view bound here must have been created by this
        // adapter.
        final InboxCache holder = (InboxCache) view.getTag();

        // Column 2: message body
        cursor.copyStringToBuffer(2, holder.messageBuffer);
        // copyStringToBuffer reuses the holder's buffer, growing it when the text is longer, and
        // sizeCopied gives the valid length, so binding allocates no String for the body or name.
        holder.messageView.setText(holder.messageBuffer.data, 0, holder.messageBuffer.sizeCopied);

        // Column 1: contact name
        cursor.copyStringToBuffer(1, holder.nameBuffer);
        holder.nameView.setText(holder.nameBuffer.data, 0, holder.nameBuffer.sizeCopied);

        StringBuilder dateString = new StringBuilder(20);

        // Column 4: message type
        int type = cursor.getInt(4);

        // The two checks are independent. A sent row reads "Sent" followed by a space and the
        // formatted time, and a type matching none of the constants leaves the line starting with
        // a bare space.
        if (type == DbHelper.TYPE_SENT) {
            dateString.append("Sent");
        } else if (type == DbHelper.TYPE_RECEIVED || type == DbHelper.TYPE_MMS_RECEIVED) {
            dateString.append("Received");
        }

        if (type == DbHelper.TYPE_SENDING) {
            dateString.append("Sending");
        } else if (type == DbHelper.TYPE_FAILED) {
            dateString.append("Failed");
        }

        dateString.append(" ");

        // Column 3: timestamp
        long date = cursor.getLong(3);
        dateString.append(DateUtils.formatDateTime(context, date, mFormatFlags));
        holder.dateView.setText(dateString);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = super.newView(context, cursor, parent);

        final InboxCache cache = new InboxCache();

        cache.nameView = (TextView) view.findViewById(R.id.sync_item_name);
        cache.dateView = (TextView) view.findViewById(R.id.sync_item_date);
        cache.messageView = (TextView) view.findViewById(R.id.sync_item_text);
        view.setTag(cache);

        return view;
    }

    /**
     * Per-row holder stored as the view tag. The buffer sizes are only starting capacities, since
     * copyStringToBuffer enlarges them as needed.
     */
    static final class InboxCache {
        public CharArrayBuffer nameBuffer = new CharArrayBuffer(10);
        public CharArrayBuffer messageBuffer = new CharArrayBuffer(128);
        public TextView messageView;
        public TextView nameView;
        public TextView dateView;
    }
}
