/*
 * Drives a view's vertical translation between 0 (fully shown) and its height (fully pushed down),
 * from drags, flings, snapping on release, and enable/disable requests. moveTo follows the finger
 * and sets MOVING states; finishMovement snaps to a rest position using the last resting state;
 * slideIn and slideOut run the animations, set the sliding flag that blocks all input until a
 * completion listener clears it, and start a 500 ms fling lockout. Only state,
 * previousStableState, translateY and height are serialized. After construction or deserialization
 * the view reference is null, so setAnimated must run before any other call that reads it.
 */
package com.garvelin.components.animators;

import android.view.View;
import android.view.ViewGroup;

import com.garvelin.utils.Logger;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * This is essentially a utility class that manages the behavior and collision detection of the main slide UI.
 * Whenever the slide UI is moved or required to slide in/out, this is used to calculate it.
 */
public class BottomSliderAnimator implements Serializable
{
    /**
     * ON_SCREEN and OFF_SCREEN are rests reached through slideIn and slideOut, MOVING_UP and
     * MOVING_DOWN are set only by moveTo during a drag, and DISABLED only by setEnabled(false).
     */
    private enum SlideState //The state of the slider UI at this point in time
    {
        ON_SCREEN, MOVING_DOWN, MOVING_UP, OFF_SCREEN, DISABLED;
    }

    /**
     * Weak, so the animator does not keep the view alive; later code checks get() for null before
     * touching the view.
     */
    private transient WeakReference<View> animatedReference;
    private transient AnimatorListenerAdapter slideInCompletion; //Anonymous inner class for sliding in
    private transient AnimatorListenerAdapter slideOutCompletion; //Anonymous inner class for sliding out

    private SlideState state = SlideState.ON_SCREEN;
    /**
     * Updated only by slideIn and slideOut; finishMovement uses it to pick the snap threshold, and
     * moveToFront and setEnabled(true) consult it.
     */
    private SlideState previousStableState = state; //The last resting state before the current movement/animation
    /**
     * moveTo keeps this within 0..height; a request beyond either end becomes a full slide
     * instead.
     */
    private float translateY = 0f; //Current Y axis translation
    /**
     * Starts at 0 and is filled lazily by getHeight; because it is serialized, a restored instance
     * keeps the earlier measured height.
     */
    private float height; //Height of the container (or initial height, eventually)
    private transient boolean sliding = false; //Flag for when the user is not in control of the UI

    /**
     * Set to now + 500 ms by slideIn and slideOut; for example a slide started at t=1000 makes
     * flings before t=1500 be ignored.
     */
    private transient long silentFlingPeriod = 0l; //Time when we can process flings again

    public BottomSliderAnimator()
    {
        this.state = SlideState.ON_SCREEN;
        this.previousStableState = this.state;
        this.translateY = 0f;
    }

    /**
     * Reapplies the serialized translation, and disables the root view when resting off-screen or
     * disabled. A DISABLED slider is also hidden.
     */
    public void setAnimated(View animated)
    {
        if (Logger.DETAILED_FRAMEWORK)
        {
            Logger.i(this, "Restoring configuration on: " + animated);
        }

        //Set the container
        if (animated != null)
        {
            this.animatedReference = new WeakReference<View>(
                    animated);
        } else
        {
            throw new NullPointerException("The view was null");
        }

        //Restore old position
        ViewHelper.setTranslationY(animated, this.translateY);

        //If disabled or off screen, disable controls
        if (this.state == SlideState.DISABLED
                || this.state == SlideState.OFF_SCREEN)
        {
            animated.setEnabled(false);
        }

        //If disabled, move to back
        if (this.state == SlideState.DISABLED)
        {
            this.moveToBack();
        }

        if (Logger.DETAILED_FRAMEWORK)
        {
            Logger.i(this, "Restoring configuration complete");
        }
    }

    /**
     * Any value under 0.01 counts as unknown, so while the view has not been laid out (height 0)
     * every call measures again; the first positive height is cached.
     */
    private float getHeight()
    {
        View animated = this.animatedReference.get();
        if (this.height < 0.01f && animated != null)
        {
            this.height = animated.getHeight();
        }
        return this.height;
    }

    public void setEnabled(boolean enabled)
    {
        if (enabled)
        {
            this.moveToFront();
            if (this.state != SlideState.DISABLED)
            {
                return;
            }
        } else
        {
            if (this.state == SlideState.DISABLED)
            {
                // Already disabled: hide it again and skip the slide-out.
                this.moveToBack();
                return;
            }
        }

        if (Logger.DETAILED_FRAMEWORK)
        {
            Logger.d(this, "Enabling? " + enabled);
        }

        if (enabled)
        {
            if (this.previousStableState == SlideState.ON_SCREEN)
            {
                // State is moved off DISABLED first because slideIn does nothing while DISABLED.
                this.state = SlideState.OFF_SCREEN;
                this.slideIn();
            } else
            {
                this.state = SlideState.OFF_SCREEN;
            }
        } else
        {
            // slideOut must run before the state becomes DISABLED, since it refuses to run from
            // DISABLED; its completion listener then sees DISABLED and hides the view.
            this.slideOut();
            this.state = SlideState.DISABLED;
        }

    }

    public void flingUp()
    {
        // Ignored while an animation runs or within the lockout after the last slide. A fling up
        // slides out, toward translation = height.
        if(!this.sliding && System.currentTimeMillis() >= this.silentFlingPeriod)
        {
            if (Logger.DETAILED_FRAMEWORK)
            {
                Logger.d(this, "Fling up");
            }
            this.slideOut();
        }
        else
        {
            if (Logger.DETAILED_FRAMEWORK)
            {
                Logger.d(this, "Ignoring fling up");
            }
        }
    }

    public void flingDown()
    {
        if(!this.sliding && System.currentTimeMillis() >= this.silentFlingPeriod)
        {
            if (Logger.DETAILED_FRAMEWORK)
            {
                Logger.d(this, "Fling down");
            }
            // A fling down slides in, toward translation 0.
            this.slideIn();
        }
        else
        {
            if (Logger.DETAILED_FRAMEWORK)
            {
                Logger.d(this, "Ignoring fling down");
            }
        }
    }

    public void slideIn()
    {
        if (!this.sliding && this.state != SlideState.DISABLED
                && this.state != SlideState.ON_SCREEN)
        {

            if (this.state == SlideState.OFF_SCREEN)
            {
                // Coming from a full rest off-screen, the view may be hidden or behind siblings,
                // so it is shown and raised before animating.
                this.moveToFront();
            }

            this.silentFlingPeriod = System.currentTimeMillis() + 500L;
            this.state = SlideState.ON_SCREEN;
            this.sliding = true;
            // Stored before the animation runs, so finishMovement and setEnabled already see the
            // new rest.
            this.previousStableState = this.state;
            if (Logger.DETAILED_FRAMEWORK)
            {
                Logger.d(this, "Slide in [Animate from " + this.translateY
                                + " to 0.0f, State=" + this.state + "]");
            }
            View animated = this.animatedReference.get();
            if (animated != null)
            {
                // Re-enables the whole subtree at the start of the slide-in.
                this.setEnabledRecursive(animated, true);
                ObjectAnimator anim = ObjectAnimator.ofFloat(animated,
                        "translationY", this.translateY, 0.0f);
                anim.addListener(this.getSlideInCompletion());
                anim.start();
            }
            // The field jumps to the end value at once; moveTo cannot read the intermediate value
            // because sliding blocks it until the animation ends.
            this.translateY = 0.0f;
        }
    }

    private AnimatorListenerAdapter getSlideInCompletion()
    {
        // Created once and reused for every slide-in; the inner code reads and writes the outer
        // fields directly.
        if (this.slideInCompletion == null)
        {
            this.slideInCompletion = new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    Logger.d(this, "Slide off completion");
                    sliding = false;
                    // setEnabled(false) during the slide-in could not slide out, so hide now.
                    if (state == SlideState.DISABLED)
                    {
                        moveToBack();
                    }
                }
            };
        }
        return this.slideInCompletion;
    }

    public void slideOut()
    {
        if (!this.sliding && this.state != SlideState.DISABLED
                && this.state != SlideState.OFF_SCREEN)
        {
            this.silentFlingPeriod = System.currentTimeMillis() + 500L;
            this.state = SlideState.OFF_SCREEN;
            this.sliding = true;
            this.previousStableState = this.state;
            // Height is read before animating, so the target is 0 if the view has not been
            // measured yet.
            float height = this.getHeight();
            if (Logger.DETAILED_FRAMEWORK)
            {
                Logger.d(this, "Slide out [Animate from " + this.translateY
                        + " to " + height + ", State=" + this.state + "]");
            }
            View animated = this.animatedReference.get();
            if (animated != null)
            {
                // Disables the subtree at the start of the slide, so it is inactive while leaving.
                this.setEnabledRecursive(animated, false);
                ObjectAnimator anim = ObjectAnimator.ofFloat(animated,
                        "translationY", this.translateY, height);
                anim.addListener(this.getSlideOutCompletion());
                anim.start();
            }
            // Like slideIn, the field holds the end value while the animation is still running.
            this.translateY = height;
        }
    }

    private AnimatorListenerAdapter getSlideOutCompletion()
    {
        if (this.slideOutCompletion == null)
        {
            this.slideOutCompletion = new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    sliding = false;
                    if (state == SlideState.DISABLED)
                    {
                        moveToBack();
                    }
                }
            };
        }
        return this.slideOutCompletion;
    }

    public void moveTo(float pDistanceY)
    {
        // Refuses drags that push a fully off-screen view further down (positive distance) or a
        // fully on-screen view further up (negative distance).
        if (!this.sliding
                && this.state != SlideState.DISABLED
                && (this.state != SlideState.OFF_SCREEN || !(pDistanceY > 0f))
                && (this.state != SlideState.ON_SCREEN || !(pDistanceY < 0f)))
        {
            // Example with height 200: at 150, +60 requests 210 and slides out; −30 requests 120,
            // which becomes MOVING_UP at 120.
            float translateYRequest = this.translateY + pDistanceY;
            if (translateYRequest < 0f)
            {
                if (Logger.DETAILED_FRAMEWORK)
                {
                    Logger.d(this, "Touch limit: Fully on");
                }
                this.slideIn();
            } else if (translateYRequest > this.getHeight())
            {
                if (Logger.DETAILED_FRAMEWORK)
                {
                    Logger.d(this, "Touch limit: fully off");
                }
                this.slideOut();
            } else
            {
                this.state = pDistanceY > 0f ? SlideState.MOVING_DOWN
                        : SlideState.MOVING_UP;
                this.translateY = translateYRequest;
                if (Logger.DETAILED_FRAMEWORK)
                {
                    Logger.d(this,"Touch movement of " + pDistanceY
                                    + " [Move to " + this.translateY
                                    + ", State=" + this.state + "]");
                }
                View animated = this.animatedReference.get();
                if (animated != null)
                {
                    ViewHelper.setTranslationY(animated, this.translateY);
                }
            }
        }
    }

    /**
     * Only acts after a drag; resting or animating states are left alone.
     */
    public void finishMovement()
    {
        if (this.state == SlideState.MOVING_DOWN
                || this.state == SlideState.MOVING_UP)
        {
            if (this.previousStableState == SlideState.ON_SCREEN)
            {
                // From on-screen the view must be dragged past three quarters of its height to go
                // off; with height 200, releasing at 160 slides out and at 140 slides back in.
                if (this.translateY > (0.75f * this.getHeight()))
                {
                    if (Logger.DETAILED_FRAMEWORK)
                    {
                        Logger.d(this, "Touch release: Snap off-screen");
                    }
                    this.slideOut();
                } else
                {
                    if (Logger.DETAILED_FRAMEWORK)
                    {
                        Logger.d(this, "Touch release: Revert to on-screen");
                    }
                    this.slideIn();
                }
            } else
            {
                // From off-screen it must come within a quarter of its height; with height 200,
                // releasing at 40 slides in and at 60 slides back out.
                if (this.translateY < (0.25f * this.getHeight()))
                {
                    if (Logger.DETAILED_FRAMEWORK)
                    {
                        Logger.d(this, "Touch release: Snap on-screen");
                    }
                    this.slideIn();
                } else
                {
                    if (Logger.DETAILED_FRAMEWORK)
                    {
                        Logger.d(this, "Touch release: Revert to off-screen");
                    }
                    this.slideOut();
                }
            }
        }
    }

    private void moveToBack()
    {
        if (Logger.DETAILED_FRAMEWORK)
        {
            Logger.d(this, "Moving to back");
        }
        View animated = this.animatedReference.get();
        if (animated != null)
        {
            // GONE is applied to every descendant as well, not only the root.
            setVisibilityRecursive(animated, View.GONE);
        }
    }

    private void moveToFront()
    {
        if (Logger.DETAILED_FRAMEWORK)
        {
            Logger.d(this, "Moving to front");
        }
        View animated = this.animatedReference.get();
        if (animated != null)
        {
            setVisibilityRecursive(animated, View.VISIBLE);
            // Raises the view above its siblings in the parent's drawing order.
            animated.getParent().bringChildToFront(animated);

            // When the last rest was off-screen but the view sits above 90% of its height (with
            // height 200, below a translation of 180), it is pushed fully off so it does not show
            // partly.
            if (this.previousStableState == SlideState.OFF_SCREEN
                    && ViewHelper.getTranslationY(animated) < (0.9f * this.getHeight()))
            {
                Logger.d(this, "Attempting to reset button's off-screen position");
                this.translateY = this.getHeight();
                ViewHelper.setTranslationY(animated, this.translateY);
            }
        }
    }

    private void setVisibilityRecursive(View v, int vis) {
        // Overwrites each descendant's own visibility, so after a VISIBLE pass every child is
        // visible regardless of what it was before.
        v.setVisibility(vis);
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            final int size = parent.getChildCount();
            for (int i = 0; i < size; i++) {
                setVisibilityRecursive(parent.getChildAt(i), vis);
            }
        }
    }

    private void setEnabledRecursive(final View v, final boolean enabled) {
        // Like setVisibilityRecursive, this overrides each descendant's own enabled flag with the
        // same value.
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            final int size = parent.getChildCount();
            for (int i = 0; i < size; i++) {
                setEnabledRecursive(parent.getChildAt(i), enabled);
            }
        }
    }
}
