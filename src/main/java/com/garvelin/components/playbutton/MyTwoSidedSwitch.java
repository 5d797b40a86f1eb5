/*
 * Draws a square play-button thumb between two optional side icons and turns touches into three
 * listener callbacks: play, left and right. onLayout works out the control rectangle, the thumb
 * size and its centred position, and the two side-button rectangles, and onTouchEvent,
 * performClick and onDraw all read these. A down on the thumb enters the pressed mode, and moving
 * past half the touch slop starts a drag that slides the thumb. On release, stopDrag springs the
 * thumb back to the middle and fires the left or right action from the total horizontal travel,
 * unless the vertical travel cancels it. A tap that starts and ends inside one area reaches
 * performClick, which fires that area's callback. The play mode and the progress calls drive a
 * glow pulse and a per-frame redraw; both stop on detach and are restored on attach.
 */
package com.garvelin.components.playbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;

import com.garvelin.framework.R;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.TimeAnimator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Play button View
 *
 */
public class MyTwoSidedSwitch extends CompoundButton {

    /** Button touch listener per function */
    public static interface SwitchActionListener {
        /**
         * Called from performClick when a tap both starts and ends on the thumb and the play mode
         * is not MUTED.
         */
        public void playButtonAction();

        /**
         * Called for a tap inside the enabled left button, or from stopDrag when a drag ends more
         * than 100 px left of where it started.
         */
        public void leftButtonAction();

        /**
         * Called for a tap inside the enabled right button, or from stopDrag when a drag ends more
         * than 100 px right of where it started.
         */
        public void rightButtonAction();
    }

    public static enum SWITCH_ACTION_EVENT {
        LEFT, RIGHT
    }

    /**
     * Side button state.
     */
    public static enum SideButtonState {
        /**
         * Only this state lets a side button react to taps, and for the right button it is also
         * the only state that allows the thumb to be dragged.
         */
        ENABLED,
        /**
         * Drawn with the muted or unselected drawable at full alpha, but it ignores taps.
         */
        DISABLED,
        /**
         * Keeps whichever drawable was last set and only fades it to alpha 50.
         */
        GRAYED,
        /**
         * onDraw skips the button entirely; setSimpleMode(true) sets this state on both sides.
         */
        HIDE;

    }

    
    /**
     * Drawn over the thumb bounds only while mGlowing is set; glowAnimationListener drives its
     * alpha.
     */
    private Drawable mGlow;
    private Drawable mLeftDrawable;
    /**
     * Alpha applied to the left drawable on every draw; it stays 0 until setLeftButtonState sets
     * it to 255 or 50.
     */
    private int mLeftDrawableAlpha;
    private Drawable mRightDrawable;
    
    /**
     * Alpha applied to the right drawable on every draw; it stays 0 until setRightButtonState sets
     * it to 255 or 50.
     */
    private int mRightDrawableAlpha;
    /**
     * Content of the thumb; it also holds the button mode and progress state that the public
     * setters forward to.
     */
    private PlayButtonDrawable mPlayButton;


    /**
     * Set in onLayout to the control's height, which makes the thumb square.
     */
    private int mThumbWidth; // Width of the thumb

    /**
     * Non-null only while glowing; setGlow creates it on start and drops it on stop.
     */
    private ValueAnimator mGlowAnimator;
    private boolean mGlowing = false;
    /**
     * Records whether glow was on at detach, so that onAttachedToWindow can restart it.
     */
    private boolean mGlowOnDetach = false;
    /**
     * The last springback started by stopDrag; it is cancelled when a new drag begins so it stops
     * writing mThumbPosition.
     */
    private ValueAnimator mSpringbackAnimator;

    /**
     * onMeasure uses these only for an UNSPECIFIED measure spec, and they are raw pixels.
     */
    private static final int DEFAULT_WIDTH = 272;
    private static final int DEFAULT_HEIGHT = 76;

    private SwitchActionListener mSwitchActionListener;

    // Current x position of the thumb
    private float mThumbPosition = 0;

    /**
     * Holds 0 for idle, 1 for pressed on the thumb and 2 for dragging, matching how onTouchEvent
     * reads it.
     */
    private SwitchTouchMode mTouchMode;
    
    /** Current x location of the touch */
    private float mTouchX;
    /** Current y location of the touch */
    private float mTouchY;

    /**
     * Down position on the thumb; stopDrag measures the total drag from here, while mTouchX and
     * mTouchY follow each step.
     */
    private float mIniTouchX;
    private float mIniTouchY;

    /**
     * Horizontal travel in pixels that a finished drag must exceed to fire a side action.
     */
    private static final int M_SLIDE_THRESHOLD = 100;
    /**
     * Vertical travel in pixels above which a finished drag fires nothing.
     */
    private static final int M_CANCEL_THRESHOLD = 100;

    /**
     * Bounds of the whole control, set in onLayout and used for hit tests, clipping and the glow.
     */
    private Rect mSwitch = new Rect(0, 0, 0, 0);
    
    /**
     * Side-button size: 35 dp converted to pixels in the constructor.
     */
    private int dpDrawableSize;

    /**
     * Widens the left edge of the thumb hit area and the top and bottom; half of it is the move
     * distance that starts a drag.
     */
    private float mTouchSlop;
    
    /**
     * Last down and up positions, kept so performClick can check that a tap began and ended in the
     * same area.
     */
    private float mTouchDownX, mTouchDownY, mTouchUpX, mTouchUpY;

    private SideButtonState mLeftButtonState = SideButtonState.ENABLED;
    private SideButtonState mRightButtonState = SideButtonState.ENABLED;
    
    /**
     * Hit and draw rectangles of the side buttons, computed in onLayout.
     */
    private Rect leftBtn = new Rect(0, 0, 0, 0), rightBtn = new Rect(0, 0, 0, 0);

    /**
     * Applies the animated alpha to the glow drawable and redraws the view.
     */
    private ValueAnimator.AnimatorUpdateListener glowAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mGlow.setAlpha((Integer)animation.getAnimatedValue("alpha"));
            invalidate();
        }
    };
    
    /**
     * Copies the animated integer position into mThumbPosition and redraws, so the thumb slides.
     */
    private ValueAnimator.AnimatorUpdateListener springbackAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mThumbPosition = (Integer)animation.getAnimatedValue("position");
            invalidate();
        }
    };
    
    /**
     * Only invalidates on each frame, letting the play button redraw its indeterminate progress;
     * the progress methods and the attach and detach callbacks start and end it.
     */
    private TimeAnimator indeterminateAnimation = new TimeAnimator();
    
    public MyTwoSidedSwitch(Context context) {
        this(context, null);
    }

	public MyTwoSidedSwitch(Context context, AttributeSet attrs) {
        // Uses the theme attribute MySliderStyleAttr as the default style.
        this(context, attrs, R.attr.MySliderStyleAttr);
    }

    public MyTwoSidedSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        dpDrawableSize = ContextUtils.convertDpToPixel(context, 35) ;

        // The styled attributes give the first left and right drawables; the array is recycled
        // once they have been read.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MySlider, defStyle, 0);

        // Get playbutton
        mPlayButton = new PlayButtonDrawable(context);
        // Default play-button colours: the orange resource for up and white for down.
        mPlayButton.setButtonColor(context.getResources().getColor(R.color.orange), Color.WHITE);
        mGlow = context.getResources().getDrawable(R.drawable.glow_circle_orange);
        
        // These are replaced whenever a side button's state or pressed look changes.
        mLeftDrawable = array.getDrawable(R.styleable.MySlider_slideLeftDrawable);
        mRightDrawable = array.getDrawable(R.styleable.MySlider_slideRightDrawable);

        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        
        array.recycle();
        
        ViewConfiguration config = ViewConfiguration.get(context);
        // Scaled for screen density, so both the hit area and the drag start distance follow the
        // device.
        mTouchSlop = config.getScaledTouchSlop();

        refreshDrawableState();
        setChecked(isChecked());

        // Clickable lets the inherited touch handling turn a completed tap into a performClick
        // call.
        setClickable(true);

        mTouchMode = new SwitchTouchMode();
        
        // No state changes here; each frame only requests a redraw.
        indeterminateAnimation.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                invalidate();
            }
        });
    }
    
    /**
     * Set button colors.
     * @param colorUp Up state color
     * @param colorDown Down state color
     */
    public void setButtonColor(int colorUp, int colorDown) {
        mPlayButton.setButtonColor(colorUp, colorDown);
        invalidate();
    }
    
    /**
     * Set progress type and color
     */
    public void setProgressType(ProgressType progressType, int progressColor) {
        mPlayButton.setProgressType(progressType, progressColor);
        invalidate();
    }

    /**
     * Set whether button should glow
     * @param pShow Show / don't show glow
     */
    private void setGlow(boolean pShow) {
        // Acts only on a real change, so calling it again with the same value does nothing.
        if (mGlowing != pShow) {
            if (mGlowing) {
                if (Logger.DETAILED_FRAMEWORK) {
                    Logger.d(this, "Stop glow animation");
                }
                if (mGlowAnimator != null) {
                    // cancel and end stop the infinite pulse; listeners are removed and the
                    // reference dropped, so a later start builds a new animator.
                    mGlowAnimator.cancel();
                    mGlowAnimator.end();
                    mGlowAnimator.removeAllUpdateListeners();
                    mGlowAnimator = null;
                }
            } else {
                if (Logger.DETAILED_FRAMEWORK) {
                    Logger.d(this, "Start glow animation");
                }
                // Alpha runs 255 to 0 over 2 s, then back up because of REVERSE, and repeats
                // without end, giving a 4 s pulse until stopped.
                PropertyValuesHolder transparencyPropertyHolder = PropertyValuesHolder.ofInt("alpha", 255, 0);
                mGlowAnimator = ValueAnimator.ofPropertyValuesHolder(transparencyPropertyHolder);
                mGlowAnimator.addUpdateListener(glowAnimationListener);
                mGlowAnimator.setDuration(2000);
                mGlowAnimator.setRepeatCount(ValueAnimator.INFINITE);
                mGlowAnimator.setRepeatMode(ValueAnimator.REVERSE);
                mGlowAnimator.start();
            }
            mGlowing = pShow;
        }
    }

    /** Sets listener to change of the TouchMode. 
     *  @param pListener Listener
     */
     public void setOnTouchModeChangeListener(SwitchTouchMode.SwitchTouchModeChangeListener pListener) {
        if (mTouchMode != null) {
            mTouchMode.setSwitchTouchModeChangeListener(pListener);
        }
    }

     /** Return true if we have touched the thumb
      *  @param x Touch x coordinate
      *  @param y Touch y coordinate
      */
    private boolean hitThumb(float x, float y) {
        // The box is the thumb square at mSwitch.left + mThumbPosition, widened by slop on the
        // left, top and bottom. The slop taken off for the left edge is added back for the right,
        // so the right edge is the thumb's own edge. Example: left 0, position 98, slop 16 and
        // width 76 accept x from 82.5 to 174.5.
        final float thumbTop = mSwitch.top - mTouchSlop;
        final float thumbLeft = mSwitch.left + mThumbPosition + 0.5f - mTouchSlop;
        final float thumbRight = thumbLeft + mThumbWidth + mTouchSlop;
        final float thumbBottom = mSwitch.bottom + mTouchSlop;
        return x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
    }
    
    /** Return true if the thumb was both touched and released
     *  @param pDownX Touch X coordinate
     *  @param pDownY Touch Y coordinate
     * @param pUpX Release X coordinate
     * @param pUpY Release Y coordinate   
     */
    private boolean clickThumb(float pDownX, float pDownY, float pUpX, float pUpY) {
        // Both the down and the up must land in the thumb area; onTouchEvent records the
        // positions.
        return hitThumb(pDownX, pDownY) && hitThumb(pUpX, pUpY);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean handled = false;
        final Context ctx = getContext();

        // Masked, so pointer actions from a second finger fall to the default branch and go to
        // super.
        final int action = ev.getActionMasked();
        switch (action) {

        case MotionEvent.ACTION_DOWN: {

    		final float x = ev.getX();
            final float y = ev.getY();
            // Recorded for every down, not only thumb hits, so performClick can also test the side
            // buttons.
            mTouchDownX = x;
    		mTouchDownY = y;

    		// The thumb test comes first, so it wins wherever it overlaps a side button.
    		if (isEnabled() && hitThumb(x, y)) {
    		    // Enter pressed state
    		    mTouchMode.updateTouchMode(1);
                mTouchX = x;
                mTouchY = y;

                mIniTouchX = x;
                mIniTouchY = y;
                
                // Shows the play button's pressed look until up or cancel.
                mPlayButton.setUp(false);
           } else if (mLeftButtonState == SideButtonState.ENABLED && leftBtn.contains((int) x, (int) y)){
        	   // Pressed look for the left button; up or cancel restores the normal drawable.
        	   mLeftDrawable = ctx.getResources().getDrawable(R.drawable.btn_trash_selected);
        	   
           } else if (mRightButtonState == SideButtonState.ENABLED && rightBtn.contains((int) x, (int) y)){
        	   mRightDrawable = ctx.getResources().getDrawable(R.drawable.btn_rec_selected);
           }
           // Super always sees the down, so it can track a tap and later call performClick.
           handled = super.onTouchEvent(ev);
           break;
        }

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
    		mTouchUpX = ev.getX();
            mTouchUpY = ev.getY();
            
            // Restores the normal drawables only for enabled buttons, because those are the only
            // ones a down can have swapped.
            if (mLeftButtonState == SideButtonState.ENABLED){
        	   mLeftDrawable = ctx.getResources().getDrawable(R.drawable.btn_trash);
        	   
           } 
            if (mRightButtonState == SideButtonState.ENABLED){
        	   mRightDrawable = ctx.getResources().getDrawable(R.drawable.btn_rec);
           }
            
            mPlayButton.setUp(true);
            invalidate();

            // 2: dragging
            if (mTouchMode.getTouchMode() == 2) {
                stopDrag(ev);
                handled = true;
            } else {
                // Just track the state but pass the event to parent
                mTouchMode.updateTouchMode(0);
                handled = super.onTouchEvent(ev);
            }

            break;
        }
        case MotionEvent.ACTION_MOVE:

            switch (mTouchMode.getTouchMode()) {
            case 1: { // pressed
                final float x = ev.getX();
                final float y = ev.getY();

                // Check for drag. Drag is allowed only
                // when the right button is enabled
                if ((Math.abs(x - mTouchX) > mTouchSlop / 2 || Math.abs(y - mTouchY) > mTouchSlop / 2)
                        && mRightButtonState == SideButtonState.ENABLED) {
                    mTouchMode.updateTouchMode(2);
                    if (mSpringbackAnimator != null) {
                        // Stops any running springback so it cannot fight the new drag over
                        // mThumbPosition.
                        mSpringbackAnimator.cancel();
                    }

                    ViewParent parent = getParent();
                    if (parent != null) {
                        // Keeps a scrolling parent from taking the gesture once a drag has
                        // started.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }

                    // From here on the reference point moves with each step, so dx in the drag
                    // case is per step.
                    mTouchX = x;
                    mTouchY = y;
                    handled = true;
                } else {
                    // See if the event should be passed to super class
                    handled = super.onTouchEvent(ev);
                }

                break;
            }
            case 2: { // dragging
                final float x = ev.getX();
                final float dx = x - mTouchX;

                // Moves by the step since the last accepted position, clamped to 0 to
                // getThumbScrollRange(). mTouchX only advances when the position changes, so at a
                // clamped end the finger must come back past that point before the thumb moves
                // again. Example: with range 196, 190 plus a dx of 20 stops at 196.
                float newPos = Math.max(0, Math.min(mThumbPosition + dx, getThumbScrollRange()));
                if (newPos != mThumbPosition) {
                    mThumbPosition = newPos;
                    mTouchX = x;
                    invalidate();
                }
                handled = true;

                break;
            }
            default: {
                // See if the event should be passed to super class
                handled = super.onTouchEvent(ev);
            }
            }
            break;
        default:
            handled = super.onTouchEvent(ev);
            break;
        }
        
        return handled;
    }

    /** Set whether to show / hide the side buttons
     * @param pSimple True for hiding the side buttons
     */
    public void setSimpleMode(boolean pSimple){
    	// Changes only the state fields: no drawable or alpha is picked and no redraw is
    	// requested, unlike the per-side setters.
    	if (pSimple){
    		mRightButtonState = SideButtonState.HIDE;
    		mLeftButtonState = SideButtonState.HIDE;
    	} else {
    		mRightButtonState = SideButtonState.ENABLED;
    		mLeftButtonState = SideButtonState.ENABLED;
    	}
    }
    
    public void setSwitchActionListener(SwitchActionListener pListener){
    	mSwitchActionListener = pListener;
    }
    
    public SwitchActionListener getSwitchActionListener(){
    	return mSwitchActionListener;
    }
    
    /** Make a click action
     * 
     */
    @Override
    public boolean performClick() {
        
        // Areas are tested in the order thumb, left, right; each needs both the down and the up
        // inside it, and the thumb counts only when the play mode is not MUTED.
        if ((mPlayButton.getButtonMode() != ButtonMode.MUTED) && clickThumb(mTouchDownX, mTouchDownY, mTouchUpX, mTouchUpY)) {
        	if (mSwitchActionListener != null){
        		mSwitchActionListener.playButtonAction();
        	} 
        } else if (mLeftButtonState == SideButtonState.ENABLED && leftBtn.contains((int) mTouchDownX, (int) mTouchDownY) && leftBtn.contains((int) mTouchUpX, (int) mTouchUpY)) {
        	if (mSwitchActionListener != null){
        		mSwitchActionListener.leftButtonAction();
        	} 
        } else if (mRightButtonState == SideButtonState.ENABLED && rightBtn.contains((int) mTouchDownX, (int) mTouchDownY) && rightBtn.contains((int) mTouchUpX, (int) mTouchUpY)) {
        	if (mSwitchActionListener != null){
        		mSwitchActionListener.rightButtonAction();
        	} 
    	}
        
        // Returns false without calling super, so the inherited checked state is never toggled by
        // a tap.
        return false;
    }
    
    /** Set play button mode. 
     * @param pState ButtonMode.MUTED, ButtonMode.STOPPED, ButtonMode.PLAYING, ButtonMode.RETRY
     */
    public void setPlayButtonMode(ButtonMode pState){
    	ButtonMode current= mPlayButton.getButtonMode();
    	if (Logger.DETAILED_FRAMEWORK) {
    	    Logger.d(this, "ButtonMode " + current + "->" + pState);
    	}
    	if (current != pState){
    	    // The glow pulses only in STOPPED; any other mode stops it. Nothing at all runs when
    	    // the mode is unchanged.
    	    if (pState == ButtonMode.STOPPED){
    	        setGlow(true);
    	    } else {
    	        setGlow(false);
    	    }
    		mPlayButton.setButtonMode(pState);
    		invalidate();
    	}
    }
    
    public ButtonMode getPlayButtonMode(){
    	return mPlayButton.getButtonMode();
    }

    /** Set state of the left button
     * @param pState Button state.
     */
    public void setLeftButtonState(SideButtonState pState){
    	final Context ctx = getContext();
    	mLeftButtonState = pState;
    	
    	switch (pState) {
		case ENABLED:
	        mLeftDrawable = ctx.getResources().getDrawable(R.drawable.btn_trash);
		    mLeftDrawableAlpha = 255;
			break;
		case DISABLED:
	        mLeftDrawable = ctx.getResources().getDrawable(R.drawable.btn_trash_muted);
            mLeftDrawableAlpha = 255;
            break;
		// Only the alpha changes here, so the last drawable stays, faded.
		case GRAYED:
		    mLeftDrawableAlpha = 50;
			break;
		// HIDE sets no drawable; onDraw skips the button.
		default:
			break;
		}
    	
    	invalidate();
    }
    	
    public SideButtonState getLeftButtonState(){
    	return mLeftButtonState;
    }
    
    /** Set state of the right button
     * @param pState Button state.
     */
    public void setRightButtonState(SideButtonState pState){
    	final Context ctx = getContext();
    	mRightButtonState = pState;
    	
    	switch (pState) {
		case ENABLED:
	        mRightDrawable = ctx.getResources().getDrawable(R.drawable.btn_rec);
		    mRightDrawableAlpha = 255;
			break;
		case DISABLED:
            mRightDrawable = ctx.getResources().getDrawable(R.drawable.btn_rec_unselected);
            mRightDrawableAlpha = 255;
            break;
		// Only the alpha changes here, so the last drawable stays, faded.
		case GRAYED:
			mRightDrawableAlpha = 50;
			break;
		default:
			break;
		}
    	
    	invalidate();
    }
    
    public SideButtonState getRightButtonState(){
    	return mRightButtonState;
    }
    
    private void stopDrag(MotionEvent ev) {
        mTouchMode.updateTouchMode(0);
        
        // Accept the drop and springback to the middle
        PropertyValuesHolder values = PropertyValuesHolder.ofInt("position", (int)mThumbPosition, getThumbScrollRange() / 2);
        ValueAnimator springbackAnimator = ValueAnimator.ofPropertyValuesHolder(values);
        mSpringbackAnimator = springbackAnimator;
        springbackAnimator.addUpdateListener(springbackAnimationListener);
        springbackAnimator.setDuration(500);
        springbackAnimator.setInterpolator(new DecelerateInterpolator(5));
        if (Logger.DETAILED_FRAMEWORK) {
            Logger.d(this, "Start springback animation");
        }
        springbackAnimator.start();
        
        // Cancel the touch event on parent class
        final MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();

        // Fire action listener
        if (mSwitchActionListener != null) {
            // Totals are taken from the initial down. Example: dx +120 with dy 30 fires
            // rightButtonAction, dx -120 fires leftButtonAction, and dy 150 fires nothing whatever
            // dx is.
            final float deltaY = ev.getY() - mIniTouchY;
            final float deltaX = ev.getX() - mIniTouchX;

            
            if (Math.abs(deltaY) > M_CANCEL_THRESHOLD) {
            	// Cancel operation event
            } else if (Math.abs(deltaX) > M_SLIDE_THRESHOLD) {
                if (ev.getX() - mIniTouchX > 0 ) {
                    mSwitchActionListener.rightButtonAction();
                } else {
                	mSwitchActionListener.leftButtonAction();
                }


            }
        }
    }

    /**
     * Takes the spec size as it is for EXACTLY and AT_MOST, and uses the 272 x 76 defaults only
     * for UNSPECIFIED.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int pWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int pHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.UNSPECIFIED) {
            pWidth = DEFAULT_WIDTH;
        }

        if (heightMode == MeasureSpec.UNSPECIFIED) {
            pHeight = DEFAULT_HEIGHT;
        }

        setMeasuredDimension(pWidth, pHeight);
    }

    @Override
    protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
        super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);
        
    	final Context ctx = getContext();

        int width = pRight - pLeft;
        int height = pBottom - pTop;

        // The rectangle has the full view size and ends at the bottom-right padding edge, so
        // padding pushes its top and left negative; with height 76 and bottom padding 4, top is -4
        // and bottom 72.
        mSwitch.bottom = height - getPaddingBottom();
        mSwitch.top = mSwitch.bottom - height;

        mSwitch.right = width - getPaddingRight();
        mSwitch.left = mSwitch.right - width;

        // The thumb is as wide as the control is high and starts centred in the scroll range.
        mThumbWidth = mSwitch.height();
        mThumbPosition = getThumbScrollRange() / 2.f;

        mPlayButton.setSize(mThumbWidth, mThumbWidth);
        
        // The side buttons are dpDrawableSize squares centred vertically, inset 4.5 dp from the
        // left edge and 4 dp from the right edge.
        leftBtn.top = (mSwitch.height() - dpDrawableSize) / 2;
        leftBtn.left = mSwitch.left + (int) ContextUtils.convertDpToPixel(ctx, 4.5F);
        leftBtn.bottom = leftBtn.top + dpDrawableSize;
        leftBtn.right = leftBtn.left + dpDrawableSize;
        
        rightBtn.top = leftBtn.top;
        rightBtn.left = mSwitch.right - ContextUtils.convertDpToPixel(ctx, 4) - dpDrawableSize;
        rightBtn.bottom = leftBtn.bottom;
        rightBtn.right = rightBtn.left + dpDrawableSize;
    }
    
    /** Set the button to buffering state */
    public void prepareProgress(ProgressType pType) {
        // Glow is stopped while progress is shown.
        setGlow(false);
        mPlayButton.setProgressType(pType);
        // PLAYBACK and UPLOAD start with indeterminate progress and the frame animator; every
        // other type starts determinate at 5.
        if ((pType == ProgressType.PLAYBACK) || (pType == ProgressType.UPLOAD)) {
            mPlayButton.setProgressState(ProgressState.INDETERMINATE);
            if (Logger.DETAILED_FRAMEWORK) {
                Logger.d(this, "Start indeterminate animation");
            }
            indeterminateAnimation.start();
        } else {
            mPlayButton.setProgressState(ProgressState.DETERMINATE);
            mPlayButton.setProgress(5f);
        }
    }
    
    /** Set the progress state of the play button */
    public void setProgressState(ProgressState state) {
        // The frame animator is only needed while indeterminate, so it is ended when the state
        // leaves that value.
        if (state != ProgressState.INDETERMINATE && mPlayButton.getProgressState() == ProgressState.INDETERMINATE) {
            indeterminateAnimation.end();
        }
        mPlayButton.setProgressState(state);
    }
    
    /** Update determinate progress.
     *  \n
     *  Switches indeterminate progress to ProgressState.DETERMINATE */
    public void updateProgress(float progress) {
        ProgressState current = mPlayButton.getProgressState();
        // With no progress shown the value is ignored; an error is logged unless it is at least
        // 99.99.
        if (current == ProgressState.NO_PROGRESS_SHOWN) {
            if (progress < 99.99F) {
                Logger.e(this, "updateProgress called when state = NO_PROGRESS_SHOWN");
            }
        } else {
            // The first value received during indeterminate progress switches to determinate and
            // stops the frame animator.
            if (current == ProgressState.INDETERMINATE) {
                if (Logger.DETAILED_FRAMEWORK) {
                    Logger.d(this, "End indeterminate animation");
                }
                indeterminateAnimation.end();
                mPlayButton.setProgressState(ProgressState.DETERMINATE);
            }
            mPlayButton.setProgress(progress);
            invalidate();
        }
    }
    
    /** Turn off progress */
    public void turnOffProgress(){
        // Only the indeterminate state has a running frame animator to end.
        if (mPlayButton.getProgressState() == ProgressState.INDETERMINATE) {
            if (Logger.DETAILED_FRAMEWORK) {
                Logger.d(this, "End indeterminate animation");
            }
            indeterminateAnimation.end();
        }
        mPlayButton.setProgressState(ProgressState.NO_PROGRESS_SHOWN);
        invalidate();
    }
    
    /** Returns true if progress is on (determinate or indeterminate), false otherwise */
    public boolean ifProgressOn() {
        // Both DETERMINATE and INDETERMINATE count as on.
        if (mPlayButton.getProgressState() != ProgressState.NO_PROGRESS_SHOWN) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The thumb position is rounded to a whole pixel; boundL and boundR are its edges in view
        // coordinates, and the glow reuses them.
        int left = (int) (mThumbPosition + 0.5f);
        int boundL = mSwitch.left + left;
        int boundR = mSwitch.left + left + mThumbWidth;

        // Draws the switch.
        canvas.save();
        // Clipping to mSwitch keeps the side icons and the thumb inside the control rectangle.
        canvas.clipRect(mSwitch);

        if (mLeftButtonState != SideButtonState.HIDE){
            mLeftDrawable.setBounds(leftBtn);
            mLeftDrawable.setAlpha(mLeftDrawableAlpha);
            mLeftDrawable.draw(canvas);
        }
        
        if (mRightButtonState != SideButtonState.HIDE){
            mRightDrawable.setBounds(rightBtn);
            mRightDrawable.setAlpha(mRightDrawableAlpha);
            mRightDrawable.draw(canvas);
        }

        // Translates so the play button, sized to the thumb in onLayout, draws from its own origin
        // at the thumb's left edge.
        canvas.save();
        canvas.translate(boundL, 0);

        mPlayButton.draw(canvas);

        canvas.restore();
        
         // Drawn after the thumb and outside the translation, so the glow overlays it using
         // absolute bounds.
         if (mGlowing) {
            mGlow.setBounds(boundL, mSwitch.top, boundR, mSwitch.bottom);
            mGlow.draw(canvas);
        }
    }

    @Override
    public int getCompoundPaddingRight() {
        // Adds the full view width to the inherited right padding.
        int padding = super.getCompoundPaddingRight() + getWidth();
        return padding;
    }
    
    @Override
    public int getCompoundPaddingTop() {
        // Adds the full view height to the inherited top padding.
        int padding = super.getCompoundPaddingTop() + getHeight();
        return padding;
    }
    
    /** Return range holding thumb */
    private int getThumbScrollRange() {
        // Distance the thumb's left edge can travel: 272 - 76 = 196 at the default size.
        return getWidth() - mThumbWidth;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Recognising mPlayButton lets that drawable invalidate and schedule through this view.
        return super.verifyDrawable(who) || (who == mPlayButton);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mGlowOnDetach) {
            mGlowOnDetach = false;
            setGlow(true);
        }
        // onDetachedFromWindow ends the frame animator, so it is restarted here if indeterminate
        // progress is still the state.
        if (mPlayButton.getProgressState() == ProgressState.INDETERMINATE && !indeterminateAnimation.isStarted()) {
            indeterminateAnimation.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Saved before setGlow(false) clears mGlowing.
        mGlowOnDetach = mGlowing;
        setGlow(false);
        indeterminateAnimation.end();
        super.onDetachedFromWindow();
    }
 
}
