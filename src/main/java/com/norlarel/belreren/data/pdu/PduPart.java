package com.norlarel.belreren.data.pdu;

/** One part of an MMS body: its data, name and content type as bytes. */
public class PduPart {
    private byte[] mData;
    private byte[] mName;
    private byte[] mContentType;

    public PduPart() {}

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public byte[] getName() {
        return mName;
    }

    public void setName(byte[] name) {
        mName = name;
    }

    public byte[] getContentType() {
        return mContentType;
    }

    public void setContentType(byte[] contentType) {
        mContentType = contentType;
    }
}
