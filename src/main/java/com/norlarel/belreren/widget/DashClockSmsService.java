package com.norlarel.belreren.widget;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.norlarel.belreren.SMSActivityTab;
import com.norlarel.belreren.util.ContactList;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

/**
 * DashClock extension: the unread messages in the app's database, counted as messages or, by the
 * prefs_dashclock setting, as conversations. Nothing unread hides it.
 */
public class DashClockSmsService extends DashClockExtension {
    public static final String PREF_COUNT = "dashclockSmsCount";
    private static final String COUNT_THREADS = "1";

    @Override
    protected void onInitialize(boolean isReconnect) {
        addWatchContentUris(new String[] { DbHelper.CONTENT_URI_STRING });
    }

    @Override
    protected void onUpdateData(int reason) {
        int messages = 0;
        int threads = 0;
        StringBuilder names = new StringBuilder();
        Cursor c = DbHelper.queryThreads(new String[] { DbHelper.Threads.NUMBER, DbHelper.Threads.NEW },
                DbHelper.Threads.NEW + ">0");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    messages += c.getInt(1);
                    threads++;
                    if (names.length() > 0)
                        names.append(", ");
                    names.append(ContactList.getByNumbers(c.getString(0), false, false).getCommaSepNames());
                }
            } finally {
                c.close();
            }
        }

        boolean byThreads = COUNT_THREADS.equals(Prefs.getSharedPreferences(this).getString(PREF_COUNT, "0"));
        int count = byThreads ? threads : messages;
        publishUpdate(new ExtensionData()
                .visible(count > 0)
                .icon(R.drawable.stat_notify_sms)
                .status(Integer.toString(count))
                .expandedTitle(getResources().getQuantityString(
                        byThreads ? R.plurals.dashclock_notif_title_threads : R.plurals.dashclock_notif_title_sms, count, count))
                .expandedBody(TextUtils.isEmpty(names) ? null : names.toString())
                .clickIntent(new Intent(this, SMSActivityTab.class)));
    }
}
