/*
 * Shows the message threads in a list whose rows come from a DbHelper thread cursor drawn by
 * InboxAdapter. onActivityCreated builds the adapter and hooks its change listener, onResume loads
 * a fresh cursor and onStop releases it, so a cursor is held only between those two callbacks. Row
 * taps go to the host activity through ContactSelectedListener, which onAttach requires. Context
 * menu items open confirmation dialogs that delete or mark threads through DbHelper. Each adapter
 * data change sets a flag that checkPendingNotification later consumes to cancel the SMS
 * notification.
 */
package com.norlarel.belreren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlarel.belreren.util.CacheManager;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.NotifHelper;
import com.norlarel.belreren.util.Prefs;
import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

public class FragmentInbox extends ListFragment {
    /**
     * Host activity, cast in onAttach; row clicks are forwarded here, so it must be set before any
     * click arrives.
     */
    private ContactSelectedListener mListener;

    /**
     * Installed on the adapter in onActivityCreated and called after each adapter
     * notifyDataSetChanged, including a swap to a non-null cursor; it only raises the flag that
     * checkPendingNotification clears.
     */
    protected final InboxAdapter.OnContentChangedListener mInboxDataSetChangedListener = new InboxAdapter.OnContentChangedListener() {
        public void onDataSetChanged(InboxAdapter adapter) {
            //assume there is a new message.
            mPossiblePendingNotification = true;
        }
    };

    /**
     * Returns null until onActivityCreated has installed the adapter, which is why callers check
     * for null.
     */
    private InboxAdapter getInboxAdapter() {
        return (InboxAdapter) getListAdapter();
    }

      /*
     * Helpers
     */
    private void updateConvoList() {
        // Queries all threads again and hands the cursor to the adapter; changeCursor closes the
        // previous cursor, and the swap makes the adapter notify, which also sets
        // mPossiblePendingNotification.
        InboxAdapter inboxAdapter =getInboxAdapter();

        if (inboxAdapter != null) {
            DbHelper db = DbHelper.getInstance();
            Cursor c = db.getThreads();
            inboxAdapter.changeCursor(c);
        }
    }

    //callback for privacy option
    private void setPrivacy(Activity activity) {
        // Reads the private-inbox preference, false when unset, and passes it to the adapter;
        // skipped while no adapter is set.
        InboxAdapter inboxAdapter = (InboxAdapter) getListAdapter();
        if (inboxAdapter != null) {
            SharedPreferences settings = Prefs.getSharedPreferences(getActivity());
            boolean priv = settings.getBoolean(getString(R.string.PREFS_PRIVINBOX), false);
            inboxAdapter.setPrivacy(priv);
        }
    }

    /**
     * Stores the thread id to highlight and reloads the list so every visible row rebinds against
     * the new selection; before onActivityCreated there is no adapter, so the id is dropped.
     */
    public void setSelectedId(long id) {
        InboxAdapter inboxAdapter = (InboxAdapter) getListAdapter();
        if (inboxAdapter != null) {
            inboxAdapter.selectedId = id;
            updateConvoList();
        }
    }

    /*
     * Option Menu Callbacks
     */
    private void showDeleteThreadDialog(final long threadId) {
        // The context-menu row id is used as the thread id; for a cursor adapter that is the row's
        // _id column. No reload is requested after deleting: the adapter was built with
        // auto-requery, so the list changes if the cursor reports it, or at the next
        // updateConvoList, such as in onResume.
        new AlertDialog.Builder(getActivity())
                .setMessage("Delete conversation? (it cannot be undone)")
                .setCancelable(true)
                .setTitle("Confirm delete")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DbHelper db = DbHelper.getInstance();
                        db.deleteThread(threadId);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void showDeleteAllThreadsDialog() {
        // Removes every thread and message only on Confirm; cancelling or dismissing leaves the
        // data untouched.
        new AlertDialog.Builder(getActivity())
                .setMessage("Delete ALL conversations and messages? This cannot be undone.")
                .setCancelable(true)
                .setTitle("Confirm Delete ALL")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DbHelper db = DbHelper.getInstance();
                        db.deleteAllSMS();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void showMarkAllReadDialog() {

        new AlertDialog.Builder(getActivity())
                .setMessage("Mark all messages as read?")
                .setCancelable(true)
                .setTitle("Confirm Action")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes the dialog first, then marks every message read; the list is not
                        // reloaded here.
                        dialog.cancel();
                        DbHelper db = DbHelper.getInstance();
                        db.markAllRead();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

      /*
     * Notifications
     */
    private boolean mPossiblePendingNotification; //when data set changes, we assume we have a new message

    /**
     * This checks for any pending notifications. (technically it just assumes there is one).
     */
    public void checkPendingNotification() {
        // A true flag only means the data changed since the last check; two changes before one
        // call still cancel the notification once.
        if (mPossiblePendingNotification) {
            NotifHelper.cancelSmsNotif(getActivity());
            mPossiblePendingNotification = false; //immediately say it's no longer possible.
        }
    }

      /*
     * Fragment Callbacks
     */
    public void updateSettings(Activity activity) {
        // Applies only the privacy preference to the adapter.
        setPrivacy(activity);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // Every row gets the same menu from menu_inbox; registerForContextMenu in
        // onActivityCreated is what routes long-presses here.
        inflater.inflate(R.menu.menu_inbox, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_inbox_delete: {
                showDeleteThreadDialog(info.id);
                break;
            }
            case R.id.menu_inbox_delete_all: {
                showDeleteAllThreadsDialog();

                break;
            }
            case R.id.menu_inbox_contacts: {
                // Drops cached contact data and reloads the threads so names and avatars are
                // looked up again when rows rebind.
                CacheManager.invalidateContacts();
                updateConvoList();
                break;
            }
            case R.id.options_mark_read: {
                showMarkAllReadDialog();
                break;
            }
            default: {

                // Unhandled ids fall back to the base class, whose result is returned instead of
                // true.
                result = super.onContextItemSelected(item);
            }

        }

        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // For a cursor adapter the item is the adapter's own cursor moved to this row, so the
        // listener should read from it before the list moves it again.
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        mListener.onContactSelected(cursor, id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with no cursor; data arrives in onResume through updateConvoList, which runs
        // after this callback.
        InboxAdapter inboxAdapter = new InboxAdapter(getActivity(), R.layout.inbox_item, null);
        inboxAdapter.setOnContentChangedListener(mInboxDataSetChangedListener);
        setListAdapter(inboxAdapter);

        // Must follow setListAdapter, since setPrivacy does nothing while no adapter is set.
        updateSettings(getActivity());
        registerForContextMenu(getListView());
    }

    @Override
    public void onStop() {
        super.onStop();
        InboxAdapter inboxAdapter = (InboxAdapter) getListAdapter();
        if (inboxAdapter != null) {
            // A null cursor closes the current one and empties the list; onResume queries a new
            // one.
            inboxAdapter.changeCursor(null);
        }
        // Paired with activityStart in onStart for analytics.
        EasyTracker.getInstance().activityStop(getActivity());
    }

    /**
     * Used to attach to listener
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a message naming the activity, so a host lacking the interface fails
            // at attach time instead of on the first row click.
            mListener = (ContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ContactSelectedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateConvoList();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(getActivity());
    }

    /**
     * Implemented by the host activity; receives the clicked row's cursor and its row id.
     */
    public interface ContactSelectedListener {
        void onContactSelected(Cursor cursor, long id);
    }
}
