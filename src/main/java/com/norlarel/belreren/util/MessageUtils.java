package com.norlarel.belreren.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.URLSpan;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.norlarel.belreren.data.ContentType;
import com.norlarel.belreren.data.Telephony;
import com.norlarel.belreren.data.UriImage;
import com.norlarel.belreren.data.pdu.PduPart;
import com.norlarel.belreren.ui.AttachmentEditor;
import com.belreren.dynavox.phone.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageUtils {    
    public final static String SEND_MMS_BUTTON_LABEL = "MMS";
    public final static String SEND_SMS_BUTTON_LABEL = "Send";
    
    public static final int CHARS_REMAINING_BEFORE_COUNTER_SHOWN = 10;
    
    // Activity request codes
    public static final int REQUEST_CODE_TAKE_PICTURE               = 101;
    public static final int REQUEST_CODE_ATTACH_IMAGE               = 100;
    public static final int REQUEST_CODE_TAKE_VIDEO                 = 103;
    public static final int REQUEST_CODE_ATTACH_VIDEO               = 102;
    public static final int REQUEST_CODE_ATTACH_SOUND               = 104;
    public static final int REQUEST_CODE_RECORD_SOUND               = 105;
    public static final int REQUEST_CODE_CREATE_SLIDESHOW    	    = 106;
    public static final int REQUEST_CODE_ECM_EXIT_DIALOG            = 107;
    public static final int REQUEST_CODE_ADD_CONTACT                = 108;
    /**
     * Request codes must stay distinct so results can be told apart.
     */
    public static final int REQUEST_CODE_PICK                       = 109;

    // Reserved from the maximum message size when resizing image
    // attachments.
    public static final int MESSAGE_OVERHEAD                        = 5000;

    public static final int IMAGE_COMPRESSION_QUALITY               = 95;
    public static final int MINIMUM_IMAGE_COMPRESSION_QUALITY       = 50;
    
    public static String getLocalNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    /**
     * Will first return phone number through {@link #getLocalNumber(Context)}, but if 
     * that fails, will return any manually-set phone number stored in 
     * SharedPreferences.
     */
    public static String getLocalOrManualNumber(Context context) {
        String phoneNumber = getLocalNumber(context);
        if (TextUtils.isEmpty(phoneNumber)) {
            // Used only when the device reports no number; the result can still be null if no
            // number was saved.
            phoneNumber = Prefs.getSharedPreferences(context).
                    getString(context.getString(R.string.PREFS_PHONE_NUMBER), null);
        }
        
        return phoneNumber;
    }
    
    /**
     * Derives a "Message Details" report from a database message.
     * @return A report detailing parts of the message.
     */
    public static String getTextMessageDetails(Context context,
            Cursor messageRow) {
        
        StringBuilder details = new StringBuilder();

        int msgBoxType = messageRow.getInt(messageRow
                .getColumnIndex("type"));
        String ctString = messageRow.getString(messageRow
                .getColumnIndex("ct"));

        // Message type header
        details.append("Type: ");
        // Any non-empty content type marks the row as multimedia, whatever its value.
        if (!TextUtils.isEmpty(ctString)) {
            details.append("Multimedia message");
        } else {
            details.append("Text message");
        }
        details.append('\n');

        // Types 2 and 5 label the number as the sender and the time as received; every other type
        // labels it as the recipient.
        if (msgBoxType == DbHelper.TYPE_RECEIVED || msgBoxType == DbHelper.TYPE_MMS_RECEIVED) {
            details.append("From: ");
        } else {
            // SMS/MMS recipients
            details.append("To: ");
        }
        details.append(messageRow.getString(messageRow
                .getColumnIndex("number")));

        // Only type 5 looks up extra recipients by the row's _id, and the line is added only when
        // that lookup returns text.
        if (msgBoxType == DbHelper.TYPE_MMS_RECEIVED) {
            // MMS recipients
            String recipients = DbHelper.getInstance().getMmsRecipients(
                    messageRow.getLong(messageRow.getColumnIndex("_id")));
            if (!TextUtils.isEmpty(recipients)) {
                details.append('\n').append("To: ").append(recipients);
            }
        }
        details.append('\n');

        if (msgBoxType == DbHelper.TYPE_RECEIVED || msgBoxType == DbHelper.TYPE_MMS_RECEIVED) {
            details.append("Received: ");
        } else if (msgBoxType == DbHelper.TYPE_SENT || msgBoxType == DbHelper.TYPE_FAILED) {
            details.append("Sent: ");
        } else if (msgBoxType == DbHelper.TYPE_SENDING) {
            details.append("Sent: ");
        } else {
            details.append("Unknown type: ");
        }
        long msgTime = messageRow.getLong(messageRow
                .getColumnIndex("date"));
        details.append(formatTimeStampString(context, msgTime, true));

        // Only types 6 and 4 get a status line; type 1 gets a delivery report line instead.
        if (msgBoxType == DbHelper.TYPE_SENDING || msgBoxType == DbHelper.TYPE_FAILED) {
            details.append('\n').append("Status: ");
            if (msgBoxType == DbHelper.TYPE_SENDING) {
                details.append("Sending");
            } else if (msgBoxType == DbHelper.TYPE_FAILED) {
                details.append("Error - not sent");
            }

        } else if (msgBoxType == DbHelper.TYPE_SENT) {
            // SMS report status
            int report = messageRow.getInt(messageRow
                    .getColumnIndex("status"));
            // Status 0 means delivered, 64 and above a delivery error, and 32 to 63 pending; other
            // values add no report line. The 64 check must stay ahead of the 32 check, or errors
            // would print as pending.
            if (report == DbHelper.STATUS_DELIVERED || report >= DbHelper.STATUS_PENDING) {
                details.append('\n').append("Report status: ");
                if (report == DbHelper.STATUS_DELIVERED) {
                    details.append("Delivered");
                } else if (report >= DbHelper.STATUS_NOTDELIVERED) {
                    details.append("Delivery error");
                } else if (report >= DbHelper.STATUS_PENDING) {
                    details.append("Pending");
                }
            }
        }

        return details.toString();
    }

    /**
     * Returns a list of URIs from a URLSpan array.
     * @param uriSpans
     * An array of URL spans.
     * @return
     * A list of URIs.
     */
    public static ArrayList<String> extractUris(URLSpan[] uriSpans) {
        int count = uriSpans.length;
        ArrayList<String> uriList = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            uriList.add(uriSpans[i].getURL());
        }
        return uriList;
    }
    
    /**
     * Formats a timestamp as a date using {@link DateUtils}.
     * <p>If the timestamp is from today, it will show the time, if dated prior, it will
     * show the date.
     * @param context
     * A context to obtain a time string.
     * @param when
     * The date to be formatted as a String.
     * @return
     * A human-readable representation of the date.
     */
    public static String formatTimeStampString(Context context, long when) {
        return formatTimeStampString(context, when, false);
    }
    
    public static String formatTimeStampString(Context context, long when,
            boolean fullFormat) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        // Basic settings for formatDateTime() we want for all cases.
        int format_flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT 
                | DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_CAP_AMPM;

        // If the message is from a different year, show the date and year.
        if (then.year != now.year) {
            format_flags |= DateUtils.FORMAT_SHOW_YEAR 
                    | DateUtils.FORMAT_SHOW_DATE;
            
        } else if (then.yearDay != now.yearDay) {
            // If it is from a different day than today, show only the date.
            format_flags |= DateUtils.FORMAT_SHOW_DATE;
            
        } else {
            // Otherwise, if the message is from today, show the time.
            format_flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        
        // If the caller has asked for full details, make sure to show the date
        // and time no matter what we've determined above (but still make 
        // showing the year only happen if it is a different year from today).
        if (fullFormat) {
            // This adds the date and time but never the year, so the year still shows only for
            // messages from another year.
            format_flags |= DateUtils.FORMAT_SHOW_DATE 
                    | DateUtils.FORMAT_SHOW_TIME;
        }

        return DateUtils.formatDateTime(context, when, format_flags);
    }
    
    public static void viewMmsAttachment(Context context, String filename,
            String contentType) {
        // Resolves the name inside the app's private files directory.
        File file = context.getFileStreamPath(filename);
        Uri uri = Uri.fromFile(file);
        viewMmsAttachment(context, uri, contentType);
    }
    
    public static void viewMmsAttachment(Context context, Uri mediaUri,
            String contentType) {
        Intent intent = new Intent(Intent.ACTION_VIEW); 
        // Lets the viewer read the URI even when the caller holds no permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.putExtra("SingleItemOnly", true);
        
        intent.setDataAndType(mediaUri, contentType);
        
        context.startActivity(intent);
    }
    
    public static Bitmap loadThumbnail(Context context, String filename,
            float maxWidth) {
        String filePath = context.getFileStreamPath(filename).getAbsolutePath();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight are
        // filled in.
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, maxWidth);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeFile(filePath, options);
    }   

    public static Bitmap loadVideoThumbnail(Context context, String filename,
            float maxWidth) {
        Bitmap bitmap = null;
        try {
            bitmap = createVideoThumbnail(context, filename);
            
        } catch (OutOfMemoryError ex) {
            Log.e("TabletTalk", "Attachment error", ex);
        }
        return bitmap;
    }

    public static Bitmap createVideoThumbnail(Context context, String filename) {
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            // MediaMetadataRetriever is not used below API level 10.
            return null;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String filePath = context.getFileStreamPath(filename).getAbsolutePath();
        try {
            retriever.setDataSource(filePath);
            // A negative time lets the retriever return whatever frame it considers
            // representative.
            bitmap = retriever.getFrameAtTime(-1);
            
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
        } finally {
            // Release failures are swallowed so they cannot replace the frame already taken.
            try {
                retriever.release();

            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }

        return bitmap;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
            float maxWidth) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The smaller side is divided by maxWidth in float and rounded. For 3000x2000 with
        // maxWidth 500, round(2000/500) gives 4. For 1200x200 it gives round(0.4) = 0, which
        // BitmapFactory treats like 1.
        if (height > maxWidth || width > maxWidth) {
            if (width > height) {
                inSampleSize = Math.round(height / maxWidth);
            } else {
                inSampleSize = Math.round(width / maxWidth);
            }
        }
        return inSampleSize;
    }
    

    public static boolean saveMmsImage(Context context, String filename, 
            String contentType) {
        
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = context.openFileInput(filename);
            if (input instanceof FileInputStream) {
                FileInputStream fin = (FileInputStream) input;

                File downloads = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                File targetFile = null; 
                downloads.mkdirs();
                
                // Determine a filename for the file to be saved in the
                // downloads directory, providing a suffixed number if that
                // name is already taken. Returned file is not created until
                // written.
                String requestedFileName = filename;
                // The last dot splits the name: "photo.jpg" gives "photo" and "jpg". Without a dot
                // the extension comes from the MIME type.
                int extPos = filename.lastIndexOf('.');
                
                // Store a string to satisfy the "extension" param of
                // getUniqueDestination(). This is the requested extension from
                // our mimetype if "filename" does not contain one, or else it
                // is the existing extension.
                String requestedExt;
                if (extPos == -1) {
                    requestedExt = MimeTypeMap.getSingleton()
                            .getExtensionFromMimeType(contentType);
                    
                } else {
                    // File name excluding extension.
                    requestedFileName = filename.substring(0, extPos);
                    
                    // File extension (without the dot)
                    requestedExt = filename.substring(extPos + 1, 
                            filename.length());
                }

                // If Download/photo.jpg exists, this picks photo_2.jpg, then photo_3.jpg, and so
                // on.
                targetFile = getUniqueDestination(
                        downloads + "/" + requestedFileName, requestedExt);
                        
                // Make sure the path is correct
                File dir = targetFile.getParentFile();
                // The parent is checked again here because the earlier mkdirs result is ignored.
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.e("TabletTalk", "Save attachment: mkdirs for " + dir.getPath() + " failed!");
                    return false;
                }
                output = new FileOutputStream(targetFile);
                
                byte[] buffer = new byte[8000];
                int size = 0;
                while ((size = fin.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }

                // Let the media scanner pick up the new file.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(targetFile));
                context.sendBroadcast(intent);
                
                return true;
            }
            return true;
            
        } catch (IOException ex) {
            Log.e("TabletTalk", "IOException caught while opening or reading stream", ex);

        } finally {
            // A return in finally overrides the try's return, so a failed close turns an earlier
            // true into false.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                Log.e("TabletTalk", "IOException caught while closing stream", ex);
                return false;
            }

            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                Log.e("TabletTalk", "IOException caught while closing stream", ex);
                return false;
            }
        }
        // Reached only after an IOException in the try block.
        return false;
    }
    
    /**
     * Takes the full path to a destination where a file should be saved and a
     * desired extension name, returning a unique incarnation of that file, if 
     * one were to exist at the destination location.
     * @param fullPath
     * The absolute path and filename for a file to be saved, without the
     * extension.
     * @param extension
     * A file extension. The dot ('.') must be omitted.
     * @return
     * A File instance representing the unique destination filename. This method
     * does not create the file itself.
     */
    public static File getUniqueDestination(String fullPath, String extension) {
        File file = new File(fullPath + "." + extension);

        // Numbering starts at 2, so the unnumbered name counts as the first copy. The loop stops
        // at the first free name and creates nothing.
        for (int i = 2; file.exists(); i++) {
            file = new File(fullPath + "_" + i + "." + extension);
        }
        return file;
    }
    
    public static void resizeImageAsync(final Context context, 
            final Uri imageUri, final Handler handler,
            final AttachmentEditor attachmentEditor) {
        
        // Message to say a compression operation is occurring.
        // Show the progress message if the operation takes longer than 1 
        // second.
        final Runnable showProgress  = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Compressing image...", 
                        Toast.LENGTH_SHORT).show();
            }
        };
        // The toast appears only if the resize takes longer than 1000 ms; the finally block below
        // cancels it otherwise.
        handler.postDelayed(showProgress, 1000);
        
        new Thread(new Runnable() {
            public void run() {
                try {
                    final UriImage image = new UriImage(context, imageUri);

                    int widthLimit = MmsConfig.getMaxImageWidth();
                    int heightLimit = MmsConfig.getMaxImageHeight();
                    // The limits follow the image's orientation, so the larger limit applies to
                    // the longer side.
                    if (image.getHeight() > image.getWidth()) {
                        // Swap width and height if image orientation is
                        // portrait.
                        int temp = widthLimit;
                        widthLimit = heightLimit;
                        heightLimit = temp;
                    }

                    // MESSAGE_OVERHEAD is held back from the message size limit for the rest of
                    // the message. A video is not resized: it goes as it is if it fits.
                    final int byteLimit = MmsConfig.getMaxMessageSize(false) - MESSAGE_OVERHEAD;
                    final PduPart part = ContentType.isVideoType(image.getContentType())
                            ? image.getAsPart(byteLimit)
                            : image.getResizedImageAsPart(widthLimit, heightLimit, byteLimit);

                    // The editor is updated on the handler's thread. After an exception nothing is
                    // posted and the editor keeps its previous state.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            attachmentEditor.update(image, part);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                    
                } finally {
                    // Runs on success and on failure alike. A toast already shown is not
                    // withdrawn.
                    handler.removeCallbacks(showProgress);
                }
            }
        }).start();
    }
    
    public static void recordSound(Fragment fragment, int requestCode,
            long sizeLimit) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/amr");
        // The explicit class name means only that recorder can handle the intent; if it is absent,
        // startActivityForResult throws ActivityNotFoundException.
        intent.setClassName("com.android.soundrecorder", 
                "com.android.soundrecorder.SoundRecorder");

        // Asks the recorder to stop at sizeLimit bytes.
        intent.putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, sizeLimit);

        fragment.startActivityForResult(intent, requestCode);
    }    

    public static void selectImage(Fragment fragment, int requestCode) {
        selectMediaByType(fragment, requestCode, "image/*", 
                false);
    }
    
    public static void selectVideo(Fragment fragment, int requestCode) {
        selectMediaByType(fragment, requestCode, "video/*", 
                true);
    }
    
    public static void selectAudio(Fragment fragment, int requestCode) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        
        // Withhold extras that don't make sense.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select audio");
        fragment.startActivityForResult(intent, requestCode);
    }
    
    private static void selectMediaByType(Fragment fragment, int requestCode, 
            String contentType, boolean localFilesOnly) {
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); 

        innerIntent.setType(contentType);
        // Only video selection sets this, restricting the picker to content already on the device.
        if (localFilesOnly) {
            innerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }

        // Wrapping in a chooser shows the picker list every time instead of a remembered default.
        Intent wrapperIntent = Intent.createChooser(innerIntent,
                "Select attachment"); 
        fragment.startActivityForResult(wrapperIntent, requestCode);
    }
    
    public static boolean isAlias(String string) {
        return false;
    }
    
    private static String parsePhoneNumberForMms(String address) {
        StringBuilder sb = new StringBuilder();
        int len = address.length();

        for (int i = 0; i < len; i++) {
            char c = address.charAt(i);

            // Allow a + only if it's the first character
            if (c == '+' && sb.length() == 0) {
                sb.append(c);
                
            } else if (Character.isDigit(c)) {
                sb.append(c);
                
            } else if (numericSugarMap.get(c) == null) {
                return null;
            }
        }
        return sb.toString();
    }
    
    private static final char SUGAR[] = { 
        '-', '.', ',', '(', ')', ' ' , '/', '\\', '*', '#', '+' };

    /**
     * The raw map is keyed by boxed Character, so get(c) at the lookup boxes the char the same way
     * and matches.
     */
    private static HashMap numericSugarMap = new HashMap(SUGAR.length);
    
    static {
        for (int i = 0; i < SUGAR.length; i++) {
            numericSugarMap.put(SUGAR[i], SUGAR[i]);
        }
    }
    
    /**
     * Valid means parseMmsAddress returned a non-null value, so an empty normalized number still
     * counts.
     */
    public static boolean isValidMmsAddress(String address) {
        String retVal = parseMmsAddress(address);
        return (retVal != null);
    }

    public static String parseMmsAddress(String address) {
        // Email addresses are returned unchanged and phone numbers come back reduced to digits and
        // a leading '+'. Anything else becomes null, because isAlias always returns false.
        if (!Telephony.Mms.isEmailAddress(address)) {
            String retVal = parsePhoneNumberForMms(address);
            if (retVal != null) {
                address = retVal;
                
            } else {
                if (!MessageUtils.isAlias(address)) {
                    address = null;
                }
            }
        }
        return address;
    }
}
