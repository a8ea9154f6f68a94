package com.norlarel.belreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStub;
import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.ui.FragmentInbox;
import com.norlarel.belreren.util.Conversation;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tablet's inbox: thread rows, privacy mode and the long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class TabInboxTest extends TabBase {
    SMSActivityTab activity;
    FragmentInbox inbox;
    long alice, bob;

    void open() {
        ContactsStub.addContact("Alice", "5551234");
        alice = sms("5551234", "hi :-)", 1000, DbHelper.TYPE_RECEIVED)[1];
        sms("5551234", "there", 2000, DbHelper.TYPE_RECEIVED);
        bob = sms("5559999", "plain", 3000, DbHelper.TYPE_SENT)[1];
        Conversation.getStrict(app, bob).setDraft("later", 4000);
        activity = Robolectric.buildActivity(SMSActivityTab.class).setup().get();
        idle();
        inbox = (FragmentInbox) activity.getSupportFragmentManager().findFragmentById(R.id.inbox);
    }

    View row(long threadId) {
        ListView lv = inbox.getListView();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItemId(i) == threadId)
                return a.getView(i, null, lv);
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowNameSnippetDraftDateAndUnreadCount() {
        open();
        assertEquals(2, inbox.getListView().getAdapter().getCount());
        View a = row(alice);
        assertEquals("Alice", text(a, R.id.inbox_item_name));
        assertEquals("2", text(a, R.id.inbox_item_counter));
        assertEquals(View.VISIBLE, a.findViewById(R.id.inbox_item_counter).getVisibility());
        assertTrue(text(a, R.id.inbox_item_date).length() > 0);
        assertEquals("there", text(a, R.id.inbox_item_text));
        View b = row(bob);
        assertEquals("5559999", text(b, R.id.inbox_item_name));
        assertEquals(app.getString(R.string.draft), text(b, R.id.inbox_item_text));
        assertEquals(View.GONE, b.findViewById(R.id.inbox_item_counter).getVisibility());

        // a snippet's smileys become images
        sms("5551234", "bye :-)", 5000, DbHelper.TYPE_RECEIVED);
        DbHelper.notify(app);
        idle();
        CharSequence snippet = ((TextView) row(alice).findViewById(R.id.inbox_item_text)).getText();
        assertEquals(1, ((Spanned) snippet).getSpans(0, snippet.length(), ImageSpan.class).length);

        // privacy mode hides the snippets
        Prefs.getSharedPreferences(app).edit().putBoolean(app.getString(R.string.PREFS_PRIVINBOX), true).commit();
        Prefs.updatePrefs(app);
        assertEquals("", text(row(alice), R.id.inbox_item_text));
        assertEquals("Alice", text(row(alice), R.id.inbox_item_name));
    }

    @Test
    public void longPressMenuRefreshesContactsDeletesAndMarksRead() {
        open();
        // refresh contacts shows a contact added since the rows were bound
        ContactsStub.addContact("Bob", "5559999");
        inbox.onContextItemSelected(rowItem(R.id.menu_inbox_contacts, 0, bob));
        idle();
        assertEquals("Bob", text(row(bob), R.id.inbox_item_name));

        inbox.onContextItemSelected(rowItem(R.id.options_mark_read, 0, alice));
        confirmLatestDialog();
        assertEquals(0, db.getThread(alice).getInt(6));

        inbox.onContextItemSelected(rowItem(R.id.menu_inbox_delete, 0, alice));
        confirmLatestDialog();
        assertEquals(0, db.getThread(alice).getCount());
        assertEquals(1, db.getThread(bob).getCount());

        inbox.onContextItemSelected(rowItem(R.id.menu_inbox_delete_all, 0, bob));
        confirmLatestDialog();
        assertEquals(0, DbHelper.queryThreads(null, null).getCount());
    }
}
