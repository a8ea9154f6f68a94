package com.norlarel.belreren.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.norlarel.belreren.BluetoothService;
import com.norlarel.belreren.util.DbHelper;
import com.norlarel.belreren.util.GeneralUtil;
import com.norlarel.belreren.util.TtKXmlSerializer;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Backs up the app's messages: every row of the message table as one XML element in a file on
 * the external storage.
 */
public class BackupUtil {
    public static final String TAG_ROOT = "smses";
    public static final String TAG_SMS = "sms";

    /**
     * Disconnects the link first, as the backup dialog says, then writes filename + ".xml" in the
     * external storage directory.
     */
    public static void saveMessages(Context context, String filename) throws IOException {
        Intent intent = GeneralUtil.createServiceIntent(context);
        intent.putExtra("onStartCmd", BluetoothService.CMD_DISCONNECT_WIDGET);
        context.startService(intent);

        File file = new File(Environment.getExternalStorageDirectory(), filename + ".xml");
        Cursor c = DbHelper.getAllMessages(null);
        FileOutputStream out = new FileOutputStream(file);
        try {
            XmlSerializer serializer = new TtKXmlSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", TAG_ROOT);
            serializer.attribute("", "count", Integer.toString(c.getCount()));
            String[] columns = { DbHelper.SmsMms.NUMBER, DbHelper.SmsMms.THREAD, DbHelper.SmsMms.DATE,
                    DbHelper.SmsMms.TYPE, DbHelper.SmsMms.STATUS, DbHelper.SmsMms.TEXT };
            while (c.moveToNext()) {
                serializer.startTag("", TAG_SMS);
                for (String column : columns) {
                    String value = c.getString(c.getColumnIndexOrThrow(column));
                    if (value != null)
                        serializer.attribute("", column, value);
                }
                serializer.endTag("", TAG_SMS);
            }
            serializer.endTag("", TAG_ROOT);
            serializer.endDocument();
            serializer.flush();
        } finally {
            c.close();
            out.close();
        }
    }
}
