/*
 * ImageButton whose background and image can be replaced from ThemeLoader.sInstance when
 * ThemeLoader.sThirdParty is set. initialize runs after the layout attributes are applied; an
 * un-namespaced tStyle names a TtImageButton style read by setStyle, and only without it are
 * tBackground and tSrc looked up one by one. A subclass that overrides initialize replaces this
 * whole path, since the constructors' call dispatches to the override.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.norlarel.belreren.util.GeneralUtil;

public class TtImageButton extends ImageButton implements ThemeLoader.ThemedView {

	public TtImageButton(final Context context) {
		super(context);
		initialize(null);
	}

	public TtImageButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public TtImageButton(final Context context, final AttributeSet attrs, 
	        final int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	/**
	 * Protected so subclasses can apply a fetched style; it recycles the array, and only
	 * background and src entries present in it are applied.
	 */
	protected void setStyle(final TypedArray attributes) {
		int count = attributes.getIndexCount();
		int attr;
		for (int i = 0; i < count; i++) {
        	attr = attributes.getIndex(i);
        	switch (attr) {
        	case com.belreren.dynavox.phone.R.styleable.TtImageButton_android_background:
        	    Drawable bg = attributes.getDrawable(attr);
        	    GeneralUtil.setBackgroundCompat(this, bg);
        	    break;
        	case com.belreren.dynavox.phone.R.styleable.TtImageButton_android_src:
        		Drawable src = attributes.getDrawable(attr);
        	    setImageDrawable(src);
        	    break;            
        	}
        }
	    attributes.recycle();
	}
		
	//ThemedView
	@Override
    public void initialize(final AttributeSet attrs) {
		if (null != attrs && ThemeLoader.sThirdParty) {
	    	String str = attrs.getAttributeValue(null, "tStyle");
	    	if (null != str) {
	    		TypedArray attributes = 
	    				ThemeLoader.sInstance.getStyledAttr(str,
	    						com.belreren.dynavox.phone.R.styleable.TtImageButton);
	    		if (null != attributes) {
	    			setStyle(attributes); 
	    		}
	    	} else {
	    		str = attrs.getAttributeValue(null, "tBackground");
	    		if (null != str) {
	    			ThemeLoader.sInstance.setViewBackground(this, str, true);
	    		}
	    		// Checked independently of tBackground, so either one, both or neither may be set.
	    		str = attrs.getAttributeValue(null, "tSrc");
	    		if (null != str) {
	    			Drawable d = ThemeLoader.sInstance.
	    								getCachedIdDrawableForAttr(str);
	    			if (null != d) {
	    				setImageDrawable(d);
	    			}
	    		}
	    	} 
		}
	}
}
