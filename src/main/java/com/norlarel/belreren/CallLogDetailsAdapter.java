/*
 * Binds each call-log cursor row to a detail row that shows the call's direction with an icon, its
 * relative date and, for incoming and outgoing calls, its duration. newView inflates the row and
 * stores its three text views in a holder set as the view tag. bindView reads that tag back, so
 * every row it receives must have been created by newView.
 */
package com.norlarel.belreren;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belreren.dynavox.phone.R;

public class CallLogDetailsAdapter extends ResourceCursorAdapter {
	
	public CallLogDetailsAdapter(Context context, int layout, Cursor c) {
		super(context, layout, c, 0);
	}
	
	/**
	 * Holds a row's text views, looked up once per inflated row so that rebinding a recycled row
	 * needs no findViewById calls.
	 */
	static final class CallLogDetailsCache {
		public TextView typeView;
		public TextView dateView;
		public TextView durationView;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final CallLogDetailsCache cache = (CallLogDetailsCache) view.getTag();

		// Type of the call (incoming / outgoing / missed)
		final int type = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
		
		// Any type other than incoming or outgoing falls to the last branch and is labelled a
		// missed call, not only true missed calls.
		if (type == Calls.INCOMING_TYPE){
			cache.typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_incoming_holo_dark, 0, 0, 0);
			cache.typeView.setText("Incoming call");
			
			// Visibility is reset here because a recycled row may still be hidden from an earlier
			// missed-call bind.
			cache.durationView.setVisibility(View.VISIBLE);
			final long duration = cursor.getLong(cursor.getColumnIndex(Calls.DURATION));
			cache.durationView.setText(formatDuration(duration));
		} else if (type == Calls.OUTGOING_TYPE){
			cache.typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_outgoing_holo_dark, 0, 0, 0);
			cache.typeView.setText("Outgoing call");
			
			cache.durationView.setVisibility(View.VISIBLE);
			final long duration = cursor.getLong(cursor.getColumnIndex(Calls.DURATION));
			cache.durationView.setText(formatDuration(duration));
		} else {
			cache.typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_missed_holo_dark, 0, 0, 0);
			cache.typeView.setText("Missed call");
			
			cache.durationView.setVisibility(View.GONE);
		}
		
		final long date = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
		
        CharSequence dateValue;
        // Set the date/time field by mixing relative and absolute times.
        int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
        // Renders the call time relative to now, with the minute as the smallest unit and
        // abbreviated relative wording.
        dateValue = DateUtils.getRelativeDateTimeString(context, date, DateUtils.MINUTE_IN_MILLIS,
        		0L, flags);
        
        cache.dateView.setText(dateValue);
	}
	
	/**
     * Formats a duration in minutes and seconds. Omits hours to reduce the number of characters
     * used, since the duration is expected to be short.
     *
     * @param elapsedMillis The duration in milliseconds.
     * @return The string representing the formatted duration.
     */
	private String formatDuration(long elapsedMillis) {
        // Example: 125000 ms gives minutes 2, leaving 5000 ms and so seconds 5. Below 60000 ms
        // minutes stays 0 and the input is simply divided by 1000. Milliseconds short of a full
        // second are dropped.
        long minutes = 0;
        if (elapsedMillis >= 60000) {
            minutes = elapsedMillis / 60000;
            elapsedMillis -= minutes * 60000;
        }
        long seconds = elapsedMillis / 1000;

        // mContext is the context held by the inherited cursor adapter, and the format resource
        // receives minutes then seconds as long arguments.
        return mContext.getString(R.string.callDetailsDurationFormat, minutes, seconds);
    }
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View retView = super.newView(context, cursor, parent);
		
		CallLogDetailsCache cache = new CallLogDetailsCache();
		
		cache.typeView = (TextView) retView.findViewById(R.id.type);
		cache.dateView = (TextView) retView.findViewById(R.id.date);
		cache.durationView = (TextView) retView.findViewById(R.id.duration);

		retView.setTag(cache);
		return retView;
	}
}
