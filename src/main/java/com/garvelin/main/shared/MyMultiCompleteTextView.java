package com.garvelin.main.shared;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Text field that offers @user and #hashtag completions. Suggestions are looked up only while the
 * word at the cursor starts with '@' or '#'; plain words never open the list. The word is the one
 * the caller's tokenizer (SpaceTokenizer) finds.
 */
public class MyMultiCompleteTextView extends MultiAutoCompleteTextView {

	private Tokenizer mTokenizer;

	public MyMultiCompleteTextView(Context context) {
		super(context);
	}

	public MyMultiCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyMultiCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setTokenizer(Tokenizer t) {
		mTokenizer = t;
		super.setTokenizer(t);
	}

	/**
	 * Example: in "hi @bo" with the cursor at the end the token is "@bo", enough for threshold 1;
	 * in "hi bo" it is "bo", which never filters.
	 */
	@Override
	public boolean enoughToFilter() {
		Editable text = getText();
		int end = getSelectionEnd();
		if (mTokenizer == null || end < 0) {
			return false;
		}
		int start = mTokenizer.findTokenStart(text, end);
		if (start >= end) {
			return false;
		}
		char first = text.charAt(start);
		return (first == '@' || first == '#') && super.enoughToFilter();
	}
}
