/*
 * Shows contact phone numbers in a list, requiring the host activity to implement
 * ContactClickListener to receive row and dial clicks. onAttach runs before onActivityCreated, so
 * the listener exists when the adapter is built. Filtering with null loads every number in the
 * background.
 */
package com.norlarel.belreren.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

public class ContactListFragment extends ListFragment {
    private ContactClickListener mListener;
    private ContactListAdapter mAdapter;
    
    public interface ContactClickListener {
        public void onContactClick(String number);
        public void onContactDialClick(String number);
    }
    
    public static ContactListFragment newInstance(){
        return new ContactListFragment();
    }
    
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cursor starts null; the filter call below supplies the first one.
        mAdapter = new ContactListAdapter(getActivity(), R.layout.contacts_search_item, null, mListener);
        setListAdapter(mAdapter);
        // Lets the row's primary view and dial button take focus and clicks within each list item.
        this.getListView().setItemsCanFocus(true);
        mAdapter.getFilter().filter(null);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ContactClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ContactClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onStop(){
        super.onStop();
        // Dropping the cursor on stop closes it; onStart loads the list again.
        if(mAdapter != null)
            mAdapter.changeCursor(null);
        // Analytics stop and start are paired with onStart.
        EasyTracker.getInstance().activityStop(this.getActivity());
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(mAdapter != null){
            mAdapter.changeCursor(null);
            // Removes the adapter's query provider when the fragment is destroyed.
            mAdapter.setFilterQueryProvider(null);
        }
    }
    
    @Override public void onStart(){
        super.onStart();
        // Reloads the full list that onStop dropped.
        if(mAdapter != null)
            mAdapter.getFilter().filter(null);
        EasyTracker.getInstance().activityStart(this.getActivity());
    }
}
