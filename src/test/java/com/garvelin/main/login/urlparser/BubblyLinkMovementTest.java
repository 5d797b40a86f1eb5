/*
 * Drives BubblyLinkMovement directly with a down and up touch pair on a laid-out TextView and
 * checks where each tap lands. tap turns a character offset into an x coordinate, and tapAt aims
 * at the vertical middle of the first line. clicked collects the names of the custom spans
 * reached, and the activity's shadow records any intent the URL span starts.
 */
package com.garvelin.main.login.urlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Which link a tap in post text reaches: the #hashtag or @user span under the finger, a web link
 * (opened outside the app unless it is one of the app's deep links), or nothing for plain text.
 * Native graphics, so the text is measured as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubblyLinkMovementTest {

    /**
     * One line holding three kinds of link between plain words; mark and every tap offset find
     * their parts with indexOf in this same string, so each part is located by its first
     * occurrence and the text must stay on one line.
     */
    private static final String TEXT = "see #tag and @bob at http://news.example/page";

    /**
     * Filled by Tag.onClick in the order the spans fire, so the test checks both which spans ran
     * and in what order.
     */
    private final List<String> clicked = new ArrayList<String>();

    /**
     * Inner, not static, so onClick can append to the test's clicked list.
     */
    private class Tag extends ClickableSpan {
        private final String name;

        Tag(String name) {
            this.name = name;
        }

        @Override
        public void onClick(View widget) {
            clicked.add(name);
        }
    }

    @Test
    public void tapReachesTheSpanUnderTheFingerOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpannableString text = new SpannableString(TEXT);
        mark(text, "#tag", new Tag("#tag"));
        mark(text, "@bob", new Tag("@bob"));
        mark(text, "http://news.example/page", new URLSpan("http://news.example/page"));

        TextView view = new TextView(activity);
        view.setText(text, TextView.BufferType.SPANNABLE);
        view.setMovementMethod(BubblyLinkMovement.getInstance());
        view.setLayoutParams(new ViewGroup.LayoutParams(4000, 400));
        view.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 4000, 400);

        // '#' is at offset 4, so 4 + 2 = 6 is the 'a' of the tag, inside the span rather than on
        // its edge.
        assertTrue(tap(view, TEXT.indexOf("#tag") + 2));
        assertTrue(tap(view, TEXT.indexOf("@bob") + 1));
        assertEquals("[#tag, @bob]", clicked.toString());

        // A URLSpan is not a Tag, so clicked stays the same; its click shows up instead as a
        // started VIEW intent.
        assertTrue(tap(view, TEXT.indexOf("news") + 3));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://news.example/page", browser.getDataString());

        // Plain words, and the empty end of the line after the link, are left to the view's own
        // listeners.
        assertFalse(tap(view, TEXT.indexOf("and") + 1));
        // x = 3900 lies past the last glyph of the line, so the finger touches no character of any
        // span.
        assertFalse(tapAt(view, 3900));
        assertEquals(2, clicked.size());
        // The browser intent was already taken off the queue above, so null here shows the plain
        // taps started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void mark(SpannableString text, String part, Object span) {
        // Searching TEXT instead of the spannable works because both hold the same characters.
        int start = TEXT.indexOf(part);
        text.setSpan(span, start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Taps the middle of the character at offset. */
    private static boolean tap(TextView view, int offset) {
        Layout layout = view.getLayout();
        // The midpoint of the character's left and right edges: for offset 6, halfway between the
        // horizontals of offsets 6 and 7; the total left padding turns layout coordinates into
        // view coordinates.
        float x = (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
        return tapAt(view, x + view.getTotalPaddingLeft());
    }

    private static boolean tapAt(TextView view, float x) {
        Layout layout = view.getLayout();
        float y = view.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        Spannable buffer = (Spannable) view.getText();
        // The down at time 0 and the up at time 10 share coordinates, making one short tap.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0);
        boolean downHandled = BubblyLinkMovement.getInstance().onTouchEvent(view, buffer, down);
        boolean upHandled = BubblyLinkMovement.getInstance().onTouchEvent(view, buffer, up);
        // Both calls run before the && is evaluated, so the up event is always delivered even when
        // the down is refused.
        return downHandled && upHandled;
    }
}
