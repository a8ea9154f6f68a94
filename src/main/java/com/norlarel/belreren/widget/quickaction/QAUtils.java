/*
 * Builds a smiley picker popup for a text field: each default smiley icon becomes an action item
 * whose action id is its index. Picking an item appends the smiley text at that index and focuses
 * the field. Clicking the action button shows the popup anchored to the button.
 */
package com.norlarel.belreren.widget.quickaction;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.norlarel.belreren.util.SmileyParser;
import com.belreren.dynavox.phone.R;

public class QAUtils {
	public static QuickAction getQuickAction(final Activity activity,View actionButton,final TextView textField){
		final QuickAction quickAction = new QuickAction(activity, 0);
		// Must hold at least as many entries as the default smiley icon ids, since item ids index
		// this array.
		final String[] smileyTexts = activity.getResources().getStringArray(R.array.default_smiley_texts);
		initActionItem(activity,quickAction);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// the action id of each item is the index of its smiley text
				textField.append(smileyTexts[quickAction.getActionItem(pos).getActionId()]);
				textField.requestFocus();
			}
		});    

	
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked view, the action button, is the anchor.
				quickAction.show (v);
			}
		});
		return quickAction;
	}
	
	private static void initActionItem(Activity activity,QuickAction quickAction){
		for (int i = 0; i < SmileyParser.DEFAULT_SMILEY_RES_IDS.length; i++) {
			// The id is the loop index, so the third icon gets id 2 and later appends
			// smileyTexts[2]. The title is null, so only the icon is supplied.
			final ActionItem smile = new ActionItem(i,null,activity.getResources().getDrawable(SmileyParser.DEFAULT_SMILEY_RES_IDS[i]));
			quickAction.addActionItem(smile);
		}
	}
}
