package com.norlarel.belreren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;

import com.android.providers.contacts.ContactsStub;
import com.belreren.dynavox.phone.R;
import com.norlarel.belreren.ui.FragmentCompose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Compose and share: recipients, the invalid-recipient dialogs and the send. */
@RunWith(RobolectricTestRunner.class)
public class TabComposeTest extends TabBase {

    ComposeActivity open(Class<? extends ComposeActivity> cls, Intent intent) {
        ComposeActivity a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    static RecipientsEditor recipients(Activity a) {
        return a.findViewById(R.id.recipients_editor);
    }

    static EditText text(Activity a) {
        return a.findViewById(R.id.text_editor);
    }

    @Test
    public void recipientsFromSuggestionsAndPickerThenSend() {
        ContactsStub.addContact("Alice", "5551234");
        ContactsStub.addContact("Bob", "5559999");
        ComposeActivity a = open(ComposeActivity.class, new Intent(app, ComposeActivity.class));
        RecipientsEditor to = recipients(a);
        RecipientsAdapter suggestions = (RecipientsAdapter) to.getAdapter();
        Cursor c = suggestions.runQueryOnBackgroundThread("ali");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Alice <5551234>", suggestions.convertToString(c).toString());
        to.setText(suggestions.convertToString(c) + ", ");

        a.findViewById(R.id.compose_btn_picker).performClick();
        Intent pick = nextActivity(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Cursor bob = app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID },
                Phone.NUMBER + "=?", new String[] { "5559999" }, null);
        bob.moveToFirst();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, bob.getLong(0))));
        assertEquals("Alice <5551234>, Bob <5559999>, ", to.getText().toString());

        text(a).setText("hi both");
        a.findViewById(R.id.btn_send).performClick();
        Intent send = nextService(8);
        assertArrayEquals(new String[] { "5551234", "5559999" }, send.getStringArrayExtra("number"));
        assertEquals("hi both", send.getStringExtra("message"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void invalidRecipientsAskBeforeSending() {
        ComposeActivity a = open(ComposeActivity.class, new Intent(app, ComposeActivity.class));
        recipients(a).setText("nobody");
        text(a).setText("hi");
        a.findViewById(R.id.btn_send).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cannot_send_message), shadowOf(d).getTitle().toString());
        assertNull(nextService(8));

        recipients(a).setText("nobody, 5551234");
        a.findViewById(R.id.btn_send).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.has_invalid_recipient, "nobody"), shadowOf(d).getTitle().toString());
        assertNull(nextService(8));
        confirmLatestDialog();
        assertTrue(nextService(8) != null);
    }

    @Test
    public void sharedTextAndAddressOpenComposeFilledIn() {
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, ShareActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        ComposeActivity a = open(ShareActivity.class, share);
        assertEquals("look at this", text(a).getText().toString());

        Intent sendTo = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:5551234"))
                .setClass(app, ShareActivity.class);
        assertEquals("5551234, ", recipients(open(ShareActivity.class, sendTo)).getText().toString());
    }
}
