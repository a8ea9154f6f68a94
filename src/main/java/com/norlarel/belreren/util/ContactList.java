package com.norlarel.belreren.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The recipients of a thread, in the order given, without repeats.
 */
public class ContactList extends ArrayList<Contact> {

    private static final long serialVersionUID = 1L;

    /**
     * Numbers are separated by ';' (stored threads use "; "). With replaceNumber set, each number
     * is replaced by the number the contacts store holds for it.
     */
    public static ContactList getByNumbers(String semiSepNumbers, boolean canBlock, boolean replaceNumber) {
        ContactList list = new ContactList();
        if (semiSepNumbers == null) {
            return list;
        }
        for (String number : semiSepNumbers.split(";")) {
            Contact contact = Contact.get(number, canBlock);
            if (replaceNumber) {
                contact = Contact.get(contact.getLookupNumber(), canBlock);
            }
            list.addContact(contact);
        }
        return list;
    }

    public static ContactList getByNumbers(String[] numbers, boolean canBlock) {
        return getByNumbers(numbers != null ? Arrays.asList(numbers) : null, canBlock);
    }

    public static ContactList getByNumbers(Iterable<String> numbers, boolean canBlock) {
        ContactList list = new ContactList();
        if (numbers != null) {
            for (String number : numbers) {
                list.addContact(Contact.get(number, canBlock));
            }
        }
        return list;
    }

    private void addContact(Contact contact) {
        if (!TextUtils.isEmpty(contact.getNumber()) && !contains(contact)) {
            add(contact);
        }
    }

    public String[] getNumbers() {
        return getNumbers(false);
    }

    /** With scrub set, phone numbers lose their separators (spaces, dashes, brackets). */
    public String[] getNumbers(boolean scrub) {
        String[] numbers = new String[size()];
        for (int i = 0; i < numbers.length; i++) {
            String number = get(i).getNumber();
            if (scrub && !number.contains("@")) {
                number = PhoneNumberUtils.stripSeparators(number);
            }
            numbers[i] = number;
        }
        return numbers;
    }

    public String getCommaSepNames() {
        StringBuilder sb = new StringBuilder();
        for (Contact contact : this) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(contact.getName());
        }
        return sb.toString();
    }
}
