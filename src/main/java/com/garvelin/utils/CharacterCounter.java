/*
 * Listens to an EditText: after each edit it refreshes a "count/limit" label. While the user
 * types, it scans left through the word being edited so the callback can load @-mention
 * suggestions or a #-tag list.
 */
package com.garvelin.utils;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.garvelin.framework.R;

public class CharacterCounter implements TextWatcher {

    private TextView mCharacterCounter;
    /**
     * Start offset of the last edit that reached the mention scan; it is left unchanged when
     * onTextChanged returns early.
     */
    private int mTextPosition;
    private EditText mEditText;
    private TextChangeCallback mCallback;

    public int getTextPosition() {
        return mTextPosition;
    }

    public interface TextChangeCallback {
        public void onLoadAtMention(String atName);

        public void onLoadHashList();
    }

    public CharacterCounter(EditText aEditText, TextView aCharacterCounter, TextChangeCallback aCallback) {
        mEditText = aEditText;
        mCharacterCounter = aCharacterCounter;
        mCallback = aCallback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
        // Skips empty text, and skips insertions of two or more characters that grow the text and
        // end in a space, such as a completed word.
        if (cs.length() == 0 || (count > 1 && count > before && cs.charAt(start + count - 1) == ' ')) {
            return;
        }
        mTextPosition = start;
        int i = start;
        // Index to scan from: typing one character at 5 gives 5-0+1=6, decremented to 5, which is
        // the new character; deleting one at 5 gives 4, the character left of the gap.
        i = i - before + count;
        if (before <= count) {
            i--;
        }
        if (i < 0) {
            return;
        }
        // Whitespace stops the scan with i on it, '@' stops it with i one left of the '@', and any
        // '#' in the word reports a tag and ends.
        while (i >= 0) {
            char c = cs.charAt(i);
            if (c == ' ' || c == '\n')
                break;
            i--;
            if (c == '@')
                break;
            if (c == '#') {
                if (mCallback != null) {
                    mCallback.onLoadHashList();
                }
                return;
            }
        }
        i++;
        if (i < cs.length() && cs.charAt(i) == '@') {
            // An '@' directly after another character, as in "a@b", is not treated as a mention.
            if (i > 0 && cs.charAt(i - 1) != ' ' && cs.charAt(i - 1) != '\n') {
                return;
            }
            int j = i;
            while (j < cs.length() && cs.charAt(j) != ' ' && cs.charAt(j) != '\n') {
                j++;
            }
            // In "hi @bob" with the cursor on the last b this yields "bob"; a lone "@" yields an
            // empty name.
            String atStr = cs.subSequence(i + 1, j).toString();
            if (mCallback != null) {
                mCallback.onLoadAtMention(atStr);
            }
        }
    }

    public void afterTextChanged(Editable s) {
        if (mCharacterCounter != null) {
            int characterCount = mEditText.getText().length();
            // Red from 990 characters on, so 995 shows a red "995/1000".
            if (characterCount >= 990) {
                mCharacterCounter.setTextColor(Color.RED);
            } else {
                mCharacterCounter.setTextColor(mCharacterCounter.getResources().getColor(R.color.gray99));
            }
            mCharacterCounter.setText(String.valueOf(characterCount) + "/" + Constants.BLOG_POST_CHARACTER_COUNT);
        }
    }
}
