package com.norlarel.belreren;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norlarel.belreren.ui.FragmentCompose;
import com.belreren.dynavox.phone.R;

/**
 * Suggests phone numbers from the contacts store whose name or number contains what was typed in
 * the recipients field. A chosen row becomes "Name <number>".
 */
public class RecipientsAdapter extends ResourceCursorAdapter {
    public RecipientsAdapter(Context context) {
        super(context, R.layout.recipient_filter_item, null, 0);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        final String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        final String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
        if (TextUtils.isEmpty(name)) {
            return number;
        }
        return name + " <" + number + ">";
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.name)).setText(
                cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
        ((TextView) view.findViewById(R.id.number)).setText(
                cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        final int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
        ((TextView) view.findViewById(R.id.label)).setText(
                type >= 0 && type < FragmentCompose.NUMBER_TYPES.length ? FragmentCompose.NUMBER_TYPES[type] : "");
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }
        if (TextUtils.isEmpty(constraint)) {
            return null;
        }
        final Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(constraint.toString().trim()));
        return mContext.getContentResolver().query(uri, FragmentCompose.CONTACT_PROJECTION, null, null,
                Phone.DISPLAY_NAME);
    }
}
