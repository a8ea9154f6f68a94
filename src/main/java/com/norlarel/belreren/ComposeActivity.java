/*
 * Hosts the compose fragment in a themed dialog-style window. When a third-party theme is active
 * it picks light or dark from that theme's base; otherwise it uses the user's saved theme
 * preference. The fragment gets the launching intent's extras as its arguments, and the activity's
 * result starts as cancelled.
 */
package com.norlarel.belreren;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.norlarel.belreren.ui.FragmentCompose;
import com.norlarel.belreren.ui.ThemeLoader;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

public class ComposeActivity extends FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final int theme;
        // whether we are using a third party theme
        if (ThemeLoader.sThirdParty) {
            if (ThemeLoader.sInstance.mBaseTheme == ThemeLoader.THEME_LIGHT) {
                theme = ThemeLoader.THEME_LIGHT;
            } else {
                theme = ThemeLoader.THEME_DARK;
            }
        } else {
            theme = Prefs.getPreferences(this).getTheme();
        }
        // Any theme value other than default or dark gets the light styles; the theme is applied
        // before the fragment is added.
        if (theme == ThemeLoader.THEME_DEFAULT) {
            setTheme(R.style.BaseDialogTheme);
            getTheme().applyStyle(R.style.Default_Compose, true);
        } else if (theme == ThemeLoader.THEME_DARK) {
            setTheme(R.style.BaseDialogThemeDark);
            getTheme().applyStyle(R.style.Dark_Compose, true);
        } else {
            setTheme(R.style.BaseDialogThemeLight);
            getTheme().applyStyle(R.style.Light_Compose, true);
        }
		
		setTitle("Compose");
		
		// The window resizes for the soft keyboard and opens with the keyboard hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// On recreation the fragment manager restores the existing fragment, so adding another
		// here would stack a second copy.
		if (savedInstanceState == null) {
			FragmentCompose frag = new FragmentCompose();
			frag.setArguments(getIntent().getExtras());
			
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
		}
		
		// The result stays cancelled unless other code sets it before the activity finishes.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
