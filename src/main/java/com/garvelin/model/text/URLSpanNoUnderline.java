/*
 * Character style that draws spanned text in the stored color with underlining turned off, each
 * time the paint state is updated.
 */
package com.garvelin.model.text;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * This class removes underline for a color span.
 * 
 */

public class URLSpanNoUnderline extends CharacterStyle {
	private int mColor;
	
	public URLSpanNoUnderline(int pColor) {
		mColor = pColor;
	}
	
	@Override public void updateDrawState(TextPaint p_DrawState) { 
		p_DrawState.setUnderlineText(false); 
		p_DrawState.setColor(mColor);
	}
	

}
