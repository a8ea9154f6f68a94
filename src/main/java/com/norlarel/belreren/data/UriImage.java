package com.norlarel.belreren.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.norlarel.belreren.data.pdu.PduPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image picked for an MMS: its uri, content type and size, and a JPEG copy scaled and
 * compressed to fit the MMS limits. A picked video is held the same way and sent as it is.
 */
public class UriImage {
    private static final int IMAGE_COMPRESSION_QUALITY = 95;
    private static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;

    private final Context mContext;
    private final Uri mUri;
    private String mContentType;
    private int mWidth;
    private int mHeight;

    public UriImage(Context context, Uri uri) throws IOException {
        mContext = context;
        mUri = uri;
        mContentType = context.getContentResolver().getType(uri);
        if (mContentType == null) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mContentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        InputStream is = open();
        try {
            BitmapFactory.decodeStream(is, null, opt);
        } finally {
            is.close();
        }
        mWidth = opt.outWidth;
        mHeight = opt.outHeight;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getContentType() {
        return mContentType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns a JPEG part no larger than the limits, or null when the image cannot be read or
     * cannot be made small enough.
     */
    public PduPart getResizedImageAsPart(int widthLimit, int heightLimit, int byteLimit)
            throws IOException {
        byte[] data = getResizedImageData(widthLimit, heightLimit, byteLimit);
        if (data == null)
            return null;
        return newPart(data, "image/jpeg", "image");
    }

    /**
     * Returns the media as it is (a video) in one part, or null when it is larger than byteLimit.
     */
    public PduPart getAsPart(int byteLimit) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        InputStream is = open();
        try {
            byte[] buffer = new byte[8192];
            for (int len; (len = is.read(buffer)) > 0; ) {
                os.write(buffer, 0, len);
                if (os.size() > byteLimit)
                    return null;
            }
        } finally {
            is.close();
        }
        return newPart(os.toByteArray(), mContentType, "video");
    }

    /** A part holding the data, named after the uri's last segment or else the given name. */
    private PduPart newPart(byte[] data, String contentType, String defaultName) {
        PduPart part = new PduPart();
        part.setData(data);
        part.setContentType(contentType.getBytes());
        String name = mUri.getLastPathSegment();
        part.setName((name != null ? name : defaultName).getBytes());
        return part;
    }

    private byte[] getResizedImageData(int widthLimit, int heightLimit, int byteLimit)
            throws IOException {
        if (mWidth <= 0 || mHeight <= 0)
            return null;
        float scale = Math.min(1f, Math.min((float) widthLimit / mWidth,
                (float) heightLimit / mHeight));
        int sampleSize = 1;
        while (mWidth / (sampleSize * 2) >= mWidth * scale
                && mHeight / (sampleSize * 2) >= mHeight * scale)
            sampleSize *= 2;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = sampleSize;
        InputStream is = open();
        Bitmap b;
        try {
            b = BitmapFactory.decodeStream(is, null, opt);
        } finally {
            is.close();
        }
        if (b == null)
            return null;

        // scale down, then lower the quality, and again, until the data fits
        for (int attempt = 0; attempt < 5; attempt++) {
            int w = Math.max(1, Math.round(mWidth * scale));
            int h = Math.max(1, Math.round(mHeight * scale));
            Bitmap scaled = (w == b.getWidth() && h == b.getHeight()) ? b
                    : Bitmap.createScaledBitmap(b, w, h, true);
            for (int quality = IMAGE_COMPRESSION_QUALITY; quality >= MINIMUM_IMAGE_COMPRESSION_QUALITY;
                 quality -= 15) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, os);
                if (os.size() <= byteLimit)
                    return os.toByteArray();
            }
            scale *= 0.75f;
        }
        return null;
    }

    private InputStream open() throws IOException {
        InputStream is = mContext.getContentResolver().openInputStream(mUri);
        if (is == null)
            throw new IOException("Cannot open " + mUri);
        return is;
    }
}
