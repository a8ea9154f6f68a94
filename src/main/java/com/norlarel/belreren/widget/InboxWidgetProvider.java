package com.norlarel.belreren.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;

import com.norlarel.belreren.ComposeActivity;
import com.norlarel.belreren.MainActivity;
import com.norlarel.belreren.SMSActivityTab;
import com.norlarel.belreren.ui.ThemeLoader;
import com.norlarel.belreren.util.Conversation;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.MessageUtils;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

/**
 * Home-screen inbox: the unread count and the latest threads from the app's database. A tap on
 * the header opens the app, on a thread opens that conversation.
 */
public class InboxWidgetProvider extends AppWidgetProvider {
    private static final int MAX_THREADS = 5;

    /**
     * Rebuilds every placed inbox widget; DbHelper calls it whenever the messages change.
     */
    public static void notifyDatasetChanged(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null)
            return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, InboxWidgetProvider.class));
        if (ids != null && ids.length > 0)
            manager.updateAppWidget(ids, buildViews(context));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    static RemoteViews buildViews(Context context) {
        String pkg = context.getPackageName();
        boolean dark = Prefs.getPreferences(context).getTheme() == ThemeLoader.THEME_DARK;
        DbHelper db = DbHelper.getInstance();
        if (db == null)
            return new RemoteViews(pkg, dark ? R.layout.widget_inbox_loading_dark : R.layout.widget_inbox_loading);

        RemoteViews views = new RemoteViews(pkg, dark ? R.layout.widget_inbox_dark : R.layout.widget_inbox);
        views.setOnClickPendingIntent(R.id.widget_header,
                PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
        views.setOnClickPendingIntent(R.id.widget_compose,
                PendingIntent.getActivity(context, 0, new Intent(context, ComposeActivity.class), 0));
        views.removeAllViews(R.id.conversation_list);

        int unread = 0;
        int rows = 0;
        Cursor c = db.getThreads();
        if (c != null) {
            try {
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    Conversation conv = Conversation.from(context, c);
                    unread += conv.getNewMessageCount();
                    if (rows < MAX_THREADS) {
                        views.addView(R.id.conversation_list, buildRow(context, conv, dark));
                        rows++;
                    }
                }
            } finally {
                c.close();
            }
        }
        views.setTextViewText(R.id.widget_unread_count, Integer.toString(unread));
        views.setViewVisibility(R.id.widget_unread_count, unread > 0 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_loading, rows == 0 ? View.VISIBLE : View.GONE);
        return views;
    }

    private static RemoteViews buildRow(Context context, Conversation conv, boolean dark) {
        RemoteViews row = new RemoteViews(context.getPackageName(), dark ? R.layout.widget_inbox_convo_dark : R.layout.widget_inbox_convo);
        boolean unread = conv.hasUnreadMessages();
        row.setViewVisibility(R.id.widget_unread_background, unread ? View.VISIBLE : View.GONE);
        row.setViewVisibility(R.id.widget_read_background, unread ? View.GONE : View.VISIBLE);
        row.setTextViewText(R.id.from, conv.getRecipients().getCommaSepNames());
        row.setTextViewText(R.id.date, MessageUtils.formatTimeStampString(context, conv.getDate()));
        CharSequence subject;
        if (Prefs.sInboxPrivacy)
            subject = null;
        else if (conv.hasDraft())
            subject = context.getString(R.string.draft);
        else
            subject = conv.getSnippet();
        row.setTextViewText(R.id.subject, subject);

        long threadId = conv.getThreadId();
        Intent intent = new Intent(context, SMSActivityTab.class)
                .setData(ContentUris.withAppendedId(DbHelper.CONTENT_URI, threadId))
                .putExtra(SMSActivityTab.EXTRA_THREAD, threadId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        row.setOnClickPendingIntent(R.id.widget_conversation,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return row;
    }
}
