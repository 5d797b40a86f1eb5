package com.garvelin.utils.bubblebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CompoundButton;

import com.garvelin.framework.R;

/**
 * Slide switch: a thumb drawable on a track drawable. Checked puts the thumb at the right end,
 * unchecked at the left; dragging the thumb past the middle and letting go changes the state.
 * A fixated switch keeps its state: such a drag is reported to the OnChangeAttemptListener
 * instead, and the thumb goes back to its end. A tap is a plain click, while clicks are enabled.
 * The thumb and track come from the slideThumb and slideTrack attributes, else the record button
 * on its orange glow.
 */
public class MySwitch extends CompoundButton {

    public interface OnChangeAttemptListener {
        /**
         * A fixated switch was dragged across; isChecked is its unchanged state.
         */
        void onChangeAttempted(boolean isChecked);
    }

    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;

    protected Drawable mThumbDrawable;
    protected Drawable mTrackDrawable;
    /** The track's own padding; the thumb moves inside it. */
    protected Rect mTrackPaddingRect = new Rect();

    private OnChangeAttemptListener mOnChangeAttemptListener;
    private boolean mFixed = false;
    private boolean mClickDisabled = false;
    private boolean mDragDisabled = false;

    private int mTouchMode = TOUCH_MODE_IDLE;
    private final int mTouchSlop;
    private float mTouchX;
    /** Thumb offset from the left end during a drag, 0 to getThumbScrollRange(). */
    private float mThumbPosition;

    public MySwitch(Context context) {
        this(context, null);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MySwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MySwitch, defStyle, 0);
        mThumbDrawable = array.getDrawable(R.styleable.MySwitch_slideThumb);
        mTrackDrawable = array.getDrawable(R.styleable.MySwitch_slideTrack);
        array.recycle();

        if (mThumbDrawable == null) {
            mThumbDrawable = context.getResources().getDrawable(R.drawable.btn_rec);
        }
        if (mTrackDrawable == null) {
            mTrackDrawable = context.getResources().getDrawable(R.drawable.glow_circle_orange);
        }
        mTrackDrawable.getPadding(mTrackPaddingRect);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public void setOnChangeAttemptListener(OnChangeAttemptListener listener) {
        mOnChangeAttemptListener = listener;
    }

    /**
     * While fixated, neither a drag nor toggle() changes the checked state.
     */
    public void fixate(boolean fixed) {
        mFixed = fixed;
    }

    public void disableClick() {
        mClickDisabled = true;
    }

    public void enableClick() {
        mClickDisabled = false;
    }

    public void setDisableDrag(boolean disable) {
        mDragDisabled = disable;
        if (disable && mTouchMode == TOUCH_MODE_DRAGGING) {
            mTouchMode = TOUCH_MODE_IDLE;
            invalidate();
        }
    }

    @Override
    public void toggle() {
        if (!mFixed) {
            super.toggle();
        }
    }

    @Override
    public boolean performClick() {
        if (mClickDisabled) {
            return false;
        }
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (isEnabled() && !mDragDisabled && hitThumb(ev.getX(), ev.getY())) {
                    mTouchMode = TOUCH_MODE_DOWN;
                    mTouchX = ev.getX();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mTouchMode == TOUCH_MODE_DOWN) {
                    if (Math.abs(ev.getX() - mTouchX) > mTouchSlop) {
                        mThumbPosition = getThumbPosition();
                        mTouchMode = TOUCH_MODE_DRAGGING;
                        ViewParent parent = getParent();
                        if (parent != null) {
                            // Keeps a scrolling parent from taking the gesture over.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        mTouchX = ev.getX();
                        return true;
                    }
                } else if (mTouchMode == TOUCH_MODE_DRAGGING) {
                    float x = ev.getX();
                    float newPosition = Math.max(0, Math.min(mThumbPosition + x - mTouchX, getThumbScrollRange()));
                    if (newPosition != mThumbPosition) {
                        mThumbPosition = newPosition;
                        invalidate();
                    }
                    mTouchX = x;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mTouchMode == TOUCH_MODE_DRAGGING) {
                    stopDrag(ev);
                    return true;
                }
                mTouchMode = TOUCH_MODE_IDLE;
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * A release on the other half from the current state is a change: made when free, reported
     * when fixated. A cancelled gesture changes nothing.
     */
    private void stopDrag(MotionEvent ev) {
        // Read while still dragging; getThumbPosition gives the resting end once idle.
        float releasePosition = mThumbPosition;
        mTouchMode = TOUCH_MODE_IDLE;

        // The inherited press tracking gets a cancel, so no click follows the drag.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();

        boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
        boolean newState = releasePosition > getThumbScrollRange() / 2f;
        if (released && newState != isChecked()) {
            if (mFixed) {
                if (mOnChangeAttemptListener != null) {
                    mOnChangeAttemptListener.onChangeAttempted(isChecked());
                }
            } else {
                setChecked(newState);
            }
        }
        // The thumb is drawn at its resting end again.
        invalidate();
    }

    /** Where the thumb is drawn: its drag position, else the end of the current state. */
    private float getThumbPosition() {
        if (mTouchMode == TOUCH_MODE_DRAGGING) {
            return mThumbPosition;
        }
        return isChecked() ? getThumbScrollRange() : 0;
    }

    private boolean hitThumb(float x, float y) {
        Rect thumb = getThumbBounds();
        return thumb.contains((int) x, (int) y);
    }

    /** The thumb is as wide as it is high, limited to the width inside the track. */
    private int getThumbWidth() {
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight() - mTrackPaddingRect.left - mTrackPaddingRect.right;
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom() - mTrackPaddingRect.top - mTrackPaddingRect.bottom;
        return Math.max(0, Math.min(innerWidth, innerHeight));
    }

    /** Example: 200 px inside the track with a 60 px thumb gives 140. */
    private int getThumbScrollRange() {
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight() - mTrackPaddingRect.left - mTrackPaddingRect.right;
        return Math.max(0, innerWidth - getThumbWidth());
    }

    private Rect getThumbBounds() {
        int left = getPaddingLeft() + mTrackPaddingRect.left + (int) (getThumbPosition() + 0.5f);
        int top = getPaddingTop() + mTrackPaddingRect.top;
        int width = getThumbWidth();
        return new Rect(left, top, left + width, top + width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrapped content takes the track's own size, or the thumb's when the track has none.
        int width = Math.max(mTrackDrawable.getIntrinsicWidth(), mThumbDrawable.getIntrinsicWidth());
        int height = Math.max(mTrackDrawable.getIntrinsicHeight(), mThumbDrawable.getIntrinsicHeight());
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mTrackDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        mTrackDrawable.draw(canvas);

        mThumbDrawable.setBounds(getThumbBounds());
        mThumbDrawable.draw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed and checked looks of state-list drawables follow the view.
        int[] state = getDrawableState();
        if (mThumbDrawable != null) {
            mThumbDrawable.setState(state);
        }
        if (mTrackDrawable != null) {
            mTrackDrawable.setState(state);
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == mThumbDrawable || who == mTrackDrawable;
    }
}
