/*
 * Declares static load and unload methods with empty bodies, plus a theme field.
 */
package com.norlarel.belreren.ui;

import android.content.res.Resources;

public class DialerThemeLoader {

	private Resources.Theme mDialerTheme;
	public DialerThemeLoader sInstance;
	
	public static void load() {
	}
	
	public static void unload() {
	}
}
