/*
 * Button whose text look and background can be replaced from ThemeLoader.sInstance when
 * ThemeLoader.sThirdParty is set. Each constructor lets Button apply the layout attributes first
 * and then calls initialize, so themed values override the layout's. An un-namespaced tStyle
 * attribute names a style whose TtText entries setStyle applies. Only when tStyle is absent is an
 * un-namespaced tBackground handed to ThemeLoader to set the background.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.norlarel.belreren.util.GeneralUtil;

public class TtButton extends Button implements ThemeLoader.ThemedView {

	/**
	 * With no attribute set, initialize returns at once, so a button built in code keeps the
	 * platform look.
	 */
	public TtButton(final Context context) {
		super(context);
		initialize(null);
	}

	public TtButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public TtButton(final Context context, final AttributeSet attrs, 
	        final int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	/**
	 * Recycles the array it is given, so the caller must not use it afterwards. Size, color and
	 * background change only for entries present in the array, but the typeface is set in every
	 * case, so with no textStyle entry the button becomes NORMAL sans serif.
	 */
	private void setStyle(final TypedArray attributes) {
		int textSize = 15;
		int textStyle = Typeface.NORMAL;
		int textColor = 0xff000000;
        int count = attributes.getIndexCount();
        int attr;
        for (int i = 0; i < count; i++) {
        	attr = attributes.getIndex(i);
            switch (attr) {
            // getDimensionPixelSize gives pixels, so the size is set in pixels.
            case com.belreren.dynavox.phone.R.styleable.TtText_android_textSize:
                textSize = attributes.getDimensionPixelSize(
                        attr, textSize);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                break;
            case com.belreren.dynavox.phone.R.styleable.TtText_android_textColor:
                textColor = attributes.getColor(attr, textColor);
                setTextColor(textColor);
                break;
            case com.belreren.dynavox.phone.R.styleable.TtText_android_textStyle:
                // Held until after the loop; a value of 1 (Typeface.BOLD) gives bold sans serif.
                textStyle = attributes.getInt(attr, textStyle);
                break;
            case com.belreren.dynavox.phone.R.styleable.TtText_android_background:
                Drawable bg = attributes.getDrawable(attr);
                GeneralUtil.setBackgroundCompat(this, bg);
                break;
            }
        }
        attributes.recycle();       
		setTypeface(Typeface.SANS_SERIF, textStyle);
	}
		
	//ThemedView
	@Override
    public void initialize(final AttributeSet attrs) {
		if (null != attrs && ThemeLoader.sThirdParty) {
	    	// A null namespace matches only attributes written without a prefix, such as tStyle in
	    	// the layout.
	    	String str = attrs.getAttributeValue(null, "tStyle");
	    	if (null != str) {
	    		TypedArray attributes = 
    				ThemeLoader.sInstance.getStyledAttr(str,
    						com.belreren.dynavox.phone.R.styleable.TtText);
	    		if (null != attributes) {
	    			setStyle(attributes); 
	    		}
	    	} else {
	    		str = attrs.getAttributeValue(null, "tBackground");
	    		if (null != str) {
	    			ThemeLoader.sInstance.setViewBackground(this, str, true);
	    		}    		
	    	}
		}
	}
}
