/*
 * Fills the rows of a call-log list from a cursor on the call log. newView builds each row once,
 * caches its subviews in a CallLogCache held in the view tag, and attaches the two shared click
 * listeners. bindView then fills those cached views from the cursor row and stores the row's
 * number in the tags of both clickable views. A tap reads the number back from the tag and passes
 * it to CallLogClickListener, choosing the call-log or dial callback by which view was tapped.
 */
package com.norlarel.belreren;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.CallLog.Calls;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.norlarel.belreren.util.Contact;
import com.belreren.dynavox.phone.R;

public class CallLogAdapter extends ResourceCursorAdapter {
	
	/**
	 * Set only by the four-argument constructor; both click listeners call into it.
	 */
	private CallLogFragment.CallLogClickListener mListener;
    
    /**
     * One shared listener for every row; which row was tapped is known only from the number that
     * bindView put in the tag.
     */
    private final OnClickListener mPrimaryActionListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			String number = (String) view.getTag();
			mListener.onCallLogClick(number);
		}
    };
    
    private final OnClickListener mSecondaryActionListener =
            new OnClickListener() {
       @Override
             public void onClick(View view) {
       		String number = (String) view.getTag();
       		mListener.onDialButtonClick(number);
             }
    };
    
    /**
     * Held in each row's tag so bindView avoids calling findViewById on every bind.
     */
    static final class CallLogCache {
        public TextView nameView;
        public TextView numberView;
        public TextView typeDateView;
        public ImageButton dialButton;
        public QuickContactBadge imageView;
        
        public View primaryActionView;
    }
    
    /**
     * Avatar shown when the contact has no photo of its own.
     */
    private Drawable mDefault;
	
	public CallLogAdapter(Context context, int layout,
			Cursor c, CallLogFragment.CallLogClickListener listener) {
		this(context, layout, c);
		mListener = listener;
	}
	
	public CallLogAdapter(Context context, int layout, Cursor c) {
		super(context, layout, c, 0);
		// Loaded once here and shared by every row.
		mDefault = mContext.getResources().getDrawable(R.drawable.ic_contact_picture_holo_dark);
    }
    
    /**
     * Fills a call log row from the cursor, using the views cached in its tag.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
            // get the views from the viewcache
            final CallLogCache cache = (CallLogCache) view.getTag();
            
            // The contact is looked up from the cached matched-number column, and the number shown
            // and stored in the tags comes from that contact.
            final Contact contact = Contact.get(
            		cursor.getString(cursor.getColumnIndex(Calls.CACHED_MATCHED_NUMBER)), false);
            
            final String number = contact.getNumber();
            
            cache.imageView.setImageDrawable(contact.getAvatar(mContext, mDefault));
            // Tapping the badge then opens whichever contact matches this number.
            cache.imageView.assignContactFromPhone(number, true);
            
            cache.nameView.setText(contact.getName());

            // The tags are rewritten on every bind, so a recycled row always acts on its current
            // number.
            cache.dialButton.setTag(number);
            cache.primaryActionView.setTag(number);
            
            CharSequence numberFormattedLabel = contact.getLabel();
            
            CharSequence numberText = number;
            // With a label, "Mobile" and "555" become "Mobile 555" with the first six characters
            // bold; without one, the bare number is shown.
            if(numberFormattedLabel != null) {
            	numberText = applyStyleToSpan(Typeface.BOLD, 
            			new StringBuilder(numberFormattedLabel).append(" ").append(number),
            			0, numberFormattedLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            cache.numberView.setText(numberText);
            
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            
            CharSequence dateText = DateUtils.getRelativeTimeSpanString(date,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
            
            
            // Any type other than incoming or outgoing gets the missed-call icon.
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            
            
            if(type ==  Calls.INCOMING_TYPE) {
                    cache.typeDateView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_call_incoming_holo_dark, 0, 0, 0);
            } else if(type == Calls.OUTGOING_TYPE) {
                    cache.typeDateView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_call_outgoing_holo_dark, 0, 0, 0);
            } else {
                    cache.typeDateView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.ic_call_missed_holo_dark, 0, 0, 0);
            }
            
            cache.typeDateView.setText(dateText);
    }

	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);

            final CallLogCache cache = new CallLogCache();

            cache.primaryActionView = view.findViewById(R.id.primary_action_view);
            cache.imageView = (QuickContactBadge) view.findViewById(R.id.contact_thumb);
            cache.nameView = (TextView) view.findViewById(R.id.name);
            cache.numberView = (TextView) view.findViewById(R.id.number);
            cache.typeDateView = (TextView) view.findViewById(R.id.type_and_date);
            cache.dialButton = (ImageButton) view.findViewById(R.id.dial_button);

            // Listeners are attached once per created row; bindView only changes the tags they
            // read.
            cache.dialButton.setOnClickListener(mSecondaryActionListener);
            cache.primaryActionView.setOnClickListener(mPrimaryActionListener);
            
            view.setTag(cache);

            return view;
    }
    
	/**
     * Apply the text style to the span within the range [start, end).
     * @param style the style to apply
     * @param text the text to apply the span to
     * @param start Start range where style is applicable
     * @param end End range where style is not applicable
     * @param flags Additional options for style behavior
     * @return the text with the span added
     */
	public static CharSequence applyStyleToSpan(int style, CharSequence text,
				int start, int end, int flags) {
		// Enforce bounds
		start = Math.max(0, start);
		// Clamping keeps setSpan inside the text: an end of 20 on a 10-character string becomes
		// 10, and a negative start becomes 0.
		end = Math.min(text.length(), end);
		
		SpannableString buffer = new SpannableString(text);
		StyleSpan span = new StyleSpan(style);
		buffer.setSpan(span, start, end, flags);

		return buffer;
	}
}
