/*
 * Clickable span drawn in a fixed color without underline that routes a tap by its trimmed text.
 * '#' puts the text into the hash intent and starts it, and '@' or '.@' opens a profile by the
 * name after the prefix. Otherwise, a "profile" target action opens userName's profile. The
 * target-action constructor also sets userName and leaves mHashIntent null.
 */
package com.garvelin.main.home;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.model.text.ClickPreventableTextView;
import com.garvelin.utils.Utils;

public class ClickableSpanText extends ClickableSpan {

	private String textString;
	private String userName;
	public Intent mHashIntent;
	private int mColor;
	private String targetAction;

	public ClickableSpanText(String pString, int pColor, Intent pHashIntent) {
		textString = pString;
		mColor = pColor;
		mHashIntent = pHashIntent;
	}
	
	public ClickableSpanText(String pString, int pColor, String pTargetAction) {
		textString = pString;
		mColor = pColor;
		userName = pString;
		targetAction = pTargetAction;
	}

	@Override
	public void onClick(View widget) {
		if (widget != null) {
			Context context = widget.getContext();
			if (context != null) {

				String tempStr = Utils.safetrim(textString);
				if (tempStr.startsWith("#")) {
					// The extra holds the untrimmed text, so " #fun" keeps its leading space.
					mHashIntent.putExtra("bubblyapp.search.text", textString);
					context.startActivity(mHashIntent);
				} else if (tempStr.startsWith("@")) {
					// Strips every leading '@', so "@@ann" becomes "ann".
					while (tempStr.startsWith("@")) {
						tempStr = tempStr.substring(1);
					}

					ProfileFragment.startByUserName((BubblyActivity) context, tempStr);
					widget.setOnClickListener(null);
				} else if (tempStr.startsWith(".@")) {
					// ".@ann" loses its first two characters, then any further leading '@'.
					tempStr = tempStr.substring(2);
					while (tempStr.startsWith("@")) {
						tempStr = tempStr.substring(1);
					}

					ProfileFragment.startByUserName((BubblyActivity) context, tempStr);
					widget.setOnClickListener(null);
				} else if (targetAction != null && targetAction.equalsIgnoreCase("profile")) {
					if (widget instanceof ClickPreventableTextView) {
						// If the view reports that span clicks are ignored, the tap is dropped;
						// otherwise preventNextClick is called before the profile opens.
						if (((ClickPreventableTextView) widget).ignoreSpannableClick()) {
							return;
						} else {
							((ClickPreventableTextView) widget).preventNextClick();
						}
					}

					BubblyActivity activity = (BubblyActivity) context;

					ProfileFragment.startByUserName(activity, userName);
				}

			}
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false); // set to false to remove underline
		// Set after super, this color replaces the link color the base span applies.
		ds.setColor(mColor);
	}

}
