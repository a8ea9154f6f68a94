/*
 * Lets the user write a message, choose recipients and optionally attach an image or video, then
 * hands the message to a background service and finishes the host activity. onCreateView builds
 * the views, then prefills the text and recipients from the launching intent. The attachment
 * editor reports user actions through mAttachmentEditorHandler, which also times the progress
 * spinner shown while an attachment loads. shouldSendMms decides between SMS and MMS, and the send
 * button label, the counter and the send path all follow its answer. Every field that holds a view
 * is only set in setupViews, so the other methods work only after onCreateView has run.
 */
package com.norlarel.belreren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norlarel.belreren.BluetoothService;
import com.norlarel.belreren.RecipientsAdapter;
import com.norlarel.belreren.RecipientsEditor;
import com.norlarel.belreren.SMSActivity;
import com.norlarel.belreren.ServiceTab;
import com.norlarel.belreren.data.ContentType;
import com.norlarel.belreren.util.ContactList;
import com.norlarel.belreren.util.Conversation;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.MessageUtils;
import com.norlarel.belreren.util.Prefs;
import com.norlarel.belreren.widget.quickaction.QAUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Registered as the click listener for the send, contact picker and attach buttons, and as the
 * text watcher of the message field, so typing refreshes the counter.
 */
public class FragmentCompose extends Fragment implements View.OnClickListener, TextWatcher {

    /**
     * Intent extra read by checkIntent as a single recipient number to prefill when no forwarded
     * text is present.
     */
    public static final String EXTRA_NUMBER = "number";

    /**
     * Request code for the system contact picker, handled in onActivityResult by reading the
     * picked row's name and number.
     */
    private static final int REQUEST_CONTACT_PICKER = 1;

    /**
     * Caps the raw text of the recipients field, including separators, through a length filter in
     * initRecipientsEditor.
     */
    private static final int RECIPIENTS_MAX_LENGTH = 312;

    public static final String[] CONTACT_PROJECTION = new String[] { Phone._ID, Phone.DISPLAY_NAME,
            Phone.TYPE, Phone.NUMBER };

    public static final String[] NUMBER_TYPES = new String[] { "", "Home", "Mobile", "Work" };

    private ProgressDialog mProgressDialog;

    public String mNumber = null;

    private TextView mTextCounter;

    private View mBtnSend;

    private EditText mEditText;

    private RecipientsEditor mRecipientsEditor;

    private AttachmentEditor mAttachmentEditor;

    /**
     * Receives the attachment editor's messages on the thread that created the fragment, so view
     * updates run on the UI thread; it also carries the delayed spinner runnable.
     */
    private final Handler mAttachmentEditorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A changed attachment can switch the message between SMS and MMS, so both the
                // button label and the counter are refreshed.
                case AttachmentEditor.MSG_CHANGED:
                    updateSendButton();
                    updateCounter(mEditText.getText());
                    break;
                case AttachmentEditor.MSG_VIEW_IMAGE:
                // The codes 7, 8 and 9 take the same path as MSG_VIEW_IMAGE and open the current
                // media with its content type.
                case 7:
                case 8:
                case 9:
                    MessageUtils.viewMmsAttachment(getActivity(), mAttachmentEditor.mUriMedia.getUri(),
                            mAttachmentEditor.mUriMedia.getContentType());
                    break;
                case AttachmentEditor.MSG_REPLACE_IMAGE:
                // The codes 5 and 6 take the same path as MSG_REPLACE_IMAGE and reopen the attach
                // dialog.
                case 5:
                case 6:
                    showAddAttachmentDialog(true);
                    break;
                case AttachmentEditor.MSG_REMOVE_ATTACHMENT:
                    // Passing nulls empties the editor, which is also how sendMessage clears the
                    // attachment once the message is handed off.
                    mAttachmentEditor.update(null, null);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.compose, container, false);

        setupViews(v);

        return v;
    }

    private void setupViews(View v) {
        // Load the send button
        int sendButtonLayout = ThemeLoader.useSendButtonText(getActivity()) ? R.layout.send_btn_text
                : R.layout.send_btn_image;
        // The stub is swapped for a text or image send button chosen by the theme; it must be
        // inflated before btn_send is looked up, because that view only exists afterwards.
        ViewStub stub = (ViewStub) v.findViewById(R.id.send_btn_stub);
        stub.setLayoutResource(sendButtonLayout);
        stub.inflate();

        mEditText = (EditText) v.findViewById(R.id.text_editor);
        mEditText.setHint(R.string.compose_text_hint);
        mEditText.addTextChangedListener(this);
        // Wrapping plus a five-line limit lets the field grow with the text up to five lines
        // before it scrolls.
        mEditText.setHorizontallyScrolling(false);
        mEditText.setMaxLines(5);

        final View btnSmiley = v.findViewById(R.id.btn_smiley);
        btnSmiley.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quick action inserts into mEditText, so smileys land in the message text.
                QAUtils.getQuickAction(getActivity(), btnSmiley, mEditText).show(v);
            }
        });

        mBtnSend = v.findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(this);

        ImageButton btnSearch = (ImageButton) v.findViewById(R.id.compose_btn_picker);
        btnSearch.setOnClickListener(this);

        v.findViewById(R.id.compose_attach).setOnClickListener(this);

        mTextCounter = (TextView) v.findViewById(R.id.text_counter);
        // Hidden at first; updateCounter shows it only near the length limit or in MMS mode.
        mTextCounter.setVisibility(View.GONE);

        final boolean editSend = Prefs
                .getSharedPreferences(getActivity())
                .getBoolean(getString(R.string.PREFS_ENTERSEND), false);
        // With enter-to-send on, the keyboard's action key becomes Send; the raw input type omits
        // the multi-line flag so the key is not turned into a newline.
        if (editSend) {
            mEditText.setHorizontallyScrolling(false);
            mEditText.setMaxLines(5);
            mEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
            mEditText.setRawInputType(inputType);
            mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;
                    // Only the Send action is consumed and other editor actions fall through; it
                    // goes through the same checks as the send button.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        result = true;
                        confirmSendMessageIfNeeded();
                    }
                    return result;
                }
            });
        }

        mRecipientsEditor = (RecipientsEditor) v.findViewById(R.id.recipients_editor);

        mAttachmentEditor = (AttachmentEditor) v.findViewById(R.id.attachment_editor);
        mAttachmentEditor.setHandler(mAttachmentEditorHandler);

        // Third-party themes recolour both text fields from index 1 of the compose attributes,
        // defaulting to -1 when it is unset, and the array is recycled right after reading.
        if (ThemeLoader.sThirdParty) {
            TypedArray a = ThemeLoader.sInstance.getComposeAttr();
            int textColor = a.getColor(1, -1);
            mEditText.setTextColor(textColor);
            mRecipientsEditor.setTextColor(textColor);
            a.recycle();
        }

        initRecipientsEditor();

        // Prefilling runs last so the recipients editor already has its adapter and filters when
        // numbers are appended.
        checkIntent(getActivity().getIntent());
    }

    /**
     * Checks in order: a share (ACTION_SEND), then a send-to URI, then forwarded text under the
     * package-prefixed key, and only when no forwarded text is present a plain number extra.
     */
    private void checkIntent(Intent i) {
        String act = i.getAction();
        if (Intent.ACTION_SEND.equals(act)) {
            handleSendAction(i);
        } else if (Intent.ACTION_SENDTO.equals(act)) {
            handleSendToAction(i);
        } else {
            String forwardText = i.getStringExtra(getActivity().getPackageName()
                    + ".forwardMessage");
            if (forwardText != null) {
                mEditText.setText(forwardText);
            } else {
                String to = i.getStringExtra(EXTRA_NUMBER);
                if (to != null) {
                    mRecipientsEditor.append(null, to);
                }
            }
        }
    }

    private void handleSendAction(Intent i) {
        Bundle extras = i.getExtras();
        if (extras != null) {
            if (extras.containsKey(Intent.EXTRA_TEXT)) {
                // Shared text replaces whatever the field held.
                mEditText.setText(extras.getString(Intent.EXTRA_TEXT));
            }
            String type = i.getType();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                final Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                // Only image MIME types are attached; any other shared stream shows an error toast
                // and is dropped.
                if (ContentType.isImageType(type)) {
                    addImageAsync(uri, false);
                } else {
                    Toast.makeText(getActivity(), "Error: invalid image format", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    private void handleSendToAction(Intent i) {
        Uri uri = i.getData();
        // For a URI such as smsto:5551234 the scheme-specific part is 5551234, which is added as a
        // recipient with no name.
        String contact = uri.getSchemeSpecificPart();
        if (contact != null) {
            mRecipientsEditor.append(null, contact);
        }
    }

    /**
     * Every shown caller passes true for replace.
     */
    private void showAddAttachmentDialog(final boolean replace) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setIcon(R.drawable.ic_menu_msg_compose_holo_light);
        b.setTitle("Attach");
        b.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.attach_dialog_list,
                android.R.layout.simple_list_item_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The list position plus 100 is matched against MessageUtils request codes in
                // addAttachment, so the order of attach_dialog_list must line up with those codes.
                addAttachment(which + 100, replace);
                dialog.dismiss();
            }
        });
        b.show();
    }

    /**
     * The label string is not used by the task; its spinner always shows the text set in
     * createProgressDialog.
     */
    private void runAsyncWithDialog(Runnable bkgnd, String str) {
        new ModalDialogAsyncTask(str).execute(bkgnd);
    }

    private void addAttachment(int type, boolean replace) {
        switch (type) {
            case MessageUtils.REQUEST_CODE_ATTACH_IMAGE:
                MessageUtils.selectImage(this, MessageUtils.REQUEST_CODE_ATTACH_IMAGE);
                break;

            case MessageUtils.REQUEST_CODE_TAKE_PICTURE: {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to a fixed hidden file in the app's external cache;
                // onActivityResult rebuilds the same path to find the photo, so the two paths must
                // stay identical.
                File captureFile = new File(getActivity().getExternalCacheDir().getAbsolutePath() + "/" + ".capture.jpg");
                File parent = captureFile.getParentFile();
                if (!parent.exists()) {
                    if (!parent.mkdirs())
                        Log.d("TabletTalk", "Could not create file for camera");
                }
                // A leftover capture from an earlier run is deleted and an empty file created
                // before the camera writes into it; creation failures are only logged.
                if (captureFile.exists())
                    captureFile.delete();
                try {
                    captureFile.createNewFile();
                } catch (IOException e) {
                    Log.d("TabletTalk", "Could not create temp file for camera", e);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                startActivityForResult(intent, MessageUtils.REQUEST_CODE_TAKE_PICTURE);
                break;
            }

            case MessageUtils.REQUEST_CODE_ATTACH_VIDEO:
                MessageUtils.selectVideo(this, MessageUtils.REQUEST_CODE_ATTACH_VIDEO);
                break;
        }
    }

    /**
     * The append flag is passed through to addImage, where it is not read.
     */
    private void addImageAsync(final Uri uri, final boolean append) {
        runAsyncWithDialog(new Runnable() {
            public void run() {
                addImage(uri, append);
            }
        }, "Loading image");
    }

    private void addImage(Uri uri, boolean append) {
        // The resized result is delivered to the attachment editor and the handler rather than
        // returned here.
        MessageUtils.resizeImageAsync(getActivity(), uri, mAttachmentEditorHandler, mAttachmentEditor);
    }

    private void confirmSendMessageIfNeeded() {
        // Needs at least one recipient plus text or an attachment; otherwise the send request is
        // ignored without any message.
        if (!isPreparedForSending())
            return;

        // Recipients are always checked against SMS rules here, even when the message will go out
        // as MMS.
        final boolean isMms = false;
        final boolean hasInvalidRecipient = mRecipientsEditor.hasInvalidRecipient(isMms);

        // Three outcomes: all recipients valid sends at once; a mix of valid and invalid asks
        // whether to send anyway; no valid recipients only shows an error.
        if (hasInvalidRecipient) {
            if (mRecipientsEditor.hasValidRecipient(isMms)) {

                String title = getResourcesString(R.string.has_invalid_recipient,
                        mRecipientsEditor.formatInvalidNumbers(isMms));

                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(title)
                        .setMessage(R.string.invalid_recipient_message)
                        .setPositiveButton(R.string.try_to_send,
                                new SendIgnoreInvalidRecipientListener())
                        .setNegativeButton(R.string.no, new CancelSendingListener()).show();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.cannot_send_message)
                        .setMessage(R.string.cannot_send_message_reason)
                        .setPositiveButton(R.string.yes, new CancelSendingListener()).show();
            }
        } else {
            sendMessage();
        }
    }

    /**
     * Formats the resource string with one argument, here the list of invalid numbers.
     */
    private String getResourcesString(int id, String formatArg) {
        Resources r = getResources();
        return r.getString(id, formatArg);
    }

    private void updateSendButton() {
        // Only a text button gets a label; the image-button theme shows the MMS state in the
        // counter instead.
        if (!(mBtnSend instanceof ImageButton)) {
            if (shouldSendMms()) {
                ((Button) mBtnSend).setText("MMS");
            } else {
                ((Button) mBtnSend).setText("Send");
            }
        }
    }

    private void updateCounter(CharSequence text) {
        // Group MMS or an attachment replaces the character counter with an MMS marker, placed in
        // the counter or on the button depending on which send button the theme uses.
        if (shouldSendMms()) {
            // Show an MMS indicator
            if (mBtnSend instanceof ImageButton) {
                mTextCounter.setText("MMS");
                mTextCounter.setVisibility(View.VISIBLE);
            } else {
                ((Button) mBtnSend).setText("MMS");
                mTextCounter.setVisibility(View.GONE);
            }
        } else {
            boolean use7bitOnly = false;
            // calculateLength returns message count at index 0 and code units left in the current
            // part at index 2; 7-bit encoding is not forced, so text that needs a wider encoding
            // counts against a smaller per-part limit.
            int[] params = SmsMessage.calculateLength(text, use7bitOnly);
            int msgCount = params[0];
            int remainingInCurrentMessage = params[2];
            // The counter stays hidden for a single part with more room left than the threshold;
            // for example two parts with 10 left show "10 / 2", and one part with only a few left
            // shows just that number.
            if (msgCount <= 1 && remainingInCurrentMessage > MessageUtils.CHARS_REMAINING_BEFORE_COUNTER_SHOWN) {
                mTextCounter.setVisibility(View.GONE);
            } else {
                String counterText = msgCount > 1 ? remainingInCurrentMessage + " / " + msgCount
                        : String.valueOf(remainingInCurrentMessage);
                mTextCounter.setText(counterText);
                mTextCounter.setVisibility(View.VISIBLE);
            }
        }
    }

    private void sendMessage() {

        final Activity activity = getActivity();
        // The cast assumes getNumbers returns an ArrayList; the list is reused as the activity
        // result below.
        final ArrayList<String> numbersList = (ArrayList<String>) mRecipientsEditor.getNumbers();

        String message = mEditText.getText().toString();
        Toast.makeText(getActivity(), "Sending message...", Toast.LENGTH_SHORT).show();

        // Looks up, or creates because of the last argument, the conversation for these numbers so
        // the message can be tied to its thread id.
        Conversation conv = Conversation.get(activity.getApplicationContext(), ContactList.getByNumbers(numbersList, true), true);

        ContactList cl = conv.getRecipients();
        String[] numbers = cl.getNumbers();

        // Do the sending in a background service
        Intent sendIntent = new Intent(activity, ServiceTab.class);
        // MMS is saved to the database first, as a sending row with its attachment, and only the
        // row id goes to the service; SMS passes numbers, text and thread id directly.
        if (shouldSendMms()) {
            DbHelper dbHelper = DbHelper.getInstance();
            // MMS recipients are joined with "; " into one string for the stored row.
            String numbersString = TextUtils.join("; ", cl.getNumbers(true));
            // An attachment is stored with its part's type: image/jpeg for the resized image, or
            // the video's own type.
            String mime_type = mAttachmentEditor.ifAttachment() ? new String(mAttachmentEditor.mPart.getContentType()) : "text/plain";
            long msg_id = dbHelper
                    .addMmsToThread(conv.getThreadId(), null, numbersString, message,
                            System.currentTimeMillis(),
                            DbHelper.TYPE_SENDING, DbHelper.STATUS_SENDING,
                            false, mime_type);
            // The attachment bytes are stored against the new row id, using the same MIME type as
            // the row.
            if (mAttachmentEditor.ifAttachment()) dbHelper.insertMmsAttachment(msg_id, mAttachmentEditor.mPart.getData(), mime_type);

            sendIntent.putExtra("onStartCmd", BluetoothService.CMD_SEND_MMS);
            sendIntent.putExtra("message", msg_id);
        } else {
            sendIntent.putExtra("onStartCmd", BluetoothService.CMD_SEND);
            sendIntent.putExtra("number", numbers);
            sendIntent.putExtra("message", message);
            sendIntent.putExtra("threadId", conv.getThreadId());
        }

        // The service runs on its own, so the message is sent after this fragment's activity has
        // finished.
        activity.startService(sendIntent);

        // Clear the attachments
        mAttachmentEditor.update(null, null);

        // The launching intent is reused as the result and carries the recipients and text under
        // package-prefixed keys before the activity finishes with RESULT_OK.
        Intent result = activity.getIntent();
        result.putStringArrayListExtra(activity.getPackageName() + ".number", numbersList);
        result.putExtra(activity.getPackageName() + ".message", message);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    private boolean isPreparedForSending() {
        int recipientCount = recipientCount();
        // Example: one recipient with empty text and no attachment is not ready; adding a single
        // character or an attachment makes it ready.
        return recipientCount > 0 && (mEditText.length() > 0 || mAttachmentEditor.ifAttachment());
    }

    private int recipientCount() {
        return mRecipientsEditor.getRecipientCount();
    }

    public boolean shouldSendMms() {
        // Because && binds tighter than ||, this reads as attachment OR (more than one recipient
        // AND group MMS enabled); two recipients with group MMS off still send as SMS.
        return mAttachmentEditor.ifAttachment() || recipientCount() > 1
                && Prefs.getIsGroupMmsEnabled(getActivity());
    }

    private void initRecipientsEditor() {
        Log.d("INPUT_METHOD_SERVICE", "initRecipientsEditor");
        mRecipientsEditor.setAdapter(new RecipientsAdapter(getActivity()));
        // Any earlier filters are replaced by this single length limit.
        mRecipientsEditor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                RECIPIENTS_MAX_LENGTH) });
        mRecipientsEditor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After the first recipient is picked from the suggestions, focus moves to the
                // message text, except when the keyboard is fullscreen or the input manager is not
                // available.
                if (mRecipientsEditor.getRecipientCount() == 1) {
                    Log.d("INPUT_METHOD_SERVICE", "getRecipientCount");
                    final InputMethodManager inputManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager == null || !inputManager.isFullscreenMode())
                        mEditText.requestFocus();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CONTACT_PICKER:
                    Cursor c = getActivity().getContentResolver().query(data.getData(),
                            new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
                    // Only the first row is read; an empty result adds nobody, and the cursor is
                    // closed either way.
                    if (c.moveToFirst()) {
                        final String name = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
                        final String number = c.getString(c.getColumnIndex(Phone.NUMBER));
                        mRecipientsEditor.append(name, number);
                    }
                    c.close();
                    break;

                // Both picks go through addImageAsync; a missing result intent shows an error
                // toast instead.
                case MessageUtils.REQUEST_CODE_ATTACH_VIDEO: // a video goes the same way as an image, attached as it is
                case MessageUtils.REQUEST_CODE_ATTACH_IMAGE:
                    if (data != null) {
                        addImageAsync(data.getData(), false);
                    } else {
                        Toast.makeText(getActivity(), "Error: invalid photo selected",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case MessageUtils.REQUEST_CODE_TAKE_PICTURE: {

                    // The photo is moved to the public Pictures folder under a timestamped name
                    // such as IMG_20240101_120000_tablettalk; getUniqueDestination receives that
                    // base path plus the jpg extension.
                    File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    picturesDir.mkdirs();
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "IMG_" + timeStamp + "_tablettalk";
                    File picture = MessageUtils.getUniqueDestination(picturesDir + "/" + imageFileName, "jpg");
                    picture.getParentFile().mkdirs();

                    File captureFile = new File(getActivity().getExternalCacheDir().getAbsolutePath() + "/" + ".capture.jpg");
                    // renameTo moves the capture file rather than copying it; on success the media
                    // scanner is told about the new file so galleries can list it, and the moved
                    // file is attached.
                    if (captureFile.renameTo(picture)) {
                        Uri contentUri = Uri.fromFile(picture);
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(contentUri);
                        getActivity().sendBroadcast(mediaScanIntent);
                        addImageAsync(contentUri, false);
                    } else {
                        Toast.makeText(getActivity(), "Could not copy captured photo", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a pending or visible spinner so it does not outlive the paused screen.
        clearPendingProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RecipientsAdapter adapter = (RecipientsAdapter) mRecipientsEditor.getAdapter();
        // Detaching the cursor and filter provider releases the suggestions' contact query when
        // the fragment goes away.
        adapter.changeCursor(null);

        // Clear the adapter
        adapter.setFilterQueryProvider(null);
    }

    @Override
    public void onClick(View v) {

        final int id = v.getId();

        // Send, contact picker and attach buttons share this listener and are told apart by view
        // id.
        if (id == R.id.btn_send) {
            confirmSendMessageIfNeeded();

        } else if (id == R.id.compose_btn_picker) {
            final Intent intentPick = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
            // The picker lists phone rows, so the result URI points at a row with a name and a
            // number; the helper returns false instead of throwing when nothing can handle the
            // pick.
            final boolean success = SMSActivity.startActivityForResultSafe(this, intentPick,
                    REQUEST_CONTACT_PICKER);

            if (!success) {
                Toast.makeText(getActivity(),
                        "This device does not support the built in Android contact chooser",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.compose_attach) {
            // The attach button also passes replace as true.
            showAddAttachmentDialog(true);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only this callback is used; the counter follows every edit to the message text.
        updateCounter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private class CancelSendingListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Declining returns focus to the recipients field so invalid numbers can be corrected.
            mRecipientsEditor.requestFocus();
            dialog.dismiss();
        }
    }

    private class SendIgnoreInvalidRecipientListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Sends to all recipients anyway; what happens to the invalid ones is left to
            // sendMessage and the service.
            sendMessage();
            dialog.dismiss();
        }
    }

    private void clearPendingProgressDialog() {
        // remove any callback to display a progress spinner
        mAttachmentEditorHandler.removeCallbacks(mShowProgressDialogRunnable);
        // A spinner already showing is dismissed. Dropping the reference also stops any
        // still-queued show runnable from displaying the dialog, since it checks for null first.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /**
     * Runs on the handler's thread after a delay; it checks for null because
     * clearPendingProgressDialog may have dropped the dialog in the meantime.
     */
    private Runnable mShowProgressDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
        }
    };

    /**
     * Runs the given runnables off the UI thread and shows a modal spinner only if they take
     * longer than half a second.
     */
    private class ModalDialogAsyncTask extends AsyncTask<Runnable, Void, Void> {

        public ModalDialogAsyncTask(String str) {
            // One dialog is shared through mProgressDialog; a new one is built only when none
            // exists, for example after clearPendingProgressDialog has dropped it.
            if (mProgressDialog == null) {
                mProgressDialog = createProgressDialog();
            }
        }

        private ProgressDialog createProgressDialog() {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCanceledOnTouchOutside(false);
            // Not cancellable by back or an outside touch, so the dialog stays up until the task
            // ends.
            dialog.setCancelable(false);
            dialog.setMessage("Loading attachment");
            return dialog;
        }

        @Override
        protected void onPreExecute() {
            // The spinner is scheduled rather than shown, so loads that finish within 500 ms never
            // show it.
            mAttachmentEditorHandler.postDelayed(mShowProgressDialogRunnable, 500);
        }

        @Override
        protected Void doInBackground(Runnable... params) {
            if (params == null)
                return null;
            try {
                for (int i = 0; i < params.length; i++)
                    params[i].run();
            } finally {
                // Removing the scheduled show in finally means even a runnable that throws does
                // not leave a spinner to pop up later.
                mAttachmentEditorHandler.removeCallbacks(mShowProgressDialogRunnable);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses the spinner if the delay had already passed and it is visible.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    // Lifecycle methods for fragment

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are reported to the analytics tracker in pairs with the host activity.
        EasyTracker.getInstance().activityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(getActivity());
    }

}
