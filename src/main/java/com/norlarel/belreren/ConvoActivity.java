/*
 * Shows a single conversation in a FragmentConvo, loaded either from a thread id extra or from
 * state held by OrientationSaver. In landscape without float mode the activity finishes itself
 * during creation and handles no intent. The static sVisible flag tracks whether the screen is
 * resumed and focused. mSaved records whether state was saved since the last start, and onStop
 * asks the fragment to check its draft only when it was not. A handler shows a dialog for MMS APN
 * errors.
 */
package com.norlarel.belreren;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.norlarel.belreren.ui.FragmentConvo;
import com.norlarel.belreren.ui.OrientationSaver;
import com.norlarel.belreren.ui.ThemeLoader;
import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

/**
 * ConvoActivity is the Activity which holds the conversation fragment.
 *
 */
public class ConvoActivity extends FragmentActivity {
  /**
   * Set in onResume and on gaining window focus, and cleared on losing focus, in onStop and in
   * onDestroy. Being static, it is shared by every instance.
   */
  public static boolean sVisible = false;
    
  /**
   * Set in onSaveInstanceState and reset in onCreate and onRestart; onStop reads it.
   */
  private boolean mSaved = false;
  
  @SuppressLint("NewApi")
  private boolean initLayout(){
	boolean should_load = true;
    final Configuration config = getResources().getConfiguration();
    
    boolean float_mode = false;
    
    // Float mode is not read when the app store type is KINDLE and stays false there.
    if (!AppStoreType.getAppStoreType().equals(AppStoreType.KINDLE)) {
        float_mode = Prefs.getSharedPreferences(this).getBoolean(getString(R.string.PREFS_FLOAT), false);
    }
    
    // Landscape without float mode finishes the activity and returns false, so onCreate skips
    // loading any conversation.
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && !float_mode) {
    	should_load = false;
    	finish();
    } else {
    	// The theme is set before setContentView so the layout is inflated with it; the window
    	// size is applied after the layout is set.
    	SMSActivityTab.setupTheme(this, float_mode);
    	
    	setContentView(R.layout.convo);
    	
    	SMSActivityTab.setWindowSize(this, float_mode);
    	
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    		getActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    	
    	if (ThemeLoader.sThirdParty) {
    		// Drawables from a third-party theme are applied only when present, and the action bar
    		// icon additionally needs Ice Cream Sandwich.
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    		    final Drawable actionBarStyle = ThemeLoader.sInstance.getCachedIdDrawableForAttr("actionBarBg", 0);
    		    if (actionBarStyle != null) getActionBar().setBackgroundDrawable(actionBarStyle);
    		}

    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		    final Drawable actionBarIcon = ThemeLoader.sInstance.getCachedIdDrawableForAttr("titleIcon", 0);
    		    if (actionBarIcon != null) getActionBar().setIcon(actionBarIcon);
    		}
    	}
    }
    
    return should_load;
  }
  
  /**
   * Creates a ConvoActivity
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    final boolean should_load = initLayout();
    
    // mSaved is reset here only when the layout loaded; an activity that is finishing skips this.
    if (should_load) {
    	checkIntent(getIntent());
    	mSaved = false;
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    checkIntent(intent);
  }
  
  @Override
  protected void onRestart(){
    super.onRestart();
    mSaved = false;
    // Returning to the activity discards any state saved for orientation changes.
    OrientationSaver.clearSaved();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    sVisible = true;
  }

  private void checkIntent(Intent intent) {
    final boolean load_saved_state = intent.getBooleanExtra("loadState", false);
    
    // A loadState extra takes precedence over a thread id. A thread id of -1, which is also the
    // default when the extra is absent, loads nothing.
    if (load_saved_state) {
      loadConvoFromSavedState();
    } else {
     long thread = intent.getLongExtra("com.belreren.intent.extra.THREAD", -1);
      
      if (thread != -1) loadConvo(thread);
    }
  }
  
  
  /**
   * Called when an options item is clicked
   *
   * @param item the MenuItem clicked
   * @return true if the item click is handled
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean is_selected = true;
    
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up navigation returns to SMSActivityTab.
        NavUtils.navigateUpTo(this, new Intent(this, SMSActivityTab.class));
        break;
      default:
        is_selected = super.onOptionsItemSelected(item);
        break;
    }
    
    return is_selected;
  }
  
  @Override
  public void onBackPressed(){
    super.onBackPressed();
  }
  
  
  @Override
  protected void onStop() {
    super.onStop();
    
    sVisible = false;
    
    // When state was saved in onSaveInstanceState, the fragment is not asked to check its draft
    // again.
    if (!mSaved) {
      final FragmentConvo frag_convo = (FragmentConvo) getSupportFragmentManager().findFragmentById(R.id.convo);
      if (frag_convo != null) frag_convo.checkDraft();
    }
  }
  
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    sVisible = false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outBundle) {
    super.onSaveInstanceState(outBundle);
    
    mSaved = true;
    final FragmentConvo frag_convo = (FragmentConvo) getSupportFragmentManager().findFragmentById(R.id.convo);
    if (frag_convo != null) frag_convo.saveState();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    
    final OrientationSaver saved = OrientationSaver.getSaved();
    if (saved != null){
      // Saved state is restored here only when it was not saved from a dual-pane layout.
      if (!saved.getDualPane()) loadConvoFromSavedState();
    }
  }
  
  private void loadConvo(long threadId) {
    final FragmentConvo frag_convo = (FragmentConvo) getSupportFragmentManager().findFragmentById(R.id.convo);
    // The first load adds a new fragment with a fade, and later loads reuse the existing fragment.
    if (frag_convo == null) {
      final FragmentConvo convo_f = FragmentConvo.newInstance(threadId);
      final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.convo, convo_f);
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      transaction.commit();
    } else {
      frag_convo.loadConvo(threadId);
    }
  }
  
  
  private void loadConvoFromSavedState() {
    final FragmentConvo frag_convo = (FragmentConvo) getSupportFragmentManager().findFragmentById(R.id.convo);
    if (frag_convo != null) frag_convo.loadState();
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();

    // Pending notifications are checked on every user interaction but act only while the window
    // has focus.
    checkPendingNotification();
  }
  
  @Override
  public void onUserLeaveHint() {
    super.onUserLeaveHint();
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    
    if (hasFocus) {
      sVisible = true;

      checkPendingNotification();
    } else {
      sVisible = false;
    }
  }
  
  private void checkPendingNotification() {
    if (hasWindowFocus()) {
      final FragmentConvo frag_convo = (FragmentConvo) getSupportFragmentManager().findFragmentById(R.id.convo);
      if (frag_convo != null) frag_convo.checkPendingNotification();
    }
  }

  /**
   * Handler for messages such as the MMS APN error
   */
  protected final Handler mHandler = new Handler() {
	@Override
    public void handleMessage(Message msg) {
	  switch (msg.what) {
	  // Explains the MMS setup problem. Help opens the Help screen with "mms" as its file extra,
	  // and both buttons then dismiss the dialog.
	  case ConHelper.MESSAGE_MMS_APN_ERROR:
	    new AlertDialog.Builder(ConvoActivity.this)
        .setMessage("On phones with Android 4.2, the MMS settings need to be manually entered in Tablet Talk. Click the help button for more info.")
        .setCancelable(true)
        .setTitle("Unable to send MMS")
        .setPositiveButton("Help", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(ConvoActivity.this, Help.class)
                            .putExtra("file", "mms");
                        startActivity(i);
                        dialog.cancel();
                    }
                })
        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
	    break;
	   // Other message types go to the default Handler.
	   default:
		  super.handleMessage(msg);
		  break;
	  }
	}
  };
}
