/*
 * Lets callers look up a preference by key through any implementing host.
 */
package com.norlarel.belreren;

import android.preference.Preference;

public interface PreferenceFinder {
	Preference findPreferenceCompat(String key);
}
