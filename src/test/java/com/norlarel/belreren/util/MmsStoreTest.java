package com.norlarel.belreren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.android.providers.telephony.SmsMmsProvider;
import com.norlarel.belreren.event.TransactionBundle;
import com.norlarel.belreren.ui.AttachmentEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The phone's MMS store as the app writes and reads it, and the image resize for an MMS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MmsStoreTest {
    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        Robolectric.setupContentProvider(SmsMmsProvider.class, SmsMmsProvider.AUTHORITY);
        ReflectionHelpers.setStaticField(DbHelper.class, "mInstance", null);
        DbHelper.init(app);
    }

    private String one(String uri, String column, String where) {
        Cursor c = cr.query(Uri.parse(uri), new String[]{column}, where, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void textMmsDraftKeepsTheTextAsAPart() {
        TransactionBundle b = DbHelper.getInstance().createTransactionBundle("5551; 5552", "hello",
                null, "text/plain", 9);
        Cursor log = DbHelper.getAllMessages("_id=" + b.getIdPhone());
        log.moveToFirst();
        assertEquals(6, log.getInt(log.getColumnIndexOrThrow("type")));
        assertEquals(1, log.getInt(log.getColumnIndexOrThrow("status")));
        log.close();
        assertEquals(9, b.getIdTab());

        String id = Uri.parse(b.getUri()).getLastPathSegment();
        assertEquals("3", one("content://mms/" + id, "msg_box", null));
        assertNull(one("content://mms/" + id, "sub", null));
        assertEquals("hello", one("content://mms/" + id + "/part", "text", "ct='text/plain'"));
        // the draft has its own thread of both recipients
        long thread = Long.parseLong(one("content://mms/" + id, "thread_id", null));
        assertEquals("5551; 5552", DbHelper.getSemicolSepNumbersForThreadAndroid(app, thread));
    }

    @Test
    public void readerSkipsUndownloadedMmsAndPutsTheLocalNumberFirst() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("5557");
        ContentValues cv = new ContentValues();
        cv.put("sub", "Hi");
        Uri msg = cr.insert(Uri.parse("content://mms/inbox"), cv);
        String id = msg.getLastPathSegment();
        for (Object[] a : new Object[][]{{"5555", 137}, {"5556", 151}, {"5557", 130}}) {
            cv = new ContentValues();
            cv.put("address", (String) a[0]);
            cv.put("type", (Integer) a[1]);
            cr.insert(Uri.parse("content://mms/" + id + "/addr"), cv);
        }
        cv = new ContentValues();
        cv.put("ct", "image/png");
        Uri part = cr.insert(Uri.parse("content://mms/" + id + "/part"), cv);
        try (OutputStream os = cr.openOutputStream(part)) {
            os.write(new byte[]{1, 2, 3});
        }
        // only a notification so far: nothing to forward
        assertNull(MmsReader.read(app, 0));

        cv = new ContentValues();
        cv.put("ct_t", "application/vnd.wap.multipart.related");
        cr.update(msg, cv, null, null);
        MmsReader r = MmsReader.read(app, 0);
        assertEquals("5555", r.mFrom);
        assertEquals("5557; 5556", r.mTo);
        assertEquals("<Subject: Hi> ", r.mText);
        assertEquals("image/png", r.mContentType);
        assertEquals("AQID", r.mData64.trim());
        assertNull(MmsReader.read(app, r.mId));
    }

    @Test
    public void attachedImageIsShrunkToTheMmsLimits() throws Exception {
        Bitmap big = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        big.eraseColor(0xff3366cc);
        File f = new File(app.getCacheDir(), "big.png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        MmsConfig.init(app, 2);
        AttachmentEditor editor = new AttachmentEditor(app, null);
        MessageUtils.resizeImageAsync(app, Uri.fromFile(f), new Handler(Looper.getMainLooper()),
                editor);
        long end = System.currentTimeMillis() + 10000;
        while (editor.mPart == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        byte[] jpeg = editor.mPart.getData();
        assertEquals("image/jpeg", new String(editor.mPart.getContentType()));
        assertTrue(jpeg.length <= MmsConfig.getMaxMessageSize(false) - MessageUtils.MESSAGE_OVERHEAD);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(640, o.outWidth);
        assertEquals(480, o.outHeight);
        assertEquals(f.getPath(), editor.mUriMedia.getUri().getPath());
    }
}
