/*
 * Turns a TextView into a badge that overlays another view. The constructor styles the text, hides
 * it and then wraps the target: the target's slot in its parent goes to a new FrameLayout, which
 * holds the target centred and the badge above it. The position and margin become the gravity and
 * margins of the badge's FrameLayout.LayoutParams, which applyPosition recomputes after either
 * setting changes. The colour rebuilds the background drawable.
 */
package com.garvelin.main.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count drawn over a corner of another view, such as the unread count on the
 * conversations tab. The target is moved into a FrameLayout that takes its place in its parent,
 * and the badge sits in the same frame. The badge starts hidden; setText then show() displays it.
 */
public class BadgeView extends TextView {

    /**
     * Values read by applyPosition; any other value falls through to the top-right case.
     */
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private int mBadgePosition = POSITION_TOP_RIGHT;
    /**
     * In pixels; the constructor sets a 5 dp default, while setBadgeMargin takes pixels as given.
     */
    private int mBadgeMargin;
    private int mBadgeColor = Color.RED;

    /**
     * The target must already sit in a parent view group, e.g. a tab's custom view after the tab
     * was added.
     */
    public BadgeView(Context context, View target) {
        super(context);

        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        // Horizontal padding only; the badge's height comes from the text and the minimum height
        // set in applyBackground.
        int padding = dipToPixels(5);
        setPadding(padding, 0, padding, 0);
        mBadgeMargin = dipToPixels(5);
        applyBackground();
        setVisibility(View.GONE);

        // Must run last: applyPosition only works once the badge has layout params, which it gets
        // when added to the container.
        wrapTarget(target);
    }

    private void wrapTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();

        FrameLayout container = new FrameLayout(getContext());
        // Once the target is removed, the container is inserted at the target's old index with the
        // target's layout params, so it takes over the exact slot and size.
        parent.removeView(target);
        parent.addView(container, index, targetParams);

        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added without gravity; applyPosition, called next, sets it from mBadgePosition.
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        applyPosition();
    }

    public void setBadgePosition(int position) {
        mBadgePosition = position;
        applyPosition();
    }

    public void setBadgeMargin(int margin) {
        mBadgeMargin = margin;
        applyPosition();
    }

    public void setBadgeBackgroundColor(int color) {
        mBadgeColor = color;
        applyBackground();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyPosition() {
        // Null until the badge is added to the container; returning early skips positioning until
        // then.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            return;
        }
        switch (mBadgePosition) {
            case POSITION_TOP_LEFT:
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.setMargins(mBadgeMargin, mBadgeMargin, 0, 0);
                break;
            case POSITION_BOTTOM_LEFT:
                params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                params.setMargins(mBadgeMargin, 0, 0, mBadgeMargin);
                break;
            case POSITION_BOTTOM_RIGHT:
                params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                params.setMargins(0, 0, mBadgeMargin, mBadgeMargin);
                break;
            case POSITION_CENTER:
                params.gravity = Gravity.CENTER;
                params.setMargins(0, 0, 0, 0);
                break;
            case POSITION_TOP_RIGHT:
            default:
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                // E.g. with a 10 px margin, the badge sits 10 px below the top edge and 10 px in
                // from the right edge.
                params.setMargins(0, mBadgeMargin, mBadgeMargin, 0);
                break;
        }
        // Setting the params again makes the new gravity and margins take effect in the next
        // layout.
        setLayoutParams(params);
    }

    /**
     * A pill in the badge colour, round at both ends.
     */
    private void applyBackground() {
        // Half the 16 dp minimum height, so at that height each end is a semicircle.
        float r = dipToPixels(8);
        // Eight values give the x and y radius of each of the four corners.
        float[] radii = { r, r, r, r, r, r, r, r };
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setColor(mBadgeColor);
        setBackgroundDrawable(drawable);
        setMinWidth(dipToPixels(16));
        setMinHeight(dipToPixels(16));
    }

    private int dipToPixels(int dip) {
        // E.g. at density 2.0, 5 dp becomes 10 px; the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }
}
