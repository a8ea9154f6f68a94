/*
 * TextView whose text look and background can be taken from a TtText style, either during
 * inflation or later through setTextAppearanceAttr. During inflation, when ThemeLoader.sThirdParty
 * is set, an un-namespaced tStyle names the style fetched from ThemeLoader.sInstance; the int
 * overload instead resolves a theme attribute of the current context. Both paths end in
 * setTextAppearance, which applies the entries and recycles the array.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.norlarel.belreren.util.GeneralUtil;
import com.belreren.dynavox.phone.R;

public class TtTextView extends TextView implements ThemeLoader.ThemedView {

	public TtTextView(final Context context) {
		super(context);
		initialize(null);
	}

	public TtTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public TtTextView(final Context context, final AttributeSet attrs, 
	        final int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	/**
	 * Resolves the style the theme attribute styleAttr refers to, with no fallback style resource.
	 */
	public void setTextAppearanceAttr(final int styleAttr) {
		TypedArray attributes = getContext().getTheme().obtainStyledAttributes(
    			null, 
        			R.styleable.TtText,
        			styleAttr,
        			0);
		setTextAppearance(attributes);
	}

	/**
	 * Does not check ThemeLoader.sThirdParty; a null array leaves the view as it is.
	 */
	public void setTextAppearanceAttr(final String styleAttr) {
		TypedArray attributes = ThemeLoader.sInstance.
						    getStyledAttr(styleAttr, R.styleable.TtText);
		if (null != attributes) {
	    	setTextAppearance(attributes);
		}
	} 
 	
	/**
	 * Colors are read as ColorStateLists and applied after the loop, so a selector keeps its
	 * per-state colors, for example a different color when pressed; size and background apply
	 * inside the loop.
	 */
	private void setTextAppearance(final TypedArray attributes) {
		ColorStateList linkTextColor = null;
		ColorStateList textColor = null;
		int textSize = 15;
		int textStyle = Typeface.NORMAL;
        int count = attributes.getIndexCount();
        int attr;
        for (int i = 0; i < count; i++) {
        	attr = attributes.getIndex(i);
            switch (attr) {
            case com.belreren.dynavox.phone.R.styleable.TtText_android_textColor:
                textColor = attributes.getColorStateList(attr);
                break;
            case com.belreren.dynavox.phone.R.styleable.TtText_android_textColorLink:
                linkTextColor = attributes.getColorStateList(attr);
                break;
            // getDimensionPixelSize gives pixels, so the size is set in pixels.
            case com.belreren.dynavox.phone.R.styleable.TtText_android_textSize:
                textSize = attributes.getDimensionPixelSize(
                        attr, textSize);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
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
       
        // Only set when the style supplied a color, so the current color otherwise stays.
        if (null != textColor) {
    		setTextColor(textColor);
    	}
    	
       if (null != linkTextColor) {
    	    setLinkTextColor(linkTextColor);
       }
       
		// Runs even with no textStyle entry, so any typeface the layout set becomes sans serif in
		// the NORMAL style.
		setTypeface(Typeface.SANS_SERIF, textStyle);
	}
	
	//ThemedView
	@Override
    public void initialize(final AttributeSet attrs) {
		if (null != attrs && ThemeLoader.sThirdParty) {
	    	final String str = attrs.getAttributeValue(null, "tStyle");
	    	if (null != str) {
	    		final TypedArray attributes = 
    				ThemeLoader.sInstance.getStyledAttr(str, 
    						com.belreren.dynavox.phone.R.styleable.TtText);
	    		if (null != attributes) {
	    			setTextAppearance(attributes); 
	    		}
	    	}
		}
	}
}
