/*
 * Plain View that, when ThemeLoader.sThirdParty is set, hands an un-namespaced tBackground value
 * to ThemeLoader.sInstance.setViewBackground after View has applied the layout attributes.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TtView extends View implements ThemeLoader.ThemedView {
	
	/**
	 * With no attribute set, initialize does nothing, so views built in code keep their default
	 * background.
	 */
	public TtView(final Context context) {
		super(context);
		initialize(null);
	}

	public TtView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public TtView(final Context context, final AttributeSet attrs, 
	        final int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	//ThemedView
	@Override
    public void initialize(final AttributeSet attrs) {
		if (null != attrs && ThemeLoader.sThirdParty) {
			String str = attrs.getAttributeValue(null, "tBackground");
    		if (null != str) {
    			ThemeLoader.sInstance.setViewBackground(this, str, true);
    		}
		}
	}
}
