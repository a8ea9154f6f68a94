package com.norlarel.belreren.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.norlarel.belreren.util.DbHelper;
import com.belreren.dynavox.phone.R;

import java.util.regex.Pattern;

/**
 * Binds the messages of one thread (rows of DbHelper.fetchConvoById) to MessageListItem rows:
 * received messages on one side, sent ones on the other. The cursor requeries itself when the
 * thread changes, and every change is passed on to the content-changed listener.
 */
public class MessageListAdapter extends CursorAdapter {
	private static final int VIEW_TYPE_RECV = 0;
	private static final int VIEW_TYPE_SEND = 1;

	private final LayoutInflater mInflater;
	private final Pattern mHighlight;
	private final boolean mLeftAvatar;
	private boolean mIsGroupConversation;
	private OnContentChangedListener mOnContentChangedListener;

	/** Rows past this position slide in as they first appear. */
	public int mLastPosition = -1;

	/** Whether new rows slide in. */
	public boolean mAnim;

	@SuppressWarnings("deprecation")
	public MessageListAdapter(Context context, Cursor c, ListView listView, boolean useDefaultColumnsMap,
			Pattern highlight) {
		super(context, c, true);
		mInflater = LayoutInflater.from(context);
		mHighlight = highlight;
		mLeftAvatar = ThemeLoader.leftAlignSentAvatar(context);
	}

	public void setIsGroupConversation(boolean isGroup) {
		mIsGroupConversation = isGroup;
	}

	private static boolean isReceived(int type) {
		return type == DbHelper.TYPE_RECEIVED || type == DbHelper.TYPE_MMS_RECEIVED;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		final Cursor c = (Cursor) getItem(position);
		return isReceived(c.getInt(c.getColumnIndex("type"))) ? VIEW_TYPE_RECV : VIEW_TYPE_SEND;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final int layout;
		if (isReceived(cursor.getInt(cursor.getColumnIndex("type")))) {
			layout = R.layout.message_list_item_recv;
		} else {
			layout = mLeftAvatar ? R.layout.message_list_item_send_left_avatar : R.layout.message_list_item_send;
		}
		return mInflater.inflate(layout, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((MessageListItem) view).bind(cursor, mIsGroupConversation, mHighlight);
		final int position = cursor.getPosition();
		if (position > mLastPosition) {
			if (mAnim) {
				view.startAnimation(AnimationUtils.loadAnimation(context,
						isReceived(cursor.getInt(cursor.getColumnIndex("type"))) ? R.anim.slide_in_left
								: R.anim.slide_in_right));
			}
			mLastPosition = position;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (mOnContentChangedListener != null) {
			mOnContentChangedListener.onDataSetChanged(this);
		}
	}

	public void setOnContentChangedListener(OnContentChangedListener l) {
		mOnContentChangedListener = l;
	}

	public interface OnContentChangedListener {
		void onDataSetChanged(MessageListAdapter adapter);
	}
}
