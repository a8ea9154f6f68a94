package com.norlarel.belreren;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.norlarel.belreren.util.MessageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The recipients field of the compose screen: comma-separated entries, each either a number or
 * "Name <number>" as the contact suggestions and the contact picker write them.
 */
public class RecipientsEditor extends MultiAutoCompleteTextView {

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        setThreshold(1);
    }

    /** The number of one entry: the part between angle brackets if there is one. */
    private static String numberOf(String entry) {
        String s = entry.trim();
        final int open = s.lastIndexOf('<');
        final int close = s.lastIndexOf('>');
        if (open >= 0 && close > open) {
            s = s.substring(open + 1, close).trim();
        }
        return s;
    }

    public List<String> getNumbers() {
        final ArrayList<String> numbers = new ArrayList<String>();
        for (String entry : getText().toString().split("[,;]")) {
            final String number = numberOf(entry);
            if (!TextUtils.isEmpty(number)) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    public int getRecipientCount() {
        return getNumbers().size();
    }

    private static boolean isValidAddress(String number, boolean isMms) {
        if (isMms) {
            return MessageUtils.isValidMmsAddress(number);
        }
        return PhoneNumberUtils.isWellFormedSmsAddress(number);
    }

    public boolean hasInvalidRecipient(boolean isMms) {
        for (String number : getNumbers()) {
            if (!isValidAddress(number, isMms)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasValidRecipient(boolean isMms) {
        for (String number : getNumbers()) {
            if (isValidAddress(number, isMms)) {
                return true;
            }
        }
        return false;
    }

    public String formatInvalidNumbers(boolean isMms) {
        final ArrayList<String> invalid = new ArrayList<String>();
        for (String number : getNumbers()) {
            if (!isValidAddress(number, isMms)) {
                invalid.add(number);
            }
        }
        return TextUtils.join(", ", invalid);
    }

    /** Adds an entry after the ones already typed; name may be null. */
    public void append(String name, String number) {
        final String text = getText().toString().trim();
        final StringBuilder sb = new StringBuilder();
        if (text.length() > 0) {
            sb.append(text.endsWith(",") ? " " : ", ");
        }
        if (!TextUtils.isEmpty(name)) {
            sb.append(name).append(" <").append(number).append(">");
        } else {
            sb.append(number);
        }
        sb.append(", ");
        setText(text + sb);
        setSelection(length());
    }
}
