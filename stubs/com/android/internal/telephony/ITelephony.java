/*
 * Compile stand-in for the platform's hidden com.android.internal.telephony.ITelephony, whose
 * API 35 version no longer has the three call controls ServicePhone uses. At run time the
 * platform's own class is loaded: where it has these methods the calls reach the phone, and
 * where it lacks them ServicePhone's fallbacks run.
 */
package com.android.internal.telephony;

public interface ITelephony {
	/** Answers the ringing call. */
	void answerRingingCall();

	/** Ends the current call; true if a call was ended. */
	boolean endCall();

	/** Silences the ringer of an incoming call. */
	void silenceRinger();
}
