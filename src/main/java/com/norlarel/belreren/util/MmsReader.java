package com.norlarel.belreren.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.norlarel.belreren.data.ContentType;
import com.norlarel.belreren.data.pdu.PduPersister;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads one incoming MMS from the system provider and flattens it into sender, recipients, text
 * and at most one media part encoded as Base64.
 */
public class MmsReader {

	public long mId;
	public String mFrom;
	public String mTo;
	public String mSubject;
	public String mText;
	public String mData64;
	public String mContentType;
	public long mDate;

	private Context mContext;

	private static final String CONTENT_MMS = "content://mms/";
	private static final String MMS_WHERE = "_id > ? AND msg_box=1";

	private static final String[] MMS_PROJECTION = { "_id", "sub", "msg_box", "ct_t" };
	private static final String[] PART_PROJECTION = { "_id", "ct", "text", "_data" };

	public MmsReader() {}

	public MmsReader(Context context) {
		mContext = context;
	}

	/**
	 * Returns null when there is no newer inbox message, no FROM address or no text or media part.
	 * Otherwise mText becomes the display text: a real subject is prefixed as "<Subject: Hi> ", so
	 * subject "Hi" with text "see you" gives "<Subject: Hi> see you".
	 */
	public static MmsReader read(Context context, long sinceId) {
		MmsReader result = new MmsReader(context);
		if (!result.getId(sinceId))
			return null;
		result.loadAddress(result.mId);
		if (result.mFrom == null)
			return null;
		if (!result.readParts())
			return null;
		StringBuilder sb = new StringBuilder();
		if (TextUtils.isEmpty(result.mSubject) || result.mSubject.equalsIgnoreCase("No subject")) {
			if (!"text/plain".equals(result.mContentType) && result.mText == null)
				sb.append("(No subject)");
		} else
			sb.append("<Subject: ").append(result.mSubject).append("> ");
		if (result.mText != null)
			sb.append(result.mText);
		result.mText = sb.toString();
		return result;
	}

	/**
	 * If there are several parts, the last text/plain part sets mText and the last image, video or
	 * audio part sets mContentType and mData64. A message with only text is labelled "text/plain".
	 * Returns false when neither kind of part is found.
	 */
	private boolean readParts() {

		boolean result = false;

		Uri partURI = Uri.parse(CONTENT_MMS + "part");
		Cursor cursor = mContext.getContentResolver().query(partURI, PART_PROJECTION, "mid = ?",
				new String[] { Long.toString(mId) }, null);

		if (null == cursor || 0 == cursor.getCount()) {
			if (null != cursor)
				cursor.close();
			return result;
		}

		try {
			while (cursor.moveToNext()) {
				long partId = cursor.getLong(0);
				String type = cursor.getString(1);
				if ("text/plain".equals(type))
					mText = cursor.getString(2);
				else if (ContentType.isImageType(type) || ContentType.isVideoType(type) || ContentType.isAudioType(type)) {
					mContentType = type;
					// android.util.Base64 is only available above Eclair MR1
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
						mData64 = getBase64Part(partId);
				}
			}
			if (mContentType == null && mText != null)
				mContentType = "text/plain";
			result = mContentType != null;
		} finally {
			cursor.close();
		}

		return result;
	}

	private String getBase64bytes(long partId) throws IOException {
		String base64 = null;
		Uri partURI = Uri.parse("content://mms/part/" + partId);
		InputStream is = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		Base64OutputStream b64s = new Base64OutputStream(baos, Base64.DEFAULT);

		try {
			is = mContext.getContentResolver().openInputStream(partURI);
			byte[] buffer = new byte[240];
			int len = is.read(buffer);
			while (len >= 0) {
				b64s.write(buffer, 0, len);
				len = is.read(buffer);
			}

			b64s.flush();
			base64 = baos.toString();

		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {

				}
			b64s.close();
		}
		return base64;

	}

	private String getBase64Part(long partId) {
		String base64 = null;
		Uri partURI = Uri.parse("content://mms/part/" + partId);
		try {
			base64 = Base64.encodeToString(getRawBytes(partURI), Base64.DEFAULT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return base64;
	}

	/**
	 * TO, CC and BCC addresses are joined with "; ", and an address matching the local number is
	 * moved to the front. For example, "111" then local "222" gives "222; 111". If several FROM
	 * rows appear, the last one wins, and mTo is empty rather than null when there are no
	 * recipients.
	 */
	private void loadAddress(long msgId) {
		Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
				Uri.parse(CONTENT_MMS + msgId + "/addr"), new String[] { "address", "charset", "type" }, null, null,
				null);

		if (cursor == null)
			return;

		String myPhoneNum = MessageUtils.getLocalOrManualNumber(mContext);
		try {
			StringBuilder sb = new StringBuilder();
			while (cursor.moveToNext()) {
				String address = cursor.getString(0);
				if (!TextUtils.isEmpty(address)) {
					int addrType = cursor.getInt(2);
					switch (addrType) {
					// BCC, CC and TO recipients; the local number is put first
					case 129:
					case 130:
					case PduPersister.ADDRESS_TO:
						if (myPhoneNum != null && PhoneNumberUtils.compare(address, myPhoneNum)) {
							if (sb.length() > 0)
								sb.insert(0, "; ");
							sb.insert(0, address);
						} else {
							if (sb.length() > 0)
								sb.append("; ");
							sb.append(address);
						}
						break;
					// FROM
					case 137:
						mFrom = address;
						break;
					default:
						break;
					}

				}
			}
			mTo = sb.toString();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Only the first row the provider returns is used, and it must be in the inbox with a non-null
	 * ct_t. mDate is the time of reading, not the message date.
	 */
	private boolean getId(long sinceId) {
		boolean result = false;
		Uri uri = Uri.parse(CONTENT_MMS);
		Cursor cursor = mContext.getContentResolver().query(uri, MMS_PROJECTION, MMS_WHERE,
				new String[] { Long.toString(sinceId) }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst() && cursor.getInt(2) == 1) {
					if (cursor.getString(3) == null)
						return false;
					mId = cursor.getLong(0);
					mSubject = cursor.getString(1);
					mDate = System.currentTimeMillis();
					result = true;
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * readLine strips line terminators, so the lines are joined with no breaks between them. A
	 * read failure yields the text gathered so far, possibly empty.
	 */
	public String getPartText(String partId) {
		Uri partURI = Uri.parse(CONTENT_MMS + "part/" + partId);
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try {
			is = mContext.getContentResolver().openInputStream(partURI);
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String line = reader.readLine();
				while (line != null) {
					sb.append(line);
					line = reader.readLine();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {

				}
			}
		}
		return sb.toString();

	}

	/**
	 * If the part cannot be opened, this returns an empty array instead of throwing.
	 */
	public byte[] getRawBytes(Uri partURI) throws IOException {
		byte[] buffer = null;
		InputStream is = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			is = mContext.getContentResolver().openInputStream(partURI);
			buffer = new byte[RAW_DATA_BLOCK_SIZE];
			int nRead = 0;
			while ((nRead = is.read(buffer)) != -1)
				bos.write(buffer, 0, nRead);
			bos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				is.close();
			}
		}
		buffer = bos.toByteArray();
		bos.close();
		return buffer;

	}

	/**
	 * When non-null, the cursor is already on its first row and the caller must close it.
	 */
	public Cursor getPartsCursor(long mid) {
		Cursor cursor = null;
		String selectionPart = "mid=" + mid;
		Uri uri = Uri.parse(CONTENT_MMS + "part");
		cursor = mContext.getContentResolver().query(uri, PART_PROJECTION, selectionPart, null, null);
		if (null != cursor && !cursor.moveToFirst()) {
			cursor.close();
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Returns a cursor already moved to its first row, which the caller must close, or null when
	 * nothing is newer than lastMmsId. An empty cursor is closed here.
	 */
	public Cursor getCursor(long lastMmsId) {

		Uri uri = Uri.parse(CONTENT_MMS);
		Cursor cursor = mContext.getContentResolver().query(uri, MMS_PROJECTION,
				"msg_box=1 AND _id > " + lastMmsId, null, null);
		if (cursor != null) {
			if (!cursor.moveToFirst())
				cursor.close();
			else
				return cursor;
		}
		return null;
	}

	private static final int RAW_DATA_BLOCK_SIZE = 16 * 1024;

}
