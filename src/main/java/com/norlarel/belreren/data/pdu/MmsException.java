package com.norlarel.belreren.data.pdu;

/** A failure while storing or loading an MMS. */
public class MmsException extends Exception {
    private static final long serialVersionUID = -7323249827281485390L;

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }
}
