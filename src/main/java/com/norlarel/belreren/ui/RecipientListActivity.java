package com.norlarel.belreren.ui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.norlarel.belreren.util.Contact;
import com.norlarel.belreren.util.ContactList;
import com.norlarel.belreren.util.Conversation;
import com.belreren.dynavox.phone.R;

import java.util.ArrayList;

/**
 * Lists the recipients of the group thread named by the com.belreren.intent.extra.THREAD extra.
 */
public class RecipientListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final long threadId = getIntent().getLongExtra("com.belreren.intent.extra.THREAD", -1);
		final Conversation conv = Conversation.getStrict(this, threadId);
		if (conv == null) {
			finish();
			return;
		}
		final ContactList list = conv.getRecipients();
		final ArrayList<Contact> contacts = new ArrayList<Contact>();
		for (int i = 0; i < list.size(); i++) {
			contacts.add(list.get(i));
		}
		setTitle(getResources().getQuantityString(R.plurals.recipient_count, contacts.size(), contacts.size()));
		setListAdapter(new RecipientAdapter(this, contacts));
	}

	private static class RecipientAdapter extends ArrayAdapter<Contact> {
		RecipientAdapter(Context context, ArrayList<Contact> contacts) {
			super(context, R.layout.recipient_list_item, contacts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = convertView != null ? convertView : View.inflate(getContext(),
					R.layout.recipient_list_item, null);
			final Contact contact = getItem(position);
			((TextView) view.findViewById(R.id.name)).setText(contact.getName());
			((TextView) view.findViewById(R.id.number)).setText(contact.getNumber());
			final QuickContactBadge badge = (QuickContactBadge) view.findViewById(R.id.avatar);
			badge.setImageDrawable(contact.getAvatar(getContext(),
					getContext().getResources().getDrawable(R.drawable.ic_contact_picture_holo_light)));
			badge.assignContactFromPhone(contact.getNumber(), true);
			return view;
		}
	}
}
