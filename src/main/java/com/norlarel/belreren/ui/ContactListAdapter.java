/*
 * Feeds a list of contact phone numbers from the contacts provider into row views, with
 * type-to-filter search and photos loaded in the background. runQueryOnBackgroundThread builds the
 * cursor for each filter string, newView inflates a row once and keeps its child views in a holder
 * stored as the view tag, and bindView fills those views from the cursor's current row. Row and
 * dial-button clicks read the number that bindView put in the view's tag and pass it to the
 * listener. Photos come from an LRU cache or, on a miss, from a BitmapWorkerTask that fills the
 * cache and then the badge.
 */
package com.norlarel.belreren.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.util.LruCache;
import android.support.v4.widget.ResourceCursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.norlarel.belreren.CallLogAdapter;
import com.belreren.dynavox.phone.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ContactListAdapter extends ResourceCursorAdapter {
	
	private final static String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
    
    // The second parameter is the typed number used for querying
    private static final String WHERE_NAME_PHONE =
        "(" + ContactsContract.Contacts.DISPLAY_NAME + " GLOB ?)" +
        " OR raw_contact_id" +
        	" IN (SELECT raw_contact_id " +
        	        " FROM phone_lookup" + 
        	        " WHERE normalized_number" +
        	        " GLOB('*' || ? || '*'))";
    /**
     * runQueryOnBackgroundThread binds the T9 pattern to the first placeholder; with
     * WHERE_NAME_PHONE the second placeholder gets the typed digits without separators, and the
     * GLOB wraps them in '*' so any normalized number containing them matches too.
     */
    private static final String WHERE_NAME = "(" + ContactsContract.Contacts.DISPLAY_NAME + " GLOB ?)";
    
    private ContentResolver mContentResolver;
    /**
     * Shared by every row and attached once in newView; the number comes from the tag that
     * bindView sets for the current row.
     */
    private final View.OnClickListener mPrimaryActionListener = new View.OnClickListener() {
        public void onClick(View v) {
            final String number = (String) v.getTag();
            mListener.onContactClick(number);
        }
    };
    /**
     * Same tag scheme as the primary listener, but the dial button routes the number to
     * onContactDialClick.
     */
    private final View.OnClickListener mSecondaryActionListener = new View.OnClickListener() {
        public void onClick(View v) {
            final String number = (String) v.getTag();
            mListener.onContactDialClick(number);
        }
    };
    private ContactListFragment.ContactClickListener mListener;
    /**
     * A filter string equal to this makes runQueryOnBackgroundThread return null, so the list
     * shows no rows instead of every number.
     */
    public final static String NO_FILTER = "~";
    /**
     * Positions in CALLER_ID_PROJECTION; bindView reads columns by these indices, so they must
     * follow that array's order.
     */
    public static final int COLUMN_ID                   = 0;
    public static final int COLUMN_NUMBER               = 1;
    public static final int COLUMN_TYPE                 = 2;
    public static final int COLUMN_LABEL                = 3;
    public static final int COLUMN_DISPLAY_NAME         = 4;
    public static final int COLUMN_CONTACT_ID           = 5;
    private static final String[] CALLER_ID_PROJECTION = new String[] {
        Phone._ID,                      // 0
        Phone.NUMBER,                   // 1
        Phone.TYPE,                     // 2
        Phone.LABEL,                    // 3
        Phone.DISPLAY_NAME,             // 4
        Phone.CONTACT_ID				// 5
    };
    
    /**
     * Flags 0 turns off auto-requery; the four-argument constructor also sets the listener and
     * content resolver that clicks and queries use.
     */
    public ContactListAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c, 0);
    }

    public ContactListAdapter(Context context, int layout, Cursor c, ContactListFragment.ContactClickListener listener) {
        this(context, layout, c);
        mListener = listener;
        this.mContentResolver = mContext.getContentResolver();
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is the tag that newView set, so each view passed here must have come from
		// newView.
		final ContactItemCache cache = (ContactItemCache) view.getTag();
		final String number =
                cursor.getString(COLUMN_NUMBER);
		cache.nameView.setText(cursor.getString(COLUMN_DISPLAY_NAME));
		cache.imageView.assignContactFromPhone(number, true);
		cache.dialButton.setTag(number);
        cache.primaryActionView.setTag(number);
        
        final int        numberType  = cursor.getInt(COLUMN_TYPE);
        final String     numberLabel = cursor.getString(COLUMN_LABEL);
        
        final CharSequence text;
        final CharSequence numberText = Phone.getTypeLabel(mContext.getResources(),
        		numberType, 
        		numberLabel);
        // With type label "Mobile" and number "555", the text is "Mobile 555" and characters 0 to
        // 6 are bold; with no label only the number shows.
        if (numberText != null) {
            text = CallLogAdapter.applyStyleToSpan(Typeface.BOLD, numberText + " "
                    + number, 0, numberText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            text = number;
        }
        cache.numberView.setText(text);
        
        // The tag is set before loadAvatar so a finished BitmapWorkerTask can check that this
        // badge still shows the same contact.
        Long contactId = cursor.getLong(COLUMN_CONTACT_ID);
        cache.imageView.setTag(contactId);
        loadAvatar(contactId, cache.imageView);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    // Child views are looked up once per inflated row here, not on each bind.
	    View view = super.newView(context, cursor, parent);
		ContactItemCache cache = new ContactItemCache();
		cache.primaryActionView = view.findViewById(R.id.primary_action_view);
        cache.imageView = (QuickContactBadge) view.findViewById(R.id.thumb);
        cache.nameView = (TextView) view.findViewById(R.id.name);
        cache.numberView = (TextView) view.findViewById(R.id.number);
        cache.dialButton = (ImageButton) view.findViewById(R.id.dial_button);
        cache.dialButton.setOnClickListener(mSecondaryActionListener);
        cache.primaryActionView.setOnClickListener(mPrimaryActionListener);
	    view.setTag(cache);
	    return view;
	}
	
	static final class ContactItemCache {
        public View primaryActionView;
        public QuickContactBadge imageView;
        public TextView labelView;
        public TextView nameView;
        public TextView numberView;
        public ImageButton dialButton;
    }
	
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Uri uri = Phone.CONTENT_URI;
        // A constraint of two or more characters filters; "~" gives no cursor; null or any other
        // shorter string lists every number.
        if (constraint != null && constraint.length() >= 2) {
            StringBuilder phoneNumberBuilder = new StringBuilder();
            phoneNumberBuilder.append('*');
            String[] t9 = mContext.getResources().getStringArray(R.array.t9);
            // Each typed digit expands to its T9 letter pattern for matching names
            for (int i = 0; i < constraint.length(); ++i) {
                char c = constraint.charAt(i);
                // For "4-5", the pattern becomes "*" + t9[4] + t9[5] + "*": the dash is dropped
                // and other non-digits are kept as typed.
                if (PhoneNumberUtils.isISODigit(c)) {
                    // This assumes isISODigit only passes '0' to '9', so c - '0' indexes t9 from
                    // 0 to 9 and the array needs ten entries.
                    phoneNumberBuilder.append(t9[c - '0']);
                }else {
                    if (c != '-') {
                        phoneNumberBuilder.append(c);
                    }
                }
            }
            phoneNumberBuilder.append('*');
            String displayPhone;
            String where;
            String[] whereParams;
            whereParams = new String[] {phoneNumberBuilder.toString()};
            displayPhone = constraint.toString();
            if (constraint.length() < 2) {
                where = WHERE_NAME;
            } else {
            	// Before Honeycomb the digits are stripped and reversed, so "4-5" becomes "54";
            	// later versions only strip separators, giving "45".
            	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            		displayPhone = PhoneNumberUtils.getStrippedReversed(displayPhone);
            	else
            		displayPhone = PhoneNumberUtils.stripSeparators(displayPhone);
                where = WHERE_NAME_PHONE;
                whereParams = new String[] {phoneNumberBuilder.toString(), displayPhone};
            }
            return this.mContentResolver.query(
                    uri,
                    CALLER_ID_PROJECTION,
                    where,
                    whereParams,
                    SORT_ORDER);
        }else if(NO_FILTER.equals(constraint)){
        	// A null cursor leaves the adapter with no rows.
        	return null;
        }else{
        	// No selection: every phone row, sorted by display name.
        	return this.mContentResolver.query(
                    uri,
                    CALLER_ID_PROJECTION,
                    null, null, SORT_ORDER);
        }
    }
    
    private Drawable mDefault = mContext.getResources().getDrawable(R.drawable.ic_contact_picture_holo_dark);
    /**
     * Default sizing counts entries, so up to 50 contact photos stay in memory, keyed by contact
     * id.
     */
    private LruCache<Long, Drawable> mAvatarCache = new LruCache<Long, Drawable>(50);
    /**
     * A hit sets the photo at once; on a miss the default picture shows until the background task
     * finishes.
     */
    private void loadAvatar(Long contactId, QuickContactBadge imageView) {
    	Drawable cachedImage = mAvatarCache.get(contactId);
    	if(cachedImage != null){
    		imageView.setImageDrawable(cachedImage);
    	}else{
    		// Setting the default first keeps a recycled badge from showing the previous contact's
    		// photo while loading.
    		imageView.setImageDrawable(mDefault);
    		BitmapWorkerTask task = new BitmapWorkerTask(imageView, contactId);    	    
            task.execute(contactId);
    	}	    
	}
    
    /**
     * Uses the adapter's context, default drawable and cache, so each task is tied to its adapter.
     */
    class BitmapWorkerTask extends AsyncTask<Long, Void, Drawable> {
        private final WeakReference<ImageView> imageViewReference;
        private final Long contactId;

        public BitmapWorkerTask(ImageView imageView, Long contactId) {
            // Use a WeakReference to ensure the ImageView can be garbage 
        	// collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.contactId = contactId;
        }

        // Decode image in background.
		@Override
        protected Drawable doInBackground(Long... params) {
        	// Only params[0] is read; loadAvatar passes the same id given to the constructor.
        	Uri contactUri = ContentUris.withAppendedId(
        			ContactsContract.Contacts.CONTENT_URI, params[0]);
        	InputStream avatarDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
					mContext.getContentResolver(),
					contactUri);
            
			Drawable profileImage;
			if (avatarDataStream != null) {
				// If decodeStream returns null, the default picture shows.
				Bitmap b = BitmapFactory.decodeStream(avatarDataStream);
				// A decoded bitmap is wrapped with the app resources so it uses their screen
				// density.
				profileImage = b == null ? mDefault : new BitmapDrawable(mContext.getResources(), b);
				
				try {
					avatarDataStream.close();
			    } catch (IOException e) {
			    }
			}else{
        		profileImage = mDefault;
			}
			return profileImage;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Drawable avatar) {
        	
        	if (avatar != null) {
        		// A contact without a photo caches the default drawable, so it is not fetched
        		// again until evicted.
        		mAvatarCache.put(contactId, avatar);
        	}
        	
        	if (imageViewReference != null && avatar != null) {
	        	ImageView imageView = imageViewReference.get();
	        	if (imageView != null) {
	        		// Checking contactID to get around the recycling issue
	        		Long tag = (Long)imageView.getTag();
	        		// Rows are recycled, so if the badge was bound to another contact meanwhile,
	        		// its tag differs and the stale photo is not applied.
	        		if(tag.equals(contactId)){
	        			imageView.setImageDrawable(avatar);
	        		}
	            }
        	}
        }
    }

    /**
     * Clamps the range to the text, so start -3 becomes 0 and end 20 on 10 characters becomes 10,
     * then bolds or styles that span.
     */
    public static CharSequence applyStyleToSpan(int style, CharSequence text, int start, int end,
            int flags) {
        // Enforce non-negative limits
        start = Math.max(0, start);
        end = Math.min(text.length(), end);

        SpannableString span = new SpannableString(text);
        span.setSpan(new StyleSpan(style), start, end, flags);
        return span;
    }
}
