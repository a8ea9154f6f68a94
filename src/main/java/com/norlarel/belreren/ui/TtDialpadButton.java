/*
 * ImageButton subclass whose background and icon come from ThemeLoader.sInstance when
 * ThemeLoader.sThirdParty is set and the view is inflated with attributes. The background is
 * always looked up by the fixed name in DIALPADKEY_BG_ATTR, while the icon comes from the layout's
 * tDialpadKey value.
 */
package com.norlarel.belreren.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class TtDialpadButton extends TtImageButton implements ThemeLoader.ThemedView {
	private static final String DIALPADKEY_BG_ATTR = "dialerKeyBg";
	private static final String DIALPADKEY_SRC_ATTR = "tDialpadKey";
	
	public TtDialpadButton(final Context context) {
		super(context);
		initialize(null);
	}

	/**
	 * Because initialize is overridden here, the call inside the TtImageButton constructor already
	 * runs this version, so this body runs twice per construction and the parent's tStyle and tSrc
	 * handling is never reached.
	 */
	public TtDialpadButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public TtDialpadButton(final Context context, final AttributeSet attrs, 
	        final int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	//ThemedView
	@Override
    public void initialize(final AttributeSet attrs) {
	    //set background
		if (null != attrs && ThemeLoader.sThirdParty) {
			ThemeLoader.sInstance.setViewBackground(this, DIALPADKEY_BG_ATTR, 
					true);
			
			//set source image
			String srcAttr = attrs.getAttributeValue(null, DIALPADKEY_SRC_ATTR);
			if (null != srcAttr) {
				Drawable d = ThemeLoader.sInstance. 
										getDrawableForAttr(srcAttr);					
				if (null != d) {
					setImageDrawable(d);
				}
			}		
		}
	}	
}
