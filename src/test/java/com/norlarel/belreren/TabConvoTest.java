package com.norlarel.belreren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStub;
import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.ui.AttachmentEditor;
import com.norlarel.belreren.ui.FragmentConvo;
import com.norlarel.belreren.ui.FragmentInbox;
import com.norlarel.belreren.ui.InboxAdapter;
import com.norlarel.belreren.ui.RecipientListActivity;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.Parser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** A conversation: opening it from the inbox, sending, smileys, its menus and drafts. */
@RunWith(RobolectricTestRunner.class)
public class TabConvoTest extends TabBase {
    long thread, first;

    void store() {
        ContactsStub.addContact("Alice", "5551234");
        long[] r = sms("5551234", "hello", 1000, DbHelper.TYPE_RECEIVED);
        first = r[0];
        thread = r[1];
        sms("5551234", "answer", 2000, DbHelper.TYPE_SENT);
    }

    static FragmentConvo convo(android.support.v4.app.FragmentActivity a) {
        return (FragmentConvo) a.getSupportFragmentManager().findFragmentById(R.id.convo);
    }

    static EditText editor(FragmentConvo f) {
        return f.getView().findViewById(R.id.text_editor);
    }

    ActivityController<ConvoActivity> openFromInbox() {
        store();
        SMSActivityTab tab = Robolectric.buildActivity(SMSActivityTab.class).setup().get();
        idle();
        ListView lv = ((FragmentInbox) tab.getSupportFragmentManager().findFragmentById(R.id.inbox)).getListView();
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, thread);
        Intent i = nextActivity(tab);
        assertEquals(ConvoActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<ConvoActivity> c = Robolectric.buildActivity(ConvoActivity.class, i).setup();
        idle();
        return c;
    }

    @Test
    public void singlePaneOpensShowsSendsAndMarksRead() {
        ConvoActivity a = openFromInbox().get();
        FragmentConvo f = convo(a);
        assertEquals(2, f.getListView().getAdapter().getCount());
        assertEquals("Alice", a.getActionBar().getTitle().toString());

        // reading the thread marks it read and tells the phone
        focus(a);
        assertEquals(0, db.getThread(thread).getInt(6));
        Intent read = nextService(17);
        assertEquals(Parser.sendRead("5551234"), read.getStringExtra("message"));

        editor(f).setText("yo");
        f.getView().findViewById(R.id.btn_send).performClick();
        Intent send = nextService(8);
        assertArrayEquals(new String[] { "5551234" }, send.getStringArrayExtra("number"));
        assertEquals("yo", send.getStringExtra("message"));
        assertEquals(thread, send.getLongExtra("threadId", -1));
        assertEquals("", editor(f).getText().toString());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void dualPaneOpensTheThreadBesideTheInbox() {
        store();
        Intent i = new Intent(app, SMSActivityTab.class)
                .putExtra("com.belreren.intent.extra.THREAD", thread);
        SMSActivityTab tab = Robolectric.buildActivity(SMSActivityTab.class, i).setup().get();
        idle();
        FragmentConvo f = convo(tab);
        assertEquals(thread, f.getConvo().getThreadId());
        // shown is read: the unread count clears and the phone is told at once
        assertEquals(0, db.getThread(thread).getInt(6));
        assertEquals(Parser.sendRead("5551234"), nextService(17).getStringExtra("message"));
        assertEquals(2, f.getListView().getAdapter().getCount());
        FragmentInbox inbox = (FragmentInbox) tab.getSupportFragmentManager().findFragmentById(R.id.inbox);
        assertEquals(thread, ((InboxAdapter) inbox.getListAdapter()).selectedId);
        // a tap on the inbox loads the thread in place
        f.closeConvo();
        ListView lv = inbox.getListView();
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, thread);
        assertNull(nextActivity(tab));
        assertEquals(thread, f.getConvo().getThreadId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageIsAttachedAndSentAsMms() throws Exception {
        ConvoActivity a = openFromInbox().get();
        FragmentConvo f = convo(a);
        File file = new File(app.getCacheDir(), "pic.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        f.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AttachmentEditor attachment = f.getView().findViewById(R.id.attachment_editor);
        for (int i = 0; i < 250 && !attachment.ifAttachment(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(attachment.ifAttachment());
        assertEquals("MMS", ((Button) f.getView().findViewById(R.id.btn_send)).getText().toString());
        attachment.findViewById(R.id.view_image_button).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, nextActivity(a).getAction());

        editor(f).setText("look");
        f.getView().findViewById(R.id.btn_send).performClick();
        Intent mms = nextService(21);
        Cursor row = db.getMsg(mms.getLongExtra("message", -1));
        assertEquals("look", row.getString(row.getColumnIndex("text")));
        assertEquals("image/jpeg", row.getString(row.getColumnIndex("ct")));
        assertTrue(app.getFileStreamPath(row.getString(row.getColumnIndex("img"))).length() > 0);
        assertTrue(!attachment.ifAttachment());

        // a video from the attach dialog's third row goes as it is, with its own type
        File video = new File(app.getCacheDir(), "clip.mp4");
        byte[] clip = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
        Files.write(video.toPath(), clip);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        f.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        for (int i = 0; i < 250 && !attachment.ifAttachment(); i++) {
            Thread.sleep(20);
            idle();
        }
        editor(f).setText("clip");
        f.getView().findViewById(R.id.btn_send).performClick();
        row = db.getMsg(nextService(21).getLongExtra("message", -1));
        assertEquals("video/mp4", row.getString(row.getColumnIndex("ct")));
        assertArrayEquals(clip, Files.readAllBytes(app.getFileStreamPath(row.getString(row.getColumnIndex("img"))).toPath()));
    }

    @Test
    public void smileysComeFromThePopupAndTheDialog() {
        FragmentConvo f = convo(openFromInbox().get());
        f.getView().findViewById(R.id.btn_smiley).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((android.view.ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(0).performClick();
        String[] texts = app.getResources().getStringArray(R.array.default_smiley_texts);
        assertEquals(texts[0], editor(f).getText().toString());

        f.onOptionsItemSelected(new RoboMenuItem(R.id.options_smiley));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(texts[0] + texts[1], editor(f).getText().toString());
    }

    @Test
    public void messageMenuCopiesForwardsResendsShowsAndDeletes() {
        ConvoActivity a = openFromInbox().get();
        FragmentConvo f = convo(a);
        f.onContextItemSelected(rowItem(R.id.menu_sms_copy, 0, first));
        assertEquals("hello", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        f.onContextItemSelected(rowItem(R.id.menu_sms_forward, 0, first));
        Intent fwd = nextActivity(a);
        assertEquals(ComposeActivity.class.getName(), fwd.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, fwd.getAction());
        assertEquals("hello", fwd.getStringExtra(Intent.EXTRA_TEXT));

        f.onContextItemSelected(rowItem(R.id.menu_sms_resend, 0, first));
        Intent resend = nextService(8);
        assertEquals("hello", resend.getStringExtra("message"));
        assertArrayEquals(new String[] { "5551234" }, resend.getStringArrayExtra("number"));

        f.onContextItemSelected(rowItem(R.id.menu_sms_view, 0, first));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        f.onContextItemSelected(rowItem(R.id.menu_sms_delete, 0, first));
        confirmLatestDialog();
        assertEquals(0, db.getMsg(first).getCount());
        assertEquals(1, f.getListView().getAdapter().getCount());
    }

    @Test
    public void threadMenuDeletesTheThreadAndShowsTheGroup() {
        long group = sms("111; 222", "to all", 500, DbHelper.TYPE_SENT)[1];
        ConvoActivity a = openFromInbox().get();
        FragmentConvo f = convo(a);
        f.loadConvo(group);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.options_view_group));
        Intent i = nextActivity(a);
        assertEquals(RecipientListActivity.class.getName(), i.getComponent().getClassName());
        RecipientListActivity list = Robolectric.buildActivity(RecipientListActivity.class, i).setup().get();
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals("2 recipients", list.getTitle().toString());

        f.onOptionsItemSelected(new RoboMenuItem(R.id.options_delete_thread));
        confirmLatestDialog();
        assertEquals(0, db.getThread(group).getCount());
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void dualPaneKeepsTheUnsentReplyAsDraftOnLeaving() {
        store();
        ActivityController<SMSActivityTab> c = Robolectric.buildActivity(SMSActivityTab.class).setup();
        idle();
        ListView lv = ((FragmentInbox) c.get().getSupportFragmentManager().findFragmentById(R.id.inbox)).getListView();
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, thread);
        editor(convo(c.get())).setText("unsent");
        c.get().onBackPressed();
        c.pause().stop().destroy();
        assertEquals("unsent", db.getDraft(thread));

        SMSActivityTab again = Robolectric.buildActivity(SMSActivityTab.class).setup().get();
        idle();
        lv = ((FragmentInbox) again.getSupportFragmentManager().findFragmentById(R.id.inbox)).getListView();
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(app.getString(R.string.draft), ((TextView) row.findViewById(R.id.inbox_item_text)).getText().toString());
        lv.performItemClick(row, 0, thread);
        assertEquals("unsent", editor(convo(again)).getText().toString());
    }

    @Test
    public void unsentTextIsKeptAsDraftOnLeaving() {
        ActivityController<ConvoActivity> c = openFromInbox();
        editor(convo(c.get())).setText("unsent");
        c.pause().stop();
        assertEquals("unsent", db.getDraft(thread));

        Intent i = new Intent(app, ConvoActivity.class).putExtra("com.belreren.intent.extra.THREAD", thread);
        ConvoActivity again = Robolectric.buildActivity(ConvoActivity.class, i).setup().get();
        idle();
        assertEquals("unsent", editor(convo(again)).getText().toString());
    }
}
