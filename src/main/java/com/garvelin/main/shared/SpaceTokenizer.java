/*
 * Tokenizer for MultiAutoCompleteTextView that treats each run of non-whitespace as one token and
 * ends a completed token with a single space.
 */
package com.garvelin.main.shared;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;

		// Walks left from the cursor to the first character after whitespace. For "ab cd" with the
		// cursor at 5, this returns 3.
		while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) {
			i--;
		}
		while (i < cursor && Character.isWhitespace(text.charAt(i))) {
			i++;
		}

		return i;
	}

	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		int len = text.length();

		// The token ends at the first whitespace at or after the cursor, or at the text length.
		// For "ab cd" with the cursor at 1, this returns 2.
		while (i < len) {
			if (Character.isWhitespace(text.charAt(i))) {
				return i;
			} else {
				i++;
			}
		}

		return len;
	}

	public CharSequence terminateToken(CharSequence text) {
		int i = text.length();

		while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
			i--;
		}

		// Text already ending in whitespace is returned unchanged. Otherwise one space is
		// appended, and for Spanned text the spans are copied so styling survives.
		if (i < text.length()) {
			return text;
		} else {
			if (text instanceof Spanned) {
				SpannableString sp = new SpannableString(text + " ");
				TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
				return sp;
			} else {
				return text + " ";
			}
		}
	}
}
