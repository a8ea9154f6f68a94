package com.norlarel.belreren.event;

/**
 * One MMS transaction handed from the Parser to ServicePhone: the type (2 = send), the uri of the
 * stored message, the id of the phone's sync-log row and the tablet's message id.
 */
public class TransactionBundle {
    public static final int SEND_TRANSACTION = 2;

    private final int mType;
    private final String mUri;
    private final long mIdPhone;
    private final long mIdTab;

    public TransactionBundle(int type, String uri, long idPhone, long idTab) {
        mType = type;
        mUri = uri;
        mIdPhone = idPhone;
        mIdTab = idTab;
    }

    public int getTransactionType() {
        return mType;
    }

    public String getUri() {
        return mUri;
    }

    public long getIdPhone() {
        return mIdPhone;
    }

    public long getIdTab() {
        return mIdTab;
    }
}
