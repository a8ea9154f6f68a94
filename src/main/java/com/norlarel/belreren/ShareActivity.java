package com.norlarel.belreren;

/**
 * The share target (SEND and SENDTO) that MainActivity turns on for tablets only. Compose already
 * reads the shared text, image or address from the intent, so sharing opens it filled in.
 */
public class ShareActivity extends ComposeActivity {
}
