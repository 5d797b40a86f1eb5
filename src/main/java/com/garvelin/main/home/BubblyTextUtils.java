/*
 * Turns hashtags and @-mentions in a string into bold, colored, clickable spans on a TextView. It
 * then reconciles those spans with any URLSpans on the view's text after it is set.
 * getStyledString records each styled token's range, left to right, in a SpanPosition list. It
 * passes that list to stripUnderlines once setText has run, and sets the movement method last so
 * the spans receive taps.
 */
package com.garvelin.main.home;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.model.text.SpanPosition;
import com.garvelin.model.text.URLSpanNoUnderline;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BubblyTextUtils
{

	/**
	 * A match includes its leading whitespace unless it starts the text. Hashtags allow letters,
	 * digits, hyphen and underscore, and mentions also allow dots. For "hi #fun" the match is "
	 * #fun", indices 2 to 7.
	 */
	private static final String REGEX_HASHTAG_AT = "(?:^|\\s)((#[\\p{L}0-9-_]+)|@([\\p{L}0-9-_\\.]+))";

	public static void getStyledString(Context context, TextView pTextView, String pTextString, Intent hashIntent)
	{
		if (!Utils.isNullOrEmpty(pTextString)) {
			// Because the token characters never match whitespace, the appended space keeps any
			// token from ending at the last index of the text.
			SpannableString text = new SpannableString(pTextString + " ");

			Pattern pattern = Pattern.compile(REGEX_HASHTAG_AT);
			Matcher matcher = pattern.matcher(text);

			ArrayList<SpanPosition> spanPositions = new ArrayList<SpanPosition>();
			// Check all occurrences
			int color = context.getResources().getColor(R.color.at_mention_text_color);
			while (matcher.find()) {
				// group() is the whole match, so the span text can start with a space, which
				// ClickableSpanText trims before checking the prefix.
				ClickableSpanText clickableSpanText = new ClickableSpanText(matcher.group(), color, hashIntent);
				text.setSpan(clickableSpanText,
						matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
				text.setSpan(styleSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// find() moves left to right, so ranges are stored in ascending order, and the
				// early break in stripUnderlines depends on that.
				spanPositions.add(new SpanPosition(matcher.start(), matcher.end()));
			}

			pTextView.setText(text, TextView.BufferType.SPANNABLE);
			stripUnderlines(pTextView, spanPositions, color);

			pTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * For each URLSpan, scans token ranges in order until one decides its case: inside the token,
	 * ending before it, starting inside it and running past its end, or covering it. A URL lying
	 * wholly after a token matches none of these and moves on to the next token.
	 */
	private static void stripUnderlines(TextView pTextView, ArrayList<SpanPosition> pSpanPositions, int pColor)
	{
		Spannable s = (Spannable) pTextView.getText();
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);

			for (SpanPosition spanPosition : pSpanPositions) {
				int spanStart = spanPosition.mStart;
				int spanEnd = spanPosition.mEnd;

				if (Logger.DETAILED_FRAMEWORK) {
					Logger.d("BubblyTextUtils", "spans size " + start + ":" + end + ", " + spanStart + ":" + spanEnd);
				}

				// check if span inside of atSpan
				if (start >= spanStart && end <= spanEnd) {
					s.removeSpan(span);
					URLSpanNoUnderline uLSpanNoUnderline = new URLSpanNoUnderline(pColor);
					s.setSpan(uLSpanNoUnderline, start, end, 0);
					break;
				} else if (end <= spanStart) {
					// if no point continuing
					break;
				} else if (start > spanStart || end < spanEnd) {
					// see if URLSpan begins in atSpan
					if (start <= spanEnd && end >= spanEnd) {
						s.removeSpan(span);

						URLSpanNoUnderline uLSpanNoUnderline = new URLSpanNoUnderline(pColor);
						s.setSpan(uLSpanNoUnderline, start, end, 0);

						String spanURL = span.getURL();
						String atString = s.subSequence(start, spanEnd).toString();
						// The text from the URL start to the token end is cut out of the URL
						// string, and the reduced link is attached from one character past the
						// token end.
						String newSpanURL = spanURL.replace(atString, "");

						if (Logger.DETAILED_FRAMEWORK) {
							Logger.d("BubblyTextUtils", "spans size replace " + s.subSequence(start, spanEnd) + ":" + newSpanURL);
						}

						URLSpan newSpan = new URLSpan(newSpanURL);

						if (Logger.DETAILED_FRAMEWORK) {
							Logger.d("BubblyTextUtils", "spans size new url " + newSpan.getURL() + ":" + newSpan.toString());
						}

						s.setSpan(newSpan, spanEnd+1, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				} else {
					s.removeSpan(span);
					
					// Every ClickableSpanText overlapping the token is removed, and the first one
					// supplies the intent for the rebuilt span.
					ClickableSpanText[] hashSpans = s.getSpans(spanStart, spanEnd, ClickableSpanText.class);
					ClickableSpanText spanToUpdate = hashSpans[0];
					for (ClickableSpanText cSpan : hashSpans) {
						s.removeSpan(cSpan);
					}
					
					String atStr = s.subSequence(spanStart, spanEnd).toString();
					int pos = -1;
					if (atStr.contains("@")) {
						pos = atStr.indexOf("@");
					} else {
						pos = atStr.indexOf("#");
					}

					if (pos != -1) {
						atStr = atStr.substring(pos);
						if (Logger.DETAILED_FRAMEWORK) {
							Logger.d("BubblyTextUtils", "Span: >" + atStr + "<");
						}
						
						ClickableSpanText uLSpanNoUnderline = new ClickableSpanText(atStr, pColor, spanToUpdate.mHashIntent);
						// Starting at spanStart + pos drops the leading whitespace. For " @ann" at
						// 2..7, pos is 1, so the clickable span covers 3..7 while bold still
						// covers 2..7.
						s.setSpan(uLSpanNoUnderline, spanStart + pos, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);
						s.setSpan(styleSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					break;
				}
			}

		}

	}
}
