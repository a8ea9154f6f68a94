package com.norlarel.belreren;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * The signed data of a licence answer:
 * "responseCode|nonce|packageName|versionCode|userId|timestamp[:extra]".
 */
public class ResponseData {

    public int responseCode;
    /** The response code as the server wrote it. */
    public String responseString;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;

    /** Throws IllegalArgumentException (NumberFormatException) on malformed data. */
    public static ResponseData parse(String responseData) {
        int index = responseData.indexOf(':');
        String mainData = index == -1 ? responseData : responseData.substring(0, index);
        String[] fields = TextUtils.split(mainData, Pattern.quote("|"));
        if (fields.length < 6) {
            throw new IllegalArgumentException("Wrong number of fields.");
        }
        ResponseData data = new ResponseData();
        data.responseString = fields[0];
        data.responseCode = Integer.parseInt(fields[0]);
        data.nonce = Integer.parseInt(fields[1]);
        data.packageName = fields[2];
        data.versionCode = fields[3];
        data.userId = fields[4];
        return data;
    }
}
