package com.norlarel.belreren.widget;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.norlarel.belreren.SMSActivityTab;
import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.DbHelper;
import com.belreren.dynavox.phone.R;

/**
 * DashClock extension: the missed calls not yet seen, from the app's call log. None hides it.
 */
public class DashClockCallsService extends DashClockExtension {

    @Override
    protected void onInitialize(boolean isReconnect) {
        addWatchContentUris(new String[] { DbHelper.Calls.CONTENT_URI_STRING });
    }

    @Override
    protected void onUpdateData(int reason) {
        int count = 0;
        StringBuilder names = new StringBuilder();
        Cursor c = DbHelper.queryCalls(new String[] { DbHelper.Calls.NUMBER },
                DbHelper.Calls.NEW + "!=0 AND " + DbHelper.Calls.TYPE + "=" + DbHelper.Calls.MISSED_TYPE);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    count++;
                    String name = Contact.get(c.getString(0), false).getName();
                    if (names.indexOf(name) < 0) {
                        if (names.length() > 0)
                            names.append(", ");
                        names.append(name);
                    }
                }
            } finally {
                c.close();
            }
        }

        publishUpdate(new ExtensionData()
                .visible(count > 0)
                .icon(R.drawable.stat_notify_missed_call)
                .status(Integer.toString(count))
                .expandedTitle(getResources().getQuantityString(R.plurals.dashclock_notif_title_calls, count, count))
                .expandedBody(TextUtils.isEmpty(names) ? null : names.toString())
                .clickIntent(new Intent(this, SMSActivityTab.class)));
    }
}
