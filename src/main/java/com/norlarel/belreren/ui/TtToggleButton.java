/*
 * ToggleButton that, when ThemeLoader.sThirdParty is set and it is inflated with attributes,
 * replaces its background with the drawable ThemeLoader.sInstance gives for the un-namespaced
 * tBackground value. Because this runs after ToggleButton applied the layout attributes, a found
 * drawable overrides android:background; a null one leaves it.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.norlarel.belreren.util.GeneralUtil;

public class TtToggleButton extends ToggleButton implements ThemeLoader.ThemedView {

	public TtToggleButton(final Context context) {
		super(context);
		initialize(null);
	}

	public TtToggleButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public TtToggleButton(final Context context, final AttributeSet attrs, 
	        final int defStyle) {
		super(context,attrs,defStyle);
		initialize(attrs);
	}
	
	//ThemedView
	@Override
	public void initialize(final AttributeSet attrs) {	
		if (null != attrs && ThemeLoader.sThirdParty) {
	    	String str = attrs.getAttributeValue(null, "tBackground");
    		if (null != str) {
    			Drawable d = ThemeLoader.sInstance.getDrawableForAttr(str);
    			if (null != d) {
    				GeneralUtil.setBackgroundCompat(this, d);
    			}
    		}	    		
		}
	}
}
