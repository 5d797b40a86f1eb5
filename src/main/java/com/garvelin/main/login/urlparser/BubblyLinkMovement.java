package com.garvelin.main.login.urlparser;

import android.content.Context;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.garvelin.framework.BubblyActivity;

/**
 * Movement method for post, comment, profile and message text. A tap on a #hashtag or @user span
 * (ClickableSpanText) runs that span. A tap on a web link into the app's own deep links
 * (host and path starting with {@link DeepLinks#BASE}) opens the page inside the app; any other
 * link goes to the browser. A touch that hits no link is not consumed, so the view's own click and
 * long-click listeners still get it.
 */
public class BubblyLinkMovement extends LinkMovementMethod {

    private static BubblyLinkMovement sInstance;

    public static BubblyLinkMovement getInstance() {
        if (sInstance == null) {
            sInstance = new BubblyLinkMovement();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            ClickableSpan span = findLinkAt(widget, buffer, event.getX(), event.getY());
            if (span == null) {
                Selection.removeSelection(buffer);
                return false;
            }
            if (action == MotionEvent.ACTION_UP) {
                Selection.removeSelection(buffer);
                openLink(widget, span);
            } else {
                // Highlights the link while the finger is down, as the platform method does.
                Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
            }
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * The link under the point, in view coordinates, or null. A point left or right of its line's
     * text hits nothing, so a tap in the empty end of a line does not reach the line's last link.
     */
    private ClickableSpan findLinkAt(TextView widget, Spannable buffer, float x, float y) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int px = (int) x - widget.getTotalPaddingLeft() + widget.getScrollX();
        int py = (int) y - widget.getTotalPaddingTop() + widget.getScrollY();

        int line = layout.getLineForVertical(py);
        if (px < layout.getLineLeft(line) || px > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, px);

        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        for (ClickableSpan span : spans) {
            // getSpans also returns a span that merely ends at the offset; only one that covers
            // the character under the finger counts.
            if (buffer.getSpanStart(span) <= offset && offset < buffer.getSpanEnd(span)) {
                return span;
            }
        }
        return null;
    }

    private void openLink(TextView widget, ClickableSpan span) {
        Context context = widget.getContext();
        if (span instanceof URLSpan && context instanceof BubblyActivity) {
            Uri uri = Uri.parse(((URLSpan) span).getURL());
            if (isDeepLink(uri)) {
                DeepLinks.storeUri(uri);
                DeepLinks.moveDeeper((BubblyActivity) context);
                return;
            }
        }
        span.onClick(widget);
    }

    /**
     * Example: "http://deeplinks.example/bubbly-link/posts/abc" is one, whose path segments
     * [bubbly-link, posts, abc] DeepLinks then walks.
     */
    private static boolean isDeepLink(Uri uri) {
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || path == null) {
            return false;
        }
        return (host + path + "/").startsWith(DeepLinks.BASE);
    }
}
