package com.norlarel.belreren.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.android.providers.contacts.ContactsStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** Names, labels and photos from the tablet's contacts, and what shows when there is no contact. */
@RunWith(RobolectricTestRunner.class)
public class DataContactTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DataStoreTest.freshStore(app);
    }

    @Test
    public void lookupByNumberWithNameFallback() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        long ann = ContactsStub.addContact("Ann Lee", "+1 (555) 123-4567", Phone.TYPE_WORK, png.toByteArray());

        // the number as the phone sends it matches the stored, formatted one
        Contact c = Contact.get("5551234567", true);
        assertEquals("Ann Lee", c.getName());
        assertEquals("5551234567", c.getNumber());
        assertEquals("Ann Lee (5551234567)", c.getNameAndNumber());
        assertEquals("Work", c.getLabel().toString());
        assertEquals(ann, c.getContactId());
        assertTrue(c.getAvatar(app, null) instanceof BitmapDrawable);
        assertSame(c, Contact.get(" 5551234567 ", false));

        Drawable dflt = new ColorDrawable();
        for (String number : new String[] { "5550000", "Unknown", "Private", null }) {
            Contact none = Contact.get(number, false);
            String shown = number == null ? "" : number;
            assertEquals(shown, none.getName());
            assertEquals(shown, none.getNameAndNumber());
            assertNull(none.getLabel());
            assertSame(dflt, none.getAvatar(app, dflt));
        }

        // a contact added later shows once the cache is dropped (inbox "refresh contacts")
        ContactsStub.addContact("Bob", "5550000");
        assertEquals("5550000", Contact.get("5550000", false).getName());
        CacheManager.invalidateContacts();
        assertEquals("Bob", Contact.get("5550000", false).getName());
    }

    @Test
    public void recipientListsAndThreadMatching() {
        ContactsStub.addContact("Ann", "5551111");
        ContactList cl = ContactList.getByNumbers("5551111;555-2222; 5551111;", true, false);
        assertEquals(2, cl.size());
        assertArrayEquals(new String[] { "5551111", "555-2222" }, cl.getNumbers());
        assertArrayEquals(new String[] { "5551111", "5552222" }, cl.getNumbers(true));
        assertEquals("Ann, 555-2222", cl.getCommaSepNames());

        Conversation conv = Conversation.get(app, cl, true);
        // the same numbers written otherwise find the same thread; one of them alone does not
        assertEquals(conv.getThreadId(), Conversation.get(app, ContactList.getByNumbers(
                new String[] { "555-1111", "5552222" }, true), true).getThreadId());
        assertTrue(conv.getThreadId() != thread("5551111"));
        assertTrue(thread("Unknown") != thread("Private"));
        assertEquals(thread("Unknown"), thread("Unknown"));
    }

    long thread(String number) {
        return Conversation.get(app, ContactList.getByNumbers(number, true, false), true).getThreadId();
    }

    @Test
    public void smileysBecomeImages() {
        SmileyParser.init(app);
        SpannableStringBuilder b = SmileyParser.getInstance().addSmileySpans("hi :-) <3 :-\\ x");
        ImageSpan[] spans = b.getSpans(0, b.length(), ImageSpan.class);
        assertEquals(3, spans.length);
        assertEquals(3, b.getSpanStart(spans[0]));
        assertEquals(0, SmileyParser.getInstance().addSmileySpans(null).length());
        assertEquals(SmileyParser.DEFAULT_SMILEY_RES_IDS.length,
                app.getResources().getStringArray(com.belreren.dynavox.phone.R.array.default_smiley_texts).length);
    }
}
