package com.norlarel.belreren.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlarel.belreren.data.UriImage;
import com.norlarel.belreren.data.pdu.PduPart;
import com.belreren.dynavox.phone.R;

/**
 * Shows the one image attached to a message being written, with buttons to view, replace or
 * remove it. The buttons and every change of the attachment are reported to the handler: 0 when
 * the attachment changed, 3 to view it, 4 to replace it and 10 to remove it.
 */
public class AttachmentEditor extends LinearLayout implements View.OnClickListener {
	public static final int MSG_CHANGED = 0;
	public static final int MSG_VIEW_IMAGE = 3;
	public static final int MSG_REPLACE_IMAGE = 4;
	public static final int MSG_REMOVE_ATTACHMENT = 10;

	private Handler mHandler;
	private View mView;

	/** The attached image, or null. */
	public UriImage mUriMedia;

	/** The resized image as sent, or null. */
	public PduPart mPart;

	public AttachmentEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public boolean ifAttachment() {
		return mPart != null;
	}

	/**
	 * Attaches the image and its resized part; (null, null) removes the attachment.
	 */
	public void update(UriImage image, PduPart part) {
		mUriMedia = image;
		mPart = part;
		if (part == null) {
			if (mView != null) {
				mView.setVisibility(View.GONE);
			}
			setVisibility(View.GONE);
		} else {
			if (mView == null) {
				mView = LayoutInflater.from(getContext()).inflate(R.layout.image_attachment_view, this, false);
				addView(mView);
				mView.findViewById(R.id.view_image_button).setOnClickListener(this);
				mView.findViewById(R.id.replace_image_button).setOnClickListener(this);
				mView.findViewById(R.id.remove_image_button).setOnClickListener(this);
			}
			final byte[] data = part.getData();
			final Bitmap thumb = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
			((ImageView) mView.findViewById(R.id.image_content)).setImageBitmap(thumb);
			mView.setVisibility(View.VISIBLE);
			setVisibility(View.VISIBLE);
		}
		send(MSG_CHANGED);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.view_image_button) {
			send(MSG_VIEW_IMAGE);
		} else if (id == R.id.replace_image_button) {
			send(MSG_REPLACE_IMAGE);
		} else if (id == R.id.remove_image_button) {
			send(MSG_REMOVE_ATTACHMENT);
		}
	}

	private void send(int what) {
		if (mHandler != null) {
			mHandler.obtainMessage(what).sendToTarget();
		}
	}
}
