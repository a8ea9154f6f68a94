package com.norlarel.belreren.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.norlarel.belreren.data.ContentType;
import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.MessageUtils;
import com.norlarel.belreren.util.Prefs;
import com.norlarel.belreren.util.SmileyParser;
import com.belreren.dynavox.phone.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One message row of a conversation: text with smileys and links, date and status, an optional
 * image or video thumbnail, and the sender's avatar on received rows.
 */
public class MessageListItem extends LinearLayout {
	private static final int[] TEXT_SIZE_STYLES = { R.style.MsgSmall, R.style.MsgMedium, R.style.MsgLarge,
			R.style.MsgLargest };

	/** Settings read once for all rows; resetStyles makes the next bind read them again. */
	private static boolean sStylesLoaded;
	private static int sTextStyle;
	private static boolean sShowAvatar;
	private static boolean sShowSmileys;

	private TextView mBodyView;
	private TextView mDateView;
	private ImageView mImageView;
	private ImageView mDeliveredIndicator;
	private ImageView mDetailsIndicator;
	private QuickContactBadge mAvatar;

	private String mFileName;
	private String mContentType;

	public MessageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mBodyView = (TextView) findViewById(R.id.text_view);
		mDateView = (TextView) findViewById(R.id.date_view);
		mImageView = (ImageView) findViewById(R.id.image_view);
		mDeliveredIndicator = (ImageView) findViewById(R.id.delivered_indicator);
		mDetailsIndicator = (ImageView) findViewById(R.id.details_indicator);
		mAvatar = (QuickContactBadge) findViewById(R.id.avatar);
	}

	/**
	 * Called when settings change so the next bound rows pick up the new text size, avatars and
	 * smileys.
	 */
	public static void resetStyles() {
		sStylesLoaded = false;
	}

	private static void loadStyles(Context context) {
		if (sStylesLoaded)
			return;
		int size = 1;
		try {
			size = Integer.parseInt(Prefs.getSharedPreferences(context).getString(
					context.getString(R.string.PREFS_TEXT_SIZE), "1"));
		} catch (NumberFormatException e) {
			// keep the medium size
		}
		sTextStyle = TEXT_SIZE_STYLES[Math.max(0, Math.min(size, TEXT_SIZE_STYLES.length - 1))];
		sShowAvatar = Prefs.getSharedPreferences(context).getBoolean(context.getString(R.string.PREFS_AVATAR), true);
		sShowSmileys = Prefs.getSharedPreferences(context).getBoolean(context.getString(R.string.PREFS_SMILEY), true);
		sStylesLoaded = true;
	}

	/**
	 * Fills the row from a fetchConvoById row: _id, text, date, type, status, number, ct, img.
	 */
	@SuppressWarnings("deprecation")
	public void bind(Cursor c, boolean isGroup, Pattern highlight) {
		final Context context = getContext();
		loadStyles(context);

		final String text = c.getString(c.getColumnIndex("text"));
		final long date = c.getLong(c.getColumnIndex("date"));
		final int type = c.getInt(c.getColumnIndex("type"));
		final int status = c.getInt(c.getColumnIndex("status"));
		final String number = c.getString(c.getColumnIndex("number"));
		mContentType = c.getString(c.getColumnIndex("ct"));
		mFileName = c.getString(c.getColumnIndex("img"));
		final boolean received = type == DbHelper.TYPE_RECEIVED || type == DbHelper.TYPE_MMS_RECEIVED;

		// body: in a group, received messages start with the sender's name
		final SpannableStringBuilder body = new SpannableStringBuilder();
		if (isGroup && received && number != null) {
			body.append(Contact.get(number, false).getName()).append(": ");
			body.setSpan(new StyleSpan(Typeface.BOLD), 0, body.length() - 2, 0);
		}
		if (!TextUtils.isEmpty(text)) {
			body.append(sShowSmileys ? SmileyParser.getInstance().addSmileySpans(text) : text);
		}
		if (highlight != null) {
			final Matcher m = highlight.matcher(body.toString());
			while (m.find()) {
				body.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
			}
		}
		mBodyView.setTextAppearance(context, sTextStyle);
		// links are marked but not made clickable, so a tap reaches the row (see
		// onMessageListItemClick)
		Linkify.addLinks(body, Linkify.ALL);
		mBodyView.setText(body);
		mBodyView.setVisibility(body.length() > 0 ? View.VISIBLE : View.GONE);

		// date and status
		final String dateText;
		if (type == DbHelper.TYPE_SENDING) {
			dateText = context.getString(R.string.sending_message);
		} else if (type == DbHelper.TYPE_FAILED) {
			dateText = "Not sent";
		} else {
			dateText = MessageUtils.formatTimeStampString(context, date);
		}
		mDateView.setText(dateText);
		if (mDeliveredIndicator != null) {
			if (type == DbHelper.TYPE_FAILED) {
				mDeliveredIndicator.setImageResource(R.drawable.ic_sms_mms_not_delivered);
				mDeliveredIndicator.setVisibility(View.VISIBLE);
			} else if (!received && status == DbHelper.STATUS_DELIVERED) {
				mDeliveredIndicator.setImageResource(R.drawable.ic_sms_mms_delivered);
				mDeliveredIndicator.setVisibility(View.VISIBLE);
			} else {
				mDeliveredIndicator.setVisibility(View.GONE);
			}
		}
		if (mDetailsIndicator != null) {
			mDetailsIndicator.setVisibility(type == DbHelper.TYPE_SENDING ? View.VISIBLE : View.GONE);
		}

		// attachment thumbnail
		if (mImageView != null) {
			Bitmap thumb = null;
			final boolean hasFile = !TextUtils.isEmpty(mFileName) && !DbHelper.ATTACHMENT_ERROR.equals(mFileName);
			if (hasFile && ContentType.isImageType(mContentType)) {
				thumb = MessageUtils.loadThumbnail(context, mFileName,
						context.getResources().getDimension(R.dimen.mms_thumb));
			} else if (hasFile && ContentType.isVideoType(mContentType)) {
				thumb = MessageUtils.loadVideoThumbnail(context, mFileName,
						context.getResources().getDimension(R.dimen.mms_thumb));
			}
			if (thumb != null) {
				mImageView.setImageBitmap(thumb);
				mImageView.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(mFileName)) {
				mImageView.setImageResource(R.drawable.ic_missing_thumbnail_picture);
				mImageView.setVisibility(View.VISIBLE);
			} else {
				mImageView.setImageBitmap(null);
				mImageView.setVisibility(View.GONE);
			}
		}

		// avatar of the sender
		if (mAvatar != null) {
			if (sShowAvatar && received && number != null) {
				final Contact contact = Contact.get(number, false);
				final Drawable avatar = contact.getAvatar(context,
						context.getResources().getDrawable(R.drawable.ic_contact_picture_holo_light));
				mAvatar.setImageDrawable(avatar);
				mAvatar.assignContactFromPhone(contact.getNumber(), true);
				mAvatar.setVisibility(View.VISIBLE);
			} else {
				mAvatar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A tap opens the attachment, or else the only link of the text.
	 */
	public void onMessageListItemClick() {
		final Context context = getContext();
		if (!TextUtils.isEmpty(mFileName) && !DbHelper.ATTACHMENT_ERROR.equals(mFileName)) {
			MessageUtils.viewMmsAttachment(context, mFileName, mContentType);
			return;
		}
		final ArrayList<String> uris = MessageUtils.extractUris(mBodyView.getUrls());
		if (uris.size() == 1) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uris.get(0)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
