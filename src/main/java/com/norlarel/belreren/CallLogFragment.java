/*
 * Lists call-log entries from the app database and reports taps to the hosting activity, which
 * must implement CallLogClickListener. onAttach captures the activity as that listener, and
 * onActivityCreated builds the adapter with it and no cursor. onResume marks calls seen and
 * supplies a fresh cursor, and onStop drops the cursor again, so data is held only while the
 * fragment is started. A search button opens the system contact picker, and a menu button shows
 * the call-log options, whose selections go to the activity.
 */
package com.norlarel.belreren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.norlarel.belreren.util.DbHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

public class CallLogFragment extends ListFragment implements View.OnClickListener {
	
	private CallLogAdapter mAdapter;
	private CallLogClickListener mListener;
	
	private View mSearchButton;
	private View mMenuButton;
	
	/**
	 * Callbacks the host activity must implement; the adapter receives this listener when it is
	 * constructed.
	 */
	public interface CallLogClickListener {
		public void onCallLogClick(String number);
		public void onDialButtonClick(String number);
	}
	
	@Override
	public void onActivityCreated(Bundle bundle){
		super.onActivityCreated(bundle);
		
		mAdapter = new CallLogAdapter(getActivity(), R.layout.call_log_item, null, mListener);
		setListAdapter(mAdapter);
		// Lets focusable views inside each row take focus and clicks instead of the whole row
		// taking them.
		getListView().setItemsCanFocus(true);
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		try {
			// A host that does not implement the interface fails here at attach time, with a
			// message naming the activity, rather than at the first click.
			mListener = (CallLogClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CallLogClickListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Without this the fragment's onCreateOptionsMenu is never called, so the call-log options
		// would not be added to the menu.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart(){
        super.onStart();
        
        // Analytics tracking starts here and is paired with the stop call in onStop.
        EasyTracker.getInstance().activityStart(getActivity()); 
    }
	
	@Override
	public void onResume(){
		super.onResume();
		// Calls are marked seen before the new cursor is queried, on every resume.
		DbHelper.setCallsSeen();
		DbHelper dbHelper = DbHelper.getInstance();
		Cursor call_logs = dbHelper.getCalls();
		// changeCursor closes the previous cursor, so repeated resumes do not leave earlier
		// queries open.
		mAdapter.changeCursor(call_logs);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Swapping in null closes the current cursor while the fragment is stopped; the check
		// covers an adapter that was never created.
		if (mAdapter != null)
		 mAdapter.changeCursor(null);
		
		EasyTracker.getInstance().activityStop(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View layout = inflater.inflate(R.layout.calllog_fragment, container, false);
		
		mSearchButton = layout.findViewById(R.id.search);
		mMenuButton = layout.findViewById(R.id.menu);
		
		mSearchButton.setOnClickListener(this);
		mMenuButton.setOnClickListener(this);
		
		return layout;
	}
	
	@Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.search) {
        	boolean launched = SMSActivity.startActivityForResultSafe(getActivity(),
                    new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), DialActivity.REQUEST_CONTACT_PICKER_CALL_LOG);
        	// A false return means the picker could not be launched, so a toast is shown instead.
        	if (!launched) {
        		Toast.makeText(getActivity(), "This device does not support the built in Android contact chooser", Toast.LENGTH_SHORT).show();
        	}
        } else if (id == R.id.menu) {
        	// Before Honeycomb the activity's own options menu opens; later versions show a popup
        	// anchored to the tapped button.
        	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
        		getActivity().openOptionsMenu();
        	} else {
        		final PopupMenu popup = constructPopupMenu(v);
        		if (popup != null)
        			popup.show();
        	}
        }
    }
	
	public static CallLogFragment newInstance(){
		return new CallLogFragment();
	}
	
	private PopupMenu constructPopupMenu(View anchor) {
		final Context context = getActivity();
		// Returns null when the fragment is detached, and onClick then shows nothing.
		if (context == null) return null;
		
		PopupMenu popupMenu = new PopupMenu(context, anchor);
		final Menu menu = popupMenu.getMenu();
		final MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.call_log_options, menu);
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	// Popup selections go to the activity's handler, the same path that options-menu
            	// items take.
            	return getActivity().onOptionsItemSelected(item);
            }
		});
		return popupMenu;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.call_log_options, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false so the fragment consumes no menu item.
		return false;
	}
}
