/*
 * EditText whose text look can be replaced by a style fetched from ThemeLoader.sInstance when
 * ThemeLoader.sThirdParty is set. Each constructor lets EditText apply the layout attributes first
 * and then calls initialize, so a style named by an un-namespaced tStyle attribute overrides them.
 * setTextAppearance reads its TtText entries; unlike the button variant, there is no tBackground
 * fallback.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.norlarel.belreren.util.GeneralUtil;

public class TtEditText extends EditText implements ThemeLoader.ThemedView {

	public TtEditText(final Context context) {
		super(context);
		initialize(null);
	}

	public TtEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public TtEditText(final Context context, final AttributeSet attrs, 
	        final int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	/**
	 * Private overload taking a TypedArray, separate from the platform's setTextAppearance; it
	 * recycles the array it is given. Only entries present in the array change the view, except
	 * the typeface, which is always reset to sans serif with the style read here, NORMAL when
	 * absent.
	 */
	private void setTextAppearance(final TypedArray attributes) {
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
                // Read as a single color, so a selector collapses to its default color here.
                textColor = attributes.getColor(attr, textColor);
                setTextColor(textColor);
                break;
            case com.belreren.dynavox.phone.R.styleable.TtText_android_textStyle:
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
	    	final String str = attrs.getAttributeValue(null, "tStyle");
	    	if (null != str) {
	    		TypedArray attributes = 
    				ThemeLoader.sInstance.getStyledAttr(str, 
    						com.belreren.dynavox.phone.R.styleable.TtText);
	    		if (null != attributes) {
	    			setTextAppearance(attributes); 
	    		}
	    	}
		}
	}
}
