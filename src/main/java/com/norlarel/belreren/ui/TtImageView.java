/*
 * ImageView whose background and image can be taken from a style, either during inflation or later
 * through the public setStyle overloads. During inflation, when ThemeLoader.sThirdParty is set, an
 * un-namespaced tStyle selects a TtImageView style from ThemeLoader.sInstance; without it,
 * tBackground and tSrc are resolved separately. Every style path ends in the private setStyle,
 * which applies background and src entries and recycles the array.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norlarel.belreren.util.GeneralUtil;
import com.belreren.dynavox.phone.R;

public class TtImageView extends ImageView implements ThemeLoader.ThemedView {

	public TtImageView(final Context context) {
		super(context);
		initialize(null);
	}

	public TtImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public TtImageView(final Context context, final AttributeSet attrs, 
	        final int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	/**
	 * Resolves the style that the current theme attribute styleAttr points to, with no default
	 * style resource; obtainStyledAttributes does not return null, so no check is needed before
	 * use.
	 */
	public void setStyle(final int styleAttr) {
		TypedArray attributes = getContext().getTheme().obtainStyledAttributes(null,
        			R.styleable.TtImageView, styleAttr, 0);
		setStyle(attributes);
	}
	
	/**
	 * Unlike initialize, this does not check ThemeLoader.sThirdParty; a null array from
	 * getStyledAttr leaves the view unchanged.
	 */
	public void setStyle(String styleAttr) {
	    TypedArray attributes = ThemeLoader.sInstance.
				    getStyledAttr(styleAttr, R.styleable.TtImageView);
	    if (null != attributes) {
	    	setStyle(attributes);
	    }
	}
		
	private void setStyle(final TypedArray attributes) {
		int count = attributes.getIndexCount();
		int attr;
		for (int i = 0; i < count; i++) {
        	attr = attributes.getIndex(i);
        	switch (attr) {
        	case com.belreren.dynavox.phone.R.styleable.TtImageView_android_background:
        	    Drawable bg = attributes.getDrawable(attr);
        	    GeneralUtil.setBackgroundCompat(this, bg);
        	    break;
        	case com.belreren.dynavox.phone.R.styleable.TtImageView_android_src:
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
	    						com.belreren.dynavox.phone.R.styleable.TtImageView);
	    		if (null != attributes) {
	    			setStyle(attributes); 
	    		}
	    	} else {
	    		str = attrs.getAttributeValue(null, "tBackground");
	    		if (null != str) {
	    			ThemeLoader.sInstance.setViewBackground(this, str, true);
	    		}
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
