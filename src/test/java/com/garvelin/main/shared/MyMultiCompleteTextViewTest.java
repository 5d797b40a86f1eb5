/*
 * Checks, on a plain Robolectric activity, that enoughToFilter is true only when the
 * space-separated word ending at the cursor starts with '@' or '#'. The helper sets the text,
 * moves the cursor to the end, then asks.
 */
package com.garvelin.main.shared;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The comment and bio fields look suggestions up only for a word that starts with '@' or '#'.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMultiCompleteTextViewTest {

    @Test
    public void onlyMentionsAndHashtagsAskForSuggestions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyMultiCompleteTextView field = new MyMultiCompleteTextView(activity);
        // With a threshold of 1, a lone "@" is enough, as the "hi @" case shows.
        field.setThreshold(1);
        field.setTokenizer(new SpaceTokenizer());

        assertTrue(filters(field, "hi @bo"));
        assertTrue(filters(field, "great #ta"));
        assertTrue(filters(field, "hi @"));
        assertFalse(filters(field, "hi bo"));
        // An '@' inside a word, as in a mail address, does not count.
        assertFalse(filters(field, "mail me@x"));
        // The trailing space ends the mention, so no word is left to complete.
        assertFalse(filters(field, "hi @bob "));
    }

    private static boolean filters(MyMultiCompleteTextView field, String text) {
        field.setText(text);
        // The filter check reads the text before the cursor, so the cursor must sit at the end.
        field.setSelection(text.length());
        return field.enoughToFilter();
    }
}
