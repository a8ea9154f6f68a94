package com.norlarel.belreren.widget;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.norlarel.belreren.SMSActivity;
import com.norlarel.belreren.SMSActivityTab;
import com.norlarel.belreren.util.DbHelper;
import com.belreren.dynavox.phone.R;

/**
 * From the launcher's "create shortcut" list: picks a contact's phone number and returns a
 * home-screen shortcut. Tapped, the shortcut comes back here with the number, which opens that
 * contact's conversation.
 */
public class ContactShortcutActivity extends Activity {
    public static final String EXTRA_NUMBER = "com.belreren.intent.extra.NUMBER";

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String number = getIntent().getStringExtra(EXTRA_NUMBER);
        if (number != null) {
            // launched by the shortcut: open the thread of that number
            long threadId = DbHelper.getInstance().getThreadId(number, true);
            startActivity(new Intent(this, SMSActivityTab.class)
                    .putExtra(SMSActivityTab.EXTRA_THREAD, threadId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
            if (!SMSActivity.startActivityForResultSafe(this, pick, REQUEST_PICK)) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent shortcut = null;
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null)
            shortcut = createShortcut(data.getData());
        setResult(shortcut != null ? RESULT_OK : RESULT_CANCELED, shortcut);
        finish();
    }

    /**
     * Builds the legacy shortcut result for the picked phone row, or null if it has no number.
     */
    private Intent createShortcut(Uri phoneUri) {
        String number = null;
        String name = null;
        Cursor c = getContentResolver().query(phoneUri, new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    number = c.getString(0);
                    name = c.getString(1);
                }
            } finally {
                c.close();
            }
        }
        if (TextUtils.isEmpty(number))
            return null;
        if (TextUtils.isEmpty(name))
            name = number;

        Intent target = new Intent(this, ContactShortcutActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(EXTRA_NUMBER, number);
        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.contact_shortcut_name, name));
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
        return result;
    }
}
