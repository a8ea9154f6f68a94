package com.norlarel.belreren;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.norlarel.belreren.ui.ContactListAdapter;
import com.norlarel.belreren.ui.ContactListFragment;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

/**
 * The dialer's keypad: a digits field with delete, the twelve keys, the contact picker and the
 * dial button. In dual pane the typed digits filter the contact list (T9).
 */
public class DialpadFragment extends Fragment implements View.OnClickListener,
        View.OnLongClickListener, TextWatcher {

    public interface DialpadListener {
        void onDial(String number);
    }

    private static final int[] KEY_IDS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};
    private static final String KEY_CHARS = "0123456789*#";
    private static final int[] TONES = {ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1,
            ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
            ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
            ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S,
            ToneGenerator.TONE_DTMF_P};

    private DialpadListener mListener;
    private EditText mDigits;
    private String mPendingDigits;
    private ToneGenerator mToneGenerator;

    public DialpadFragment() {
    }

    public static DialpadFragment newInstance(int mode) {
        return new DialpadFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (DialpadListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DialpadListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialpad_fragment, container, false);
        mDigits = (EditText) v.findViewById(R.id.digits);
        mDigits.addTextChangedListener(this);
        for (int id : KEY_IDS)
            v.findViewById(id).setOnClickListener(this);
        View delete = v.findViewById(R.id.deleteButton);
        delete.setOnClickListener(this);
        delete.setOnLongClickListener(this);
        v.findViewById(R.id.dialButton).setOnClickListener(this);
        v.findViewById(R.id.searchButton).setOnClickListener(this);
        if (mPendingDigits != null) {
            mDigits.setText(mPendingDigits);
            mPendingDigits = null;
        } else if (savedInstanceState == null) {
            // Popup and the conversation open the dialer with ACTION_DIAL and a tel: number.
            Intent intent = getActivity().getIntent();
            if (Intent.ACTION_DIAL.equals(intent.getAction()) && intent.getData() != null)
                setFormattedDigits(intent.getData().getSchemeSpecificPart(), null);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean tones = Prefs.getSharedPreferences(getActivity())
                .getBoolean(getString(R.string.PREFS_DIALPAD_TONES), false);
        if (tones && mToneGenerator == null) {
            try {
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            } catch (RuntimeException e) {
                mToneGenerator = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    public String getDigits() {
        return mDigits != null ? mDigits.getText().toString() : mPendingDigits;
    }

    public void setDigits(String digits) {
        if (mDigits == null) {
            mPendingDigits = digits;
        } else {
            mDigits.setText(digits == null ? "" : digits);
            mDigits.setSelection(mDigits.length());
        }
    }

    /** Puts a number into the digits field, formatted for display. */
    public void setFormattedDigits(String number, String normalizedNumber) {
        String dialString = PhoneNumberUtils.extractNetworkPortion(number);
        setDigits(PhoneNumberUtils.formatNumber(dialString));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.deleteButton) {
            int len = mDigits.length();
            if (len > 0)
                mDigits.getText().delete(len - 1, len);
        } else if (id == R.id.dialButton) {
            String number = getDigits();
            if (!TextUtils.isEmpty(number))
                mListener.onDial(number);
        } else if (id == R.id.searchButton) {
            // Through the activity, so DialActivity gets request code 1 unchanged.
            boolean launched = SMSActivity.startActivityForResultSafe(getActivity(),
                    new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                    DialActivity.REQUEST_CONTACT_PICKER_DIALPAD);
            if (!launched)
                Toast.makeText(getActivity(), R.string.error_contact_chooser, Toast.LENGTH_SHORT).show();
        } else {
            for (int i = 0; i < KEY_IDS.length; i++) {
                if (KEY_IDS[i] == id) {
                    mDigits.getText().append(KEY_CHARS.charAt(i));
                    if (mToneGenerator != null)
                        mToneGenerator.startTone(TONES[i], 150);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        mDigits.getText().clear();
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /** The typed digits filter the contact list that shares the screen in dual pane. */
    @Override
    public void afterTextChanged(Editable s) {
        if (getActivity() == null)
            return;
        Fragment f = getActivity().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + DialActivity.DialerPagerAdapter.CONTACT_LIST);
        if (f instanceof ContactListFragment) {
            ListAdapter adapter = ((ContactListFragment) f).getListAdapter();
            if (adapter instanceof ContactListAdapter)
                ((ContactListAdapter) adapter).getFilter().filter(s.length() > 0 ? s.toString() : null);
        }
    }
}
