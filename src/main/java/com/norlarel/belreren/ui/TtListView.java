/*
 * ListView whose divider, background, horizontal padding and cache color hint can come from a
 * style fetched from ThemeLoader.sInstance. When ThemeLoader.sThirdParty is set, initialize reads
 * the style named by an un-namespaced tStyle, applying each present entry as it is met, except
 * padding, which is gathered and set once after the array is recycled. Without tStyle nothing
 * changes.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.norlarel.belreren.util.GeneralUtil;

public class TtListView extends ListView implements ThemeLoader.ThemedView {

	public TtListView(final Context context) {
		super(context);
		initialize(null);
	}

	public TtListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public TtListView(final Context context, final AttributeSet attrs, 
	        final int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	//ThemedView
	@Override
    public void initialize(final AttributeSet attrs) {
		if (null != attrs && ThemeLoader.sThirdParty) {
	    	String str = attrs.getAttributeValue(null, "tStyle");
	    	if (null != str) {
	    		TypedArray attributes = 
	    				ThemeLoader.sInstance.getStyledAttr(str,
	    						com.belreren.dynavox.phone.R.styleable.TtListView);
	    		if (null != attributes) {
	    			// Starting from the current padding keeps sides the style omits; for example,
	    			// a layout left padding of 8px with a style giving only paddingRight 16px ends
	    			// as setPadding(8, top, 16, bottom).
	    			int rightPadding = getPaddingRight();
	    			int leftPadding = getPaddingLeft();
	    			
	    			int count = attributes.getIndexCount();
	    			int attr;
	    			for (int i = 0; i < count; i++) {
	    	        	attr = attributes.getIndex(i);
	    	        	switch (attr) {
	    	        	case com.belreren.dynavox.phone.R.styleable.TtListView_android_divider:
	    	        		Drawable divider = attributes.getDrawable(attr);
	    	        	    setDivider(divider);
	    	        		break;
	    	        	case com.belreren.dynavox.phone.R.styleable.TtListView_android_dividerHeight:
	    	        		int dividerHeight = attributes.getDimensionPixelSize(
	    	        								attr, 0);
	    	        	    setDividerHeight(dividerHeight);
	    	        	    break;
	    	        	case com.belreren.dynavox.phone.R.styleable.TtListView_android_background:
	    	                Drawable bg = attributes.getDrawable(attr);
	    	                GeneralUtil.setBackgroundCompat(this, bg);
	    	                break;
	    	        	case com.belreren.dynavox.phone.R.styleable.TtListView_android_paddingLeft:
	    	        		leftPadding = attributes.getDimensionPixelSize(attr, 0);
	    	        		break;
	    	        	case com.belreren.dynavox.phone.R.styleable.TtListView_android_paddingRight:
	    	        		rightPadding = attributes.getDimensionPixelSize(attr, 0);
	    	        		break;
	    	            case com.belreren.dynavox.phone.R.styleable.TtListView_android_cacheColorHint:
	    	            	int cacheColorHint = attributes.getColor(attr, 0xff000000);
	    	        	    setCacheColorHint(cacheColorHint);
	    	        	    break;
	    	        	}
	    	        }
	    	        // Padding is already held in locals, so the array can be recycled before
	    	        // setPadding.
	    	        attributes.recycle();
	    			// Top and bottom are re-read from the view, so only left and right can change.
	    			this.setPadding(leftPadding, getPaddingTop(), 
	    					rightPadding, getPaddingBottom());
	    		}
	    	}
		}
	}
}
