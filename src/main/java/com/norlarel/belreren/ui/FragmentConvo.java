/*
 * Shows one message thread as a list with a compose bar underneath, and sends what the user types,
 * with an optional attachment, by starting the ServiceTab service with an "onStartCmd" extra.
 * loadConvo fills mConvo and the list adapter and shows the container, while closeConvo saves a
 * draft and hides the container; mLastThreadId is -1 whenever no thread is shown. Attachments
 * follow a chain of calls: the attach dialog maps a choice to a picker or the camera,
 * onActivityResult passes the result to addImageAsync, and the attachment editor then reports back
 * through mAttachmentEditorHandler. That report refreshes the send label and the counter. A
 * pending-notification flag is set on resume and on data changes, and checkPendingNotification
 * clears it. Editor text and thread survive a rotation through saveState and loadState.
 */
package com.norlarel.belreren.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norlarel.belreren.BluetoothService;
import com.norlarel.belreren.ComposeActivity;
import com.norlarel.belreren.DialActivity;
import com.norlarel.belreren.ServiceTab;
import com.norlarel.belreren.data.ContentType;
import com.norlarel.belreren.util.ContactList;
import com.norlarel.belreren.util.Conversation;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.GeneralUtil;
import com.norlarel.belreren.util.MessageUtils;
import com.norlarel.belreren.util.NotifHelper;
import com.norlarel.belreren.util.Parser;
import com.norlarel.belreren.util.Prefs;
import com.norlarel.belreren.util.SmileyParser;
import com.norlarel.belreren.widget.quickaction.QAUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FragmentConvo extends ListFragment implements View.OnClickListener,
		TextWatcher, TextView.OnEditorActionListener {
	/**
	 * Layout holding the message list and compose bar; setListShown switches it between VISIBLE
	 * and INVISIBLE, and it is hidden whenever no conversation is open.
	 */
	private LinearLayout mContainerView;
	/**
	 * True when the inbox view is visible next to this fragment, worked out in onActivityCreated;
	 * it decides whether the action bar title is set, whether the inbox highlight is updated and
	 * whether the options menu is invalidated.
	 */
	private boolean mDualPane;
	/**
	 * Holds -1 after closeConvo; updateConvo compares it with the open thread to tell a thread
	 * switch from a plain refresh.
	 */
	private long mLastThreadId; // used for checking whether the thread has
								// changed
	private boolean mEnterSend;
	private Conversation mConvo;
	private MessageListAdapter mMsgListAdapter;
	private View mBtnSend;
	private EditText mEditText;
	private TextView mTextCounter;
	private ProgressDialog mProgressDialog;
	/**
	 * Set to true by onResume and by the adapter's content listener, and set back to false by
	 * checkPendingNotification.
	 */
	private boolean mPossiblePendingNotification; // set when new messages may
													// need to be marked read
	private AttachmentEditor mAttachmentEditor;
	private AlertDialog mSmileyDialog;
	private View mFooterView;

	/**
	 * Receives the attachment editor's messages and also runs the delayed progress-dialog
	 * runnable; a no-argument Handler is bound to the looper of the thread that constructs the
	 * fragment.
	 */
	private final Handler mAttachmentEditorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AttachmentEditor.MSG_REPLACE_IMAGE:
			// Codes 5 and 6 take the same path as a replace request and reopen the attach dialog
			// in replace mode.
			case 5:
			case 6:
				showAddAttachmentDialog(true);
				break;

			case AttachmentEditor.MSG_VIEW_IMAGE:
			// Codes 7 to 9 open the current attachment in a viewer, so an attachment with a URI
			// must already be loaded in the editor.
			case 7:
			case 8:
			case 9:
				MessageUtils
						.viewMmsAttachment(
								getActivity(),
								mAttachmentEditor.mUriMedia.getUri(),
								mAttachmentEditor.mUriMedia
										.getContentType());
				break;

			case AttachmentEditor.MSG_REMOVE_ATTACHMENT:
				// Clearing with nulls drops the attachment; sendMessage makes the same call after
				// each send.
				mAttachmentEditor.update(null, null);
				break;

			case AttachmentEditor.MSG_CHANGED:
				// The attachment decides between SMS and MMS, so the button label and the counter
				// are refreshed together.
				updateSendButton();
				updateCounter(mEditText.getText());
				break;
			}
		}
	};

	/**
	 * Return an instance of the ConvoFragment
	 */
	public static FragmentConvo newInstance(long threadId) {
		final FragmentConvo f = new FragmentConvo();

		final Bundle args = new Bundle();
		args.putLong("threadId", threadId);
		f.setArguments(args);

		return f;
	}

	/**
	 * Return an instance of the ConvoFragment that restores the saved state
	 */
	public static FragmentConvo newInstance(boolean loadState) {
		final FragmentConvo f = new FragmentConvo();

		final Bundle args = new Bundle();
		args.putBoolean("loadState", loadState);
		f.setArguments(args);

		return f;
	}

	public Conversation getConvo() {
		return mConvo;
	}

	/**
	 * Returns the whole editor text, so any signature added by loadSig is included.
	 */
	public String getMessage() {
		return mEditText.getText().toString();
	}

	// ===========================================================================
	// Setters and Getters
	// ===========================================================================
	void updateEnterSend() {
		final int inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		mEnterSend = Prefs.getSharedPreferences(getActivity()).getBoolean(
				getString(R.string.PREFS_ENTERSEND), false);
		if (mEnterSend) {
			mEditText.setRawInputType(inputType);
			mEditText.setOnEditorActionListener(this);
			mEditText.setHorizontallyScrolling(false);
			mEditText.setMaxLines(5);
			mEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		} else {
			mEditText.setOnEditorActionListener(null);

			mEditText.setRawInputType(inputType
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			mEditText.setImeOptions(0);
		}
	}

	/**
	 * Loads the desired conversation
	 */
	public void loadConvo(final long threadId) {

		if (mConvo != null) { // hide the old conversation if it exists
			// This runs before mConvo is replaced, so checkDraft still saves the old thread's text
			// as that thread's draft and the editor is cleared.
			closeConvoNoAnimation();
		}
		mConvo = Conversation.getStrict(getActivity(), threadId);

		// getStrict returned nothing for this id, so the view is closed instead of showing an
		// empty thread.
		if (mConvo == null) {
			closeConvo();
			Toast.makeText(getActivity(), "Error: invalid converation ID",
					Toast.LENGTH_SHORT).show();
		} else {
			// check if there is an unsaved draft
			if (mConvo.hasDraft()) {
				final String draft = mConvo.removeDraft();
				if (!TextUtils.isEmpty(draft)) {
					mEditText.setText(draft);
				}
			} else {
				loadSig();
			}

			// highlight the selected conversation in the list on a tablet
			setInboxSelectedId(mConvo.getThreadId());

			updateConvo();

			// Posted so the selection happens after the list has laid out the new cursor; reverse
			// order puts the newest message at 0, otherwise at count-1, e.g. index 19 for 20 rows.
			getListView().post(new Runnable() {
				@Override
				public void run() {
					try {
						final ListView lv = getListView();
						Prefs.getPreferences(getActivity()); // to force Prefs
																// to load the
																// reverse
																// convo boolean
						lv.setSelection(Prefs.sReverseConvo ? 0 : lv
								.getCount() - 1);
					} catch (final IllegalStateException e) {
						// getListView throws IllegalStateException when the content view is gone,
						// so a late post only logs.
						e.printStackTrace();
					}
				}
			});

			updateSendButton();

			setListShown(true);

			if (mDualPane) {
				ActivityCompat.invalidateOptionsMenu(getActivity()); // get the
																		// new
																		// menu
																		// options
			}
		}
	}

	/**
	 * Handle any UI update for the current conversation.
	 */
	private void updateConvo() {
		if (mConvo != null) {
			if (mMsgListAdapter != null) {
				final DbHelper dbHelper = DbHelper.getInstance();
				final long threadId = mConvo.getThreadId();
				Prefs.getPreferences(getActivity()); // to force Prefs to load
														// the reverse convo
														// boolean

				final Cursor c = dbHelper.fetchConvoById(threadId,
						Prefs.sReverseConvo);

				// check if it is a new thread to update the whole UI
				if (mLastThreadId != threadId) {
					// Only a real switch of thread rebuilds the header. mLastPosition is set to
					// the last index, e.g. 11 for a cursor of 12 rows.
					updateHeader();
					mMsgListAdapter.mLastPosition = c.getCount() - 1;
				}

				mMsgListAdapter.changeCursor(c);
				mLastThreadId = threadId;
				// closeConvo disables sending, and only a loaded thread turns it back on.
				mBtnSend.setEnabled(true);
			}
		} else if (mLastThreadId != -1) {
			closeConvo();
		}
	}

	/**
	 * Update the conversation header
	 */
	private void updateHeader() {
		// Marks the adapter as a group list when there is more than one recipient, and sets the
		// title only in single-pane mode, because the inbox is visible in dual-pane.
		final ContactList cl = mConvo.getRecipients();

		mMsgListAdapter.setIsGroupConversation(cl.size() > 1); // for displaying
																// just the
																// numbers in
																// group
																// conversation
		if (!mDualPane) {
			// if only have one pane, we update the action bar
			updateTitle(cl);
		}
	}

	@SuppressLint("NewApi")
	private void updateTitle(final ContactList list) {
		String title, subTitle = null;
		final int cnt = list.size();
		switch (cnt) {
		case 1:
			title = list.get(0).getName();
			final String number = list.get(0).getNumber();
			if (!title.equals(number)) {
				subTitle = PhoneNumberUtils.formatNumber(number); // format the
																	// actual
																	// phone
																	// number
																	// if it's
																	// not just
																	// the
																	// number
																	// itself as
																	// title
			}
			break;
		default:
			title = list.getCommaSepNames();
			subTitle = cnt + " people";
			break;
		}
		// Before Honeycomb there is no action bar, so only the activity title is set and the
		// subtitle is dropped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // modify
																		// action
																		// bar
																		// title
			final ActionBar a = getActivity().getActionBar();
			a.setTitle(title);
			a.setSubtitle(subTitle);
		} else {
			getActivity().setTitle(title);
		}
	}

	public boolean isEmpty() {
		return mConvo == null;
	}

	/**
	 * MMS is chosen when an attachment exists, or for a group thread when group MMS is enabled;
	 * e.g. 2 recipients, no attachment and the preference on give true.
	 */
	public boolean shouldSendMms() {
		return mAttachmentEditor.ifAttachment()
				|| (mConvo != null
						&& mConvo.getRecipients().size() > 1 && Prefs
							.getIsGroupMmsEnabled(getActivity()));
	}

	public void closeConvo() {
		closeConvo(true);
	}

	public void closeConvoNoAnimation() {
		closeConvo(false);
	}

	/**
	 * checkDraft must run first, while mConvo is still set, or the typed text would not be saved.
	 * The rest clears the list, the keyboard, the inbox highlight and the editor.
	 */
	private void closeConvo(boolean animate) {
		checkDraft();

		setListShown(false, animate);

		// Force kb input to hide
		final InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

		mLastThreadId = -1;
		mConvo = null;
		if (mMsgListAdapter != null) {
			mMsgListAdapter.changeCursor(null);
		}

		mBtnSend.setEnabled(false);
		setInboxSelectedId(-1);
		// Clearing the editor fires onTextChanged, which hides or resets the counter.
		mEditText.setText("");

		if (mDualPane) {
			ActivityCompat.invalidateOptionsMenu(getActivity()); // get the new
																	// menu
																	// options
		}
	}

	/**
	 * Control visibility of the list frame.
	 * 
	 * To handle transitions nicely, pass true to animate. Ie, if the list is
	 * already hidden and we are hiding it, don't animate.
	 */
	private void setListShown(boolean shown, boolean animate) {
		// Compares with the current visibility, so hiding a list that is already hidden neither
		// animates nor changes anything.
		final boolean visible = mContainerView.getVisibility() == View.VISIBLE;
		if (shown != visible) {
			if (shown) {
				if (animate) {
					mContainerView.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_in));
				}
				mContainerView.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					mContainerView.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_out));
				}
				// INVISIBLE rather than GONE keeps the layout's space while no thread is shown.
				mContainerView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Control visibility of the list frame, with animation.
	 */
	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	/**
	 * Control visibility of the list frame, without animation.
	 */
	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * Send the message to the inbox fragment to highlight the selected thread
	 */
	private void setInboxSelectedId(final long threadId) {
		// Only the dual-pane layout has an inbox fragment to highlight; -1 clears the highlight.
		if (mDualPane) {
			final FragmentInbox inboxFragment = ((FragmentInbox) getFragmentManager()
					.findFragmentById(R.id.inbox));
			if (inboxFragment != null) {
				inboxFragment.setSelectedId(threadId);
			}
		}
	}

	/**
	 * Re-reads the animation, style and enter-send settings; initMessageList calls it once the
	 * adapter exists, because setAnim needs the adapter.
	 */
	public void updateSettings(final Activity activity) {
		setAnim(activity);
		MessageListItem.resetStyles();
		updateEnterSend();
	}

	/**
	 * Sends the current text and resets the editor
	 */
	private void onSendPressed() {
		final String message = mEditText.getText().toString();

		sendMessage(message);

		// This runs whether or not sendMessage sent anything, so the editor is reset to the
		// signature or emptied either way.
		loadSig();

		/*
		 * if set, hide the keyboard after sending (removing the focus)
		 */
		if (Prefs.getSharedPreferences(getActivity()).getBoolean(
				getString(R.string.PREFS_HIDEKB), false)) {
			final InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

	/**
	 * Give a message string, sends it via service
	 */
	private void sendMessage(final String message) {

		// Nothing is sent without an open thread, or when both the text and the attachment are
		// empty.
		if (mConvo == null
				|| (TextUtils.isEmpty(message) && !mAttachmentEditor
						.ifAttachment())) {
			return;
		}

		final ContactList cl = mConvo.getRecipients();

		int method = BluetoothService.CMD_SEND; // send SMS

		final Context context = getActivity();
		final Intent intent = new Intent(context, ServiceTab.class);

		// For MMS the message is first written to the local DB as sending, and only its row id
		// goes to the service under "message". For SMS the numbers, the text and the thread id go
		// in the intent instead.
		if (shouldSendMms()) {
			// Create a draft copy in our DB so that it shows in the list
			final DbHelper dbHelper = DbHelper.getInstance();
			// Recipients are joined with "; ", so numbers A and B become "A; B".
			final String semiSepNumbers = TextUtils.join("; ", cl
					.getNumbers(true));
			final String contentType;
			// The attachment's own type (image/jpeg for a resized image, or the video's type),
			// text/plain otherwise.
			if (mAttachmentEditor.ifAttachment()) {
				// The attachment's content type is stored with the row; a text-only group MMS uses
				// text/plain.
				contentType = new String(mAttachmentEditor.mPart.getContentType());
			} else {
				contentType = "text/plain";
			}
			final long msg_id = dbHelper.addMmsToThread(mConvo.getThreadId(),
					null, semiSepNumbers, message, System.currentTimeMillis(),
					DbHelper.TYPE_SENDING, DbHelper.STATUS_SENDING, false, contentType);

			if (mAttachmentEditor.ifAttachment()) {

				// The attachment bytes are stored under the new row's id, so the service can find
				// them from the id alone.
				dbHelper.insertMmsAttachment(msg_id,
						mAttachmentEditor.mPart.getData(), contentType);
			}

			method = BluetoothService.CMD_SEND_MMS; // send MMS
			intent.putExtra("message", msg_id);
		} else {
			intent.putExtra("number", cl.getNumbers());
			intent.putExtra("message", message);
			intent.putExtra("threadId", mConvo.getThreadId());
		}

		intent.putExtra("onStartCmd", method);
		context.startService(intent);

		// The attachment is dropped after each send, so the next message starts without it.
		mAttachmentEditor.update(null, null);
	}

	/**
	 * Load user signature from stored preferences
	 */
	private void loadSig() {
		if (Prefs.getSharedPreferences(getActivity()).getBoolean(
				getString(R.string.PREFS_IF_SIG), false)) {
			final String sig = Prefs.getSharedPreferences(getActivity())
					.getString(getString(R.string.PREFS_SIG), "");
			if (!TextUtils.isEmpty(sig)) {
				final String word = "\n\n" + sig;
				mEditText.setText(word);
				mEditText.setSelection(0);
			} else {
				mEditText.setText("");
			}
		} else {
			mEditText.setText("");
		}
	}

	/**
	 * Setup the views upon creation of the fragment.
	 */
	private void setupViews(final View root, final LayoutInflater inflater) {
		// Get the listview
		final ListView lv = (ListView) root.findViewById(android.R.id.list);
		// Turning off clip-to-padding lets rows draw into the list's padding.
		lv.setClipToPadding(false);
		// Inflate layout containing the text editor, counter, attachment editor
		// and send button
		final int layoutRes = ThemeLoader.useSendButtonText(getActivity()) ? R.layout.send_btn_text
				: R.layout.send_btn_image;
		// The send button layout is chosen by theme and inflated before the lookups below, because
		// the editor, counter and button are found in the whole root.
		final ViewStub stub = (ViewStub) root.findViewById(R.id.send_btn_stub);
		stub.setLayoutResource(layoutRes);
		stub.inflate();

		mContainerView = (LinearLayout) root
				.findViewById(R.id.smsview_ll_convo);
		mEditText = (EditText) root.findViewById(R.id.text_editor);
		mEditText.setHint(R.string.compose_text_hint);
		mEditText.addTextChangedListener(this);
		updateEnterSend();
		final View btnSmiley = root.findViewById(R.id.btn_smiley);
		btnSmiley.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				QAUtils.getQuickAction(getActivity(), btnSmiley, mEditText)
						.show(v);

			}
		});

		mBtnSend = root.findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		// Stays disabled until updateConvo loads a thread.
		mBtnSend.setEnabled(false);
		mTextCounter = (TextView) root.findViewById(R.id.text_counter);
		mTextCounter.setVisibility(View.GONE);

		mAttachmentEditor = (AttachmentEditor) root
				.findViewById(R.id.attachment_editor);
		// Routes the editor's replace, view, remove and change messages to
		// mAttachmentEditorHandler.
		mAttachmentEditor.setHandler(mAttachmentEditorHandler);

		// Third-party themes give a background at index 0 and a text color at index 2; a missing
		// color comes back as the -1 default and is skipped.
		if (ThemeLoader.sThirdParty) {
			final TypedArray sendAttrs = ThemeLoader.sInstance.getSendAttr();
			final Drawable d = sendAttrs.getDrawable(0); // background
			GeneralUtil.setBackgroundCompat(root, d);
			final int color = sendAttrs.getColor(2, -1); // text color
			if (color != -1) {
				mEditText.setTextColor(color);
			}
			sendAttrs.recycle();
		}
	}

	/**
	 * If the message box holds more than the signature, save it as a draft of
	 * the current conversation and tell the user with a toast.
	 */
	public void checkDraft() {
		// Saving needs mConvo, which is why closeConvo calls this before clearing it. Text equal
		// to "\n\n" plus the signature is not saved, e.g. with no signature stored, text of
		// exactly two newlines is ignored.
		if (mEditText != null && !TextUtils.isEmpty(mEditText.getText())
				&& mConvo != null) {
			final String message = mEditText.getText().toString();
			// check if signature in edit text
			final String word = "\n\n"
					+ Prefs.getSharedPreferences(getActivity()).getString(
							getString(R.string.PREFS_SIG), "");

			// check to not overwrite draft with sig
			if (!message.equals(word)) {
				Toast.makeText(getActivity(), "Message saved as draft",
						Toast.LENGTH_SHORT).show();
				mConvo.setDraft(message, System.currentTimeMillis());
			}
		}
	}

	/**
	 * If new messages may have arrived in the open conversation, mark it as
	 * read, send a read receipt where needed, clear its notification and reset
	 * the pending flag so we don't check again.
	 */
	public void checkPendingNotification() {
		// Each time the flag is set, this runs at most once and then clears it, even with no open
		// thread. The thread's notification is cleared whether or not anything was marked read.
		if (mPossiblePendingNotification) { // may have received something,
											// check
			if (mConvo != null) {
				// Check if we are supposed to mark as read
				if (mConvo.markAsRead()) {

					// Send read receipt for a single-recipient conversation
					final ContactList cl = mConvo.getRecipients();
					// A read receipt goes out only when markAsRead reports true and the thread has
					// exactly one recipient, using that recipient's first number.
					if (cl.size() == 1) {
						final String address = cl.getNumbers()[0];
						if (address != null) {
							final Context context = getActivity();
							final Intent intent = new Intent(context,
									ServiceTab.class);
							// The receipt is built by Parser.sendRead and sent to the service as a
							// CMD_SEND_MESSAGE command.
							intent.putExtra("onStartCmd", BluetoothService.CMD_SEND_MESSAGE);
							intent.putExtra("message", Parser.sendRead(address));
							context.startService(intent);
						}
					}
				}
				NotifHelper.clearThreadFromNotif(getActivity(),
						mConvo.getThreadId());
			}
			mPossiblePendingNotification = false;
		}
	}

	private void setAnim(final Activity activity) {
		// Reads the convo animation preference (default true) into the adapter; it does nothing
		// before the adapter exists.
		if (mMsgListAdapter != null) {
			final boolean ifAnim = Prefs.getSharedPreferences(activity)
					.getBoolean(
							getString(R.string.PREFS_ANIM_CONVO),
							true);
			mMsgListAdapter.mAnim = ifAnim;

		}
	}

	// ===========================================================================
	// Methods that correspond to actions in the activity
	// ===========================================================================
	/**
	 * Copy text to clip board
	 */
	private void copySMS(long id) {
		// Copies nothing when the row has no text.
		String text=DbHelper.getInstance().getMessageText(id);
		if(text!=null){
			ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
	}
	/**
	 * Forward a message
	 */
	private void forwardSMS(final long id) {
		// Opens the compose screen with ACTION_SEND and the message text. An image attachment is
		// added as a stream from the app's private files; any other attachment type shows a toast
		// and only the text is forwarded.
		final Intent intent = new Intent(getActivity(), ComposeActivity.class)
				.setAction(Intent.ACTION_SEND);
		final Cursor c = DbHelper.getInstance().getMsg(id);
		final String text = c.getString(c.getColumnIndex("text"));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		final String contentType = c.getString(c.getColumnIndex("ct"));
		final String filename = c.getString(c.getColumnIndex("img"));
		// The cursor is closed as soon as the three columns are read, before the activity starts.
		c.close();
		if (!TextUtils.isEmpty(filename)) {
			if (ContentType.isImageType(contentType)) {
				final File file = getActivity().getFileStreamPath(filename);
				final Uri uri = Uri.fromFile(file);
				intent.setType(contentType).putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				Toast.makeText(getActivity(),
						"Unable to forward attachment file type",
						Toast.LENGTH_SHORT).show();
			}
		}
		startActivity(intent);
	}

	/**
	 * Resend a message (for failed messages)
	 */
	private void resend(final long id) {
		// A non-empty content type marks the row as MMS; otherwise it is resent as an SMS to its
		// single number in its own thread.
		final DbHelper dbHelper = DbHelper.getInstance();
		final Cursor c = dbHelper.getMsg(id);

		final long threadId = c.getLong(c.getColumnIndex("thread"));
		final String text = c.getString(c.getColumnIndex("text"));
		final String contentType = c.getString(c.getColumnIndex("ct"));
		if (!TextUtils.isEmpty(contentType)) {
			// It's an MMS message, we need to copy an attachment
			final String semiSepRecipients = c.getString(c
					.getColumnIndex("number"));
			final String filename = c.getString(c.getColumnIndex("img"));

			// For MMS a new row is made in the open conversation's thread, and any attachment file
			// is copied under a new name, e.g. row 42 gives "attachment_42_" followed by the
			// current milliseconds.
			final long newMsgId = dbHelper.addMmsToThread(
					mConvo.getThreadId(), null, semiSepRecipients,
					text, System.currentTimeMillis(),
					DbHelper.TYPE_SENDING, DbHelper.STATUS_SENDING, false, contentType);
			String newFileName;
			try {
				if (!TextUtils.isEmpty(filename)) { // an attachment message
					newFileName = "attachment_" + newMsgId + "_"
							+ System.currentTimeMillis();
					DbHelper.copyFile(getActivity(), filename, newFileName);
					dbHelper.setFileAsAttachment(newMsgId, newFileName,
							contentType);
				}
				final Intent intent = new Intent(getActivity(),
						ServiceTab.class).putExtra("onStartCmd",
						BluetoothService.CMD_SEND_MMS).putExtra("message", newMsgId);
				getActivity().startService(intent);
			} catch (final IOException e) { // can't copy
				Toast.makeText(getActivity(),
						"Error copying attachment to new message",
						Toast.LENGTH_SHORT).show();
				dbHelper.setFailed(newMsgId);
			}
		} else {
			final String number = c.getString(c.getColumnIndex("number"));
			// The single stored number is wrapped in an array, matching the "number" extra that
			// sendMessage sends.
			final Intent intent = new Intent(getActivity(), ServiceTab.class)
					.putExtra("onStartCmd", BluetoothService.CMD_SEND).putExtra(
							"number", new String[] { number }).putExtra(
							"message", text).putExtra("threadId", threadId);
			getActivity().startService(intent);
		}

		c.close();
	}

	/**
	 * View message details
	 */
	private void showMessageDetails(final long msgId) {
		// MessageUtils builds the text shown in a simple dialog with one Ok button.
		final Cursor cursor = DbHelper.getInstance().getMsg(msgId);
		final String details = MessageUtils
				.getTextMessageDetails(getActivity(), cursor);

		new AlertDialog.Builder(getActivity()).setTitle("Message details")
				.setMessage(details).setCancelable(true).setPositiveButton(
						"Ok", (DialogInterface.OnClickListener) null).show();
	}

	/**
	 * Dialog to delete single message
	 */
	private void showDeleteDialog(final long msgId) {
		// The message is deleted only on Confirm; Cancel and dismissing the dialog leave it.
		new AlertDialog.Builder(getActivity()).setMessage(
				"Delete message? (it cannot be undone)").setCancelable(true)
				.setTitle("Confirm delete").setPositiveButton("Confirm",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog, final int id) {
								DbHelper.getInstance().deleteSMS(msgId);
								dialog.cancel();
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * Dialog to delete conversation
	 */
	private void showDeleteThreadDialog(final long threadId) {
		new AlertDialog.Builder(getActivity()).setMessage(
				"This conversation will be deleted").setCancelable(true)
				.setTitle("Delete").setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog, final int id) {
								// mConvo is set to null before closeConvo, so checkDraft skips
								// saving a draft into the thread just deleted. In single-pane mode
								// the activity is then finished.
								DbHelper.getInstance().deleteThread(threadId);
								mConvo = null;
								closeConvo();

								/*
								 * finish the activity if the view is not
								 * displayed in the 2 pane layout
								 */
								if (!mDualPane) {
									getActivity().finish();
								}
								dialog.cancel();
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						}).show();
	}

	private void showSmileyDialog() {
		// The dialog is built once and kept in mSmileyDialog for later calls.
		if (mSmileyDialog == null) {
			final int[] icons = SmileyParser.DEFAULT_SMILEY_RES_IDS;
			final String[] names = getResources().getStringArray(
					R.array.default_smiley_names);
			final String[] texts = getResources().getStringArray(
					R.array.default_smiley_texts);
			final int N = names.length;

			final List<Map<String, ?>> entries = new ArrayList<Map<String, ?>>();
			for (int i = 0; i < N; i++) {
				// We might have different ASCII for the same icon, skip it if
				// the icon is already added.
				boolean added = false;
				// An entry whose icon id already appeared at a lower index is skipped, so the
				// first name and text win; e.g. if icons[3] equals icons[1], entry 3 is left out.
				for (int j = 0; j < i; j++) {
					if (icons[i] == icons[j])
						added = true;
				}
				if (!added) {
					final HashMap<String, Object> entry = new HashMap<String, Object>();

					entry.put("icon", icons[i]);
					entry.put("name", names[i]);
					entry.put("text", texts[i]);

					entries.add(entry);
				}
			}

			final SimpleAdapter a = new SimpleAdapter(getActivity(), entries,
					R.layout.smiley_menu_item, new String[] { "icon", "name",
							"text" }, new int[] { R.id.smiley_icon,
							R.id.smiley_name, R.id.smiley_text });
			final SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(final View view, final Object data,
						final String textRepresentation) {
					boolean result = false;
					// Only the ImageView is bound here, by loading the drawable from its resource
					// id; returning false leaves the text views to SimpleAdapter's own binding.
					if (view instanceof ImageView) {
						final Drawable img = getResources().getDrawable(
								(Integer) data);
						((ImageView) view).setImageDrawable(img);
						result = true;
					}
					return result;
				}
			};
			a.setViewBinder(viewBinder);

			final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

			b.setTitle(getString(R.string.menu_insert_smiley));
			b.setCancelable(true);
			b
					.setAdapter(
							a,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										final DialogInterface dialog,
										final int which) {
									final HashMap<String, Object> item = (HashMap<String, Object>) a
											.getItem(which);
									final String smiley = (String) item
											.get("text");
									// Appends the chosen smiley's text at the end of the editor.
									mEditText.append(smiley);
									dialog.dismiss();
								}
							});

			mSmileyDialog = b.create();
		}

		mSmileyDialog.show();
	}

	// ---------------------------------------------------------------------------
	// On Create
	// ---------------------------------------------------------------------------
	/**
	 * Create our view and setup the UI
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs only once a view exists; the adapter must be set before any thread loads, and
		// arguments are read only on a fresh start.
		if (getView() != null) {
			// -------------------------
			// Init the message list
			// -------------------------
			initMessageList();
			final View inbox = getActivity().findViewById(R.id.inbox);
			// Dual-pane means the inbox view exists in the activity and is visible.
			mDualPane = inbox != null && inbox.getVisibility() == View.VISIBLE; // for
																				// a
																				// two
																				// pane
																				// view

			if (savedInstanceState == null) {
				final Bundle args = getArguments();
				if (args != null) {
					final boolean loadState = args.getBoolean("loadState");
					if (loadState) {
						loadState();
					} else {
						final long threadId = args.getLong("threadId", -1);
						loadConvo(threadId);
					}
				}
			}
		}
	}

	/**
	 * Handles the result of picking a photo or capturing one with the camera
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Video results take the image path. A camera shot is moved from the cache file into the
		// public Pictures folder under a unique timestamped name, then it is media-scanned and
		// attached.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case MessageUtils.REQUEST_CODE_ATTACH_VIDEO: // attach video, as it is, the same way as an image
			case MessageUtils.REQUEST_CODE_ATTACH_IMAGE: // attach image
				if (data != null) {
					addImageAsync(data.getData(), false);
				} else {
					Toast.makeText(getActivity(),
							"Error: invalid photo selected", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case MessageUtils.REQUEST_CODE_TAKE_PICTURE: // capture with camera
				final File path = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				path.mkdirs(); // ensure path exists
				final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(new Date());
				// {time} is replaced with the yyyyMMdd_HHmmss timestamp before
				// getUniqueDestination picks a free .jpg name.
				final String imageFileName = "IMG_{time}_tablettalk"
						.replace("{time}", timeStamp);
				final File file = MessageUtils.getUniqueDestination(path + "/"
						+ imageFileName, "jpg");
				file.getParentFile().mkdirs();

				// Move the captured photo out of the cache into the pictures
				// folder
				final File temp = new File(
						getActivity().getExternalCacheDir().getAbsolutePath()
								+ "/" + ".capture.jpg");
				if (temp.renameTo(file)) {
					final Uri contentUri = Uri.fromFile(file);
					final Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					mediaScanIntent.setData(contentUri);
					getActivity().sendBroadcast(mediaScanIntent);

					addImageAsync(contentUri, false);
				} else {
					Toast.makeText(getActivity(),
							"Could not copy captured photo", Toast.LENGTH_SHORT)
							.show();
				}
				break;

			}
		}
	}

	/**
	 * Helper to load an image in the background
	 */
	private void addImageAsync(final Uri uri, final boolean append) {
		// Runs addImage on a background thread under ModalDialogAsyncTask, which shows a spinner
		// if it takes more than 500 ms.
		runAsyncWithDialog(new Runnable() {
			@Override
			public void run() {
				addImage(uri, append);
			}
		}, "Loading image");
	}

	/**
	 * Resizes the image and hands it to the attachment editor
	 */
	private void addImage(final Uri uri, boolean append) {
		// The resize is handed to MessageUtils along with the handler and the editor that receive
		// the result.
		MessageUtils.resizeImageAsync(getActivity(), uri,
				mAttachmentEditorHandler, mAttachmentEditor);
	}

	/**
	 * Pop up a dialog to choose the kind of attachment to add
	 */
	private void showAddAttachmentDialog(final boolean replace) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setIcon(R.drawable.ic_menu_msg_compose_holo_light);
		builder.setTitle("Attach");
		builder.setAdapter(ArrayAdapter.createFromResource(getActivity(),
				R.array.attach_dialog_list, android.R.layout.simple_list_item_1),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						// list positions map onto request codes 100 and up
						addAttachment(which + 100, replace);
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Select an attachment using appropriate intent based on the type passed in
	 */
	private void addAttachment(final int type, final boolean replace) {
		switch (type) {
		case MessageUtils.REQUEST_CODE_ATTACH_IMAGE: // attach image
			MessageUtils.selectImage(this, MessageUtils.REQUEST_CODE_ATTACH_IMAGE);
			break;
		case MessageUtils.REQUEST_CODE_TAKE_PICTURE: { // capture with camera
			// Creates an empty temporary file in the external cache and passes it as EXTRA_OUTPUT,
			// so the camera writes to the path that onActivityResult reads. Failures are only
			// logged and the camera still starts.
			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			final File file = new File(getActivity().getExternalCacheDir()
					.getAbsolutePath()
					+ "/" + ".capture.jpg");
			final File parentFile = file.getParentFile();

			if (!parentFile.exists()) {
				if (!parentFile.mkdirs()) {
					Log.d("TabletTalk", "Could not create file for camera");
				}
			}

			// Any older capture is deleted first, so a stale photo cannot be picked up.
			if (file.exists()) {
				file.delete();
			}
			try {
				file.createNewFile();
			} catch (final IOException e) {
				Log.d("TabletTalk", "Could not create temp file for camera", e);
			}

			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
					.fromFile(file));

			startActivityForResult(intent, MessageUtils.REQUEST_CODE_TAKE_PICTURE);
		}
			break;
		case MessageUtils.REQUEST_CODE_ATTACH_VIDEO: // attach video
			MessageUtils.selectVideo(this, MessageUtils.REQUEST_CODE_ATTACH_VIDEO);
			break;
		}
	}

	/**
	 * Initializes the list for use
	 */
	private void initMessageList() {
		// Builds the adapter only once. Settings are applied after setListAdapter because setAnim
		// needs the adapter, and the listener set here raises the pending-notification flag.
		if (mMsgListAdapter == null) {
			Pattern highlight = null;
			final ListView lv = getListView();
			mMsgListAdapter = new MessageListAdapter(getActivity(), null, lv,
					true, // use merged view
					highlight);
			mMsgListAdapter
					.setOnContentChangedListener(mConvoDataSetChangedListener);
			setListAdapter(mMsgListAdapter);
			updateSettings(getActivity());
			lv.setItemsCanFocus(false);
			lv.setVisibility(View.VISIBLE);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					// Taps are passed to the row view; the cast assumes the adapter creates
					// MessageListItem rows.
					if (view != null) {
						((MessageListItem) view).onMessageListItemClick();
					}
				}
			});
			registerForContextMenu(lv);
		}
	}

	// ===========================================================================
	// Start Lifecycle/Fragment Overrides
	// ===========================================================================
	public FragmentConvo() {
		// Android rebuilds fragments through this public no-argument constructor, so arguments
		// must go through the newInstance factories.
		super();
	}

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);

		// Without this the fragment's options menu callbacks are not called.
		setHasOptionsMenu(true);
	}

	// ---------------------------------------------------------------------------
	// Fragment Lifecycle Methods
	// ---------------------------------------------------------------------------
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The reverse preference picks between the two convo layouts before setupViews looks up
		// the shared view ids.
		final View view = inflater.inflate(Prefs.getSharedPreferences(
				getActivity()).getBoolean(getString(R.string.PREFS_REVERSE),
				false) ? R.layout.convo_fragment_reverse
				: R.layout.convo_fragment, container, false);
		setupViews(view, inflater);

		return view;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.menu_sms, menu);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The adapter item at the pressed position is its cursor moved to that row, so its columns
		// describe that message.
		final Cursor c = (Cursor) getListAdapter().getItem(info.position);
		final int msgType = c.getInt(c.getColumnIndex("type"));

		// No resend option for these message types
		if (msgType == DbHelper.TYPE_RECEIVED || msgType == DbHelper.TYPE_MMS_RECEIVED) {
			menu.removeItem(R.id.menu_sms_resend);
		}

		// Add the 'Save copy to SD card' option for MMS
		final String contentType = c.getString(c.getColumnIndex("ct"));
		// Save to SD card is shown only for a received MMS whose content type is an image or a
		// video.
		if (msgType == DbHelper.TYPE_MMS_RECEIVED
				&& (ContentType.isImageType(contentType) || ContentType
						.isVideoType(contentType))) {
			menu.findItem(R.id.menu_sms_save).setVisible(true).setEnabled(true);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = true;
		// info.id is the row id of the pressed message, which the copy, forward, delete, details
		// and resend helpers look up. Saving re-reads the row by position instead.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final int id = item.getItemId();
		if (id == R.id.menu_sms_copy) {
			copySMS(info.id);
		} else if (id == R.id.menu_sms_forward) {
			forwardSMS(info.id);
		} else if (id == R.id.menu_sms_delete) {
			showDeleteDialog(info.id);
		} else if (id == R.id.menu_sms_view) {
			showMessageDetails(info.id);
		} else if (id == R.id.menu_sms_resend) {
			resend(info.id);
		} else if (id == R.id.menu_sms_save) {
			final Cursor c = (Cursor) getListAdapter().getItem(info.position);
			final String contentType = c
					.getString(c.getColumnIndex("ct"));
			final String fileName = c.getString(c.getColumnIndex("img"));
			final boolean success = MessageUtils.saveMmsImage(getActivity(),
					fileName, contentType);
			final int message = success ? R.string.copy_to_sdcard_success
					: R.string.copy_to_sdcard_fail;
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels a pending delayed show and dismisses the progress dialog, so it does not stay
		// open after the fragment pauses.
		clearPendingProgressDialog();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mMsgListAdapter != null) {
			// The cursor is released while stopped; onResume refetches it through updateConvo.
			mMsgListAdapter.changeCursor(null);
		}
		EasyTracker.getInstance().activityStop(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		// We should check for any missed messages
		mPossiblePendingNotification = true;

		updateConvo();
	}

	public void saveState() {
		// Save the conversation ID
		long threadId = -1;
		if (mConvo != null) {
			threadId = mConvo.getThreadId();
		}

		// Save the current body text
		final String message = mEditText.getText().toString();

		if (!TextUtils.isEmpty(message)) {
			OrientationSaver.save(threadId, message, mDualPane);
		} else {
			OrientationSaver.save(threadId, null, mDualPane);
		}
	}

	public void loadState() {
		// loadConvo runs first because it puts a draft or signature into the editor; the saved
		// text then replaces that, and the saved state is cleared so it is applied only once.
		final OrientationSaver saved = OrientationSaver.getSaved();

		if (saved != null) {
			long threadId = saved.getThreadId();
			if (threadId != -1) {
				loadConvo(threadId);
			}

			final String message = saved.getText();
			if (message != null) {
				mEditText.setText(message);
			}

			OrientationSaver.clearSaved();
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.btn_send) {
			onSendPressed();
		}
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId,
			final KeyEvent event) {
		boolean handled = false;
		// The Send action is consumed even with no open thread, so the keyboard does not act on
		// it.
		if (mEnterSend && actionId == EditorInfo.IME_ACTION_SEND) {
			if (mConvo != null) {
				onSendPressed();
			}

			handled = true;
		}
		return handled;
	}

	@Override
	public void afterTextChanged(final Editable s) {
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start,
			final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
		// Typing counts as user interaction for the activity, and the counter is recomputed for
		// each change.
		getActivity().onUserInteraction();
		updateCounter(s);
	}

	// ---------------------------------------------------------------------------
	// Options Menu
	// ---------------------------------------------------------------------------
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.menu_options_convo, menu);

		// Third-party themes swap in their own icons for the call and attach items.
		if (ThemeLoader.sThirdParty) {
			ThemeLoader.sInstance.setMenuIcon(menu.findItem(R.id.options_phone),
					"menuBtnCall");
			ThemeLoader.sInstance.setMenuIcon(
					menu.findItem(R.id.options_attach), "menuBtnAttach");
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Hide items depending on if we are actually viewing a conversation or not
	 */
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// In dual-pane mode with no open thread only dial and compose remain; otherwise attach and
		// delete show, and group view needs more than one recipient.
		if (mConvo == null && mDualPane) { // if in dualpane mode, we give no
											// option but to dial and compose
			menu.findItem(R.id.options_attach).setVisible(false);
			menu.findItem(R.id.options_delete_thread).setVisible(false);
			menu.findItem(R.id.options_view_group).setVisible(false);
		} else {
			menu.findItem(R.id.options_attach).setVisible(true);
			menu.findItem(R.id.options_delete_thread).setVisible(true);
			menu.findItem(R.id.options_view_group).setVisible(
					mConvo != null && mConvo.getRecipients().size() > 1);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;
		final int id = item.getItemId();
		// A one-recipient thread opens the dialer with ACTION_DIAL and a tel URI for its number;
		// otherwise DialActivity opens with no data.
		if (id == R.id.options_phone) {
			intent = new Intent(getActivity(), DialActivity.class);
			if (mConvo != null) {
				final ContactList cl = mConvo.getRecipients();
				if (cl.size() == 1) { // only show the number for a one person
										// conversation
					final String number = cl.get(0).getNumber();
					intent.setAction(Intent.ACTION_DIAL);
					final Uri uri = Uri.fromParts("tel", number, null);
					intent.setData(uri);
				}
			}
			startActivity(intent);
		} else if (id == R.id.options_attach) {
			showAddAttachmentDialog(true);
		} else if (id == R.id.options_smiley) {
			showSmileyDialog();
		} else if (id == R.id.options_delete_thread) {
			if (mConvo != null) {
				final long threadId = mConvo.getThreadId();
				showDeleteThreadDialog(threadId);
			}
		} else if (id == R.id.options_view_group) {
			intent = new Intent(getActivity(), RecipientListActivity.class);
			intent
					.putExtra("com.belreren.intent.extra.THREAD", mConvo
							.getThreadId());
			startActivity(intent);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets the send button depending on if text or text attachments have been
	 * added to the message
	 */
	private void updateSendButton() {
		// An ImageButton has no label to change; only a text button switches between "MMS" and
		// "Send".
		if (!(mBtnSend instanceof ImageButton)) {
			if (shouldSendMms()) {
				((Button) mBtnSend).setText("MMS");
			} else {
				((Button) mBtnSend).setText("Send");
			}
		}
	}

	/**
	 * Show the number of characters left in text string for SMS
	 */
	private void updateCounter(final CharSequence text) {
		/* First take care of MMS message */
		if (shouldSendMms()) {
			if (mBtnSend instanceof ImageButton) {
				mTextCounter.setText("MMS");
				mTextCounter.setVisibility(View.VISIBLE);
			} else {
				((Button) mBtnSend).setText("MMS");
				mTextCounter.setVisibility(View.GONE);
			}
		} else {
			final int[] params = SmsMessage.calculateLength(text, false);

			/*
			 * SmsMessage.calculateLength returns an int[4] with: int[0] being
			 * the number of SMS's required, int[1] the number of code units
			 * used, int[2] is the number of code units remaining until the next
			 * message. int[3] is the encoding type that should be used for the
			 * message.
			 */
			final int msgCount = params[0];
			final int remainingInCurrentMessage = params[2];
			String counterText;

			// The counter shows for multi-part text, or when one part has few units left. For
			// example, 150 GSM characters give 1 part with 10 left and show "10" only at or under
			// the threshold; 170 give 2 parts with 136 left and show "136 / 2".
			if (msgCount > 1 || remainingInCurrentMessage <= MessageUtils.CHARS_REMAINING_BEFORE_COUNTER_SHOWN) {
				counterText = (msgCount > 1 ? remainingInCurrentMessage + " / " + msgCount
						: String.valueOf(remainingInCurrentMessage));
				mTextCounter.setText(counterText);
				mTextCounter.setVisibility(View.VISIBLE);
			} else {
				mTextCounter.setVisibility(View.GONE);
			}
		}
	}

	// ===========================================================================
	// For displaying the updating modal view
	// ===========================================================================
	/**
	 * Clear any pending messages
	 */
	private void clearPendingProgressDialog() {
		// Removes the delayed show, dismisses a visible dialog, then drops it so the next task
		// builds a fresh dialog.
		mAttachmentEditorHandler.removeCallbacks(mShowProgressDialogRunnable);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;

	}

	/**
	 * Run a task in the background while showing a loading dialog
	 */
	private void runAsyncWithDialog(final Runnable runnable, String strDialog) {
		// Each call makes a new task; AsyncTask.execute runs it on a background thread and the
		// callbacks run on the main thread.
		final ModalDialogAsyncTask task = new ModalDialogAsyncTask(strDialog);
		task.execute(runnable);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(getActivity());
	}

	/**
	 * Runs tasks in the background, showing a loading dialog if they take a
	 * while
	 */
	private class ModalDialogAsyncTask extends AsyncTask<Runnable, Void, Void> {

		public ModalDialogAsyncTask(final String strDialog) {
			// An existing dialog is reused, so several tasks share one mProgressDialog.
			if (mProgressDialog == null) {
				mProgressDialog = createProgressDialog();
			}
		}

		private ProgressDialog createProgressDialog() {
			final ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Neither touching outside nor Back closes the spinner, so it stays until the task
			// dismisses it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.setMessage("Loading attachment");
			return dialog;
		}

		@Override
		protected void onPreExecute() {
			mAttachmentEditorHandler.postDelayed(mShowProgressDialogRunnable,
					500);
		}

		@Override
		protected Void doInBackground(final Runnable... params) {
			if (params != null) {
				try {
					for (int i = 0; i < params.length; i++) {
						params[i].run();
					}
				} finally {
					// Runs even if a runnable throws, so a failed load never pops up the spinner
					// later.
					mAttachmentEditorHandler
							.removeCallbacks(mShowProgressDialogRunnable);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	private Runnable mShowProgressDialogRunnable = new Runnable() {
		@Override
		public void run() {
			// clearPendingProgressDialog sets the dialog to null, so a show that fires after that
			// point does nothing.
			if (mProgressDialog != null) {
				mProgressDialog.show();
			}
		}
	};

	// ===========================================================================
	// Callbacks for known conversation changed
	// ===========================================================================
	protected final MessageListAdapter.OnContentChangedListener mConvoDataSetChangedListener = new MessageListAdapter.OnContentChangedListener() {
		@Override
		public void onDataSetChanged(final MessageListAdapter adapter) {
			// Any change to the adapter's data may mean a new incoming message, so the next
			// checkPendingNotification call will look.
			mPossiblePendingNotification = true;
		}
	};

}
