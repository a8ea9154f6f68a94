/*
 * RelativeLayout that, when ThemeLoader.sThirdParty is set and attributes are present, replaces
 * its background with the drawable ThemeLoader.sInstance returns for the un-namespaced tBackground
 * value. This runs after RelativeLayout applied the layout attributes, so a found drawable
 * overrides android:background.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.norlarel.belreren.util.GeneralUtil;

public class TtRelativeLayout extends RelativeLayout implements ThemeLoader.ThemedView {

	public TtRelativeLayout(final Context context) {
		super(context);
		initialize(null);
	}

	public TtRelativeLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public TtRelativeLayout(final Context context, final AttributeSet attrs, 
	        final int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	//ThemedView
	@Override
    public void initialize(final AttributeSet attrs) {
		if (null != attrs && ThemeLoader.sThirdParty) {
	    	final String str = attrs.getAttributeValue(null, "tBackground");
    		if (null != str) {
    			final Drawable bg = ThemeLoader.sInstance.
    												getDrawableForAttr(str);
    			// A null drawable leaves the background set by the layout.
    			if (null != bg) {
    				GeneralUtil.setBackgroundCompat(this, bg);
    			}
    		}
		}
	}
}
