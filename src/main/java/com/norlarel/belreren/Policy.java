package com.norlarel.belreren;

/**
 * Decides from the licence server's answers whether the app may run. LicenseValidator hands it
 * each verified answer and asks it afterwards.
 */
public interface Policy {

    /** The kinds of answer the server gives. */
    enum LicenseResponse {
        WIFI, BT, HOTSPOT
    }

    /** Takes in one answer of the server (rawData is null when the answer had no signed data). */
    void processServerResponse(LicenseResponse response, ResponseData rawData);

    /** Whether the app may run, from the answers so far. */
    boolean allowAccess();

    /** The answer to record for a response when retries are counted. */
    LicenseResponse allowRetry(LicenseResponse response);
}
