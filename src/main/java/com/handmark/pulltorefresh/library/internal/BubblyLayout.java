/*
 * Draws a pull-to-refresh indicator in which four small bubbles, one in each corner, travel along
 * curved paths to the center while growing, then travel back while shrinking. Pulling scrubs the
 * inward animation in proportion to the pull. Refreshing plays the inward animation on from that
 * point, and reset plays the outward animation from the matching point. The drawing view is
 * created on the first pull or reset, using the inner layout's size at that moment. When the first
 * ball's outward animator ends, the supplied callback is told.
 */
package com.handmark.pulltorefresh.library.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

/**
 * Loading view for the Pull-To-Refresh widget that animates four bubbles moving to and from the center.
 * 
 */
@SuppressLint("ViewConstructor")
public class BubblyLayout extends LoadingLayout implements Animator.AnimatorListener {

	/**
	 * Duration in milliseconds of each ball's trip; pull fractions are mapped onto it, so a pull
	 * scale of 0.5 seeks to 150 ms.
	 */
	static final int TRAVEL_ANIMATION_DURATION = 300;

	private Context mContext;

	/**
	 * Stays null until the first onPullImpl or beforeResetImpl call, so refreshingImpl does
	 * nothing before then.
	 */
	private MyAnimationView animView;

	/**
	 * Last pull fraction, capped at 1; beforeResetImpl uses it to choose where the outward
	 * animation starts.
	 */
	private float mScaleOfLayout;

	/**
	 * May be null; onAnimationEnd checks for that before calling it.
	 */
	private AnimationFinishCallback mAniFinishCallback;

	public BubblyLayout(Context context, final PullToRefreshBase.Mode mode,
			final PullToRefreshBase.Orientation scrollDirection,
			TypedArray attrs, AnimationFinishCallback pCallback) {
		super(context, mode, scrollDirection, attrs);
		mContext = context;
		mAniFinishCallback = pCallback;

		// The inner layout's children are removed; the bubble view is later added to this layout
		// itself rather than to the inner one.
		mInnerLayout.removeAllViews();
	}

	@Override
	protected int getDefaultDrawableResId() {
		return R.drawable.default_ptr_flip;
	}

	@Override
	protected void onPullImpl(float scaleOfLayout) {

		if (animView == null) {
			// The inner layout's current size fixes the corner and center positions for as long as
			// this view exists.
			animView = new MyAnimationView(mContext, mInnerLayout.getWidth(), mInnerLayout.getHeight());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, Gravity.CENTER);
			super.addView(animView, params);
		}

		// Capping keeps the seek within the animation, so a scale of 1.4 becomes 1 and seeks to
		// 300 ms.
		mScaleOfLayout = scaleOfLayout > 1 ? 1 : scaleOfLayout;
		// Any running play is stopped so the manual seek below decides where the balls are.
		if (animView.comeInAnim != null && animView.comeInAnim.isRunning()) {
			animView.comeInAnim.cancel();
		}
		if (animView.comeOutAnim != null && animView.comeOutAnim.isRunning()) {
			animView.comeOutAnim.cancel();
		}
		// A scale of 0.4 seeks to 120 ms; seek also stores that time so startAnimation can resume
		// from it.
		animView.seek((long) (TRAVEL_ANIMATION_DURATION * mScaleOfLayout));

	}

	@Override
	protected void pullToRefreshImpl() {
		// do nothing
	}

	@Override
	protected void refreshingImpl() {
		// Plays the inward animation, continuing from the last seek position if one is pending.
		if(animView != null)
			animView.startAnimation();
	}

	@Override
	protected void releaseToRefreshImpl() {
		// do nothing
	}

	@Override
	protected void beforeResetImpl() {
		// The view is also created here so that a reset with no earlier pull still has something
		// to animate.
		if (animView == null) {
			animView = new MyAnimationView(mContext, mInnerLayout.getWidth(), mInnerLayout.getHeight());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, Gravity.CENTER);
			super.addView(animView, params);
		}
		if (animView != null) {
			if (animView.comeInAnim != null && animView.comeInAnim.isRunning()) {
				animView.comeInAnim.cancel();
			}
			if (animView.comeOutAnim != null && animView.comeOutAnim.isRunning()) {
				animView.comeOutAnim.cancel();
			}
			setVisibility(View.VISIBLE);
			// Seeks only for a partial pull: a fraction within 0.01 of 0 or of 1 skips the seek. A
			// scale of 0.4 seeks to (1 - 0.4) * 300 = 180 ms, the point on the reverse path that
			// mirrors the 120 ms inward position.
			if (mScaleOfLayout > 0.01f && !(1 - mScaleOfLayout <= 0.01f)) {
				animView.seekReverse((long) (TRAVEL_ANIMATION_DURATION * (1 - mScaleOfLayout)));
			}
			// When the first ball's reverse animator ends, it reaches onAnimationEnd through the
			// listener added in createReverseAnimation.
			animView.startReverseAnimation();
		}
	}

	@Override
	protected void resetImpl() {
	}

	@Override
	protected void onLoadingDrawableSet(Drawable imageDrawable) {
	}

	public class XYEvaluator implements TypeEvaluator {

		// Interpolates along a quadratic Bezier curve from the start point to the end point, using the
		// control point stored on the end value.

		@Override
		public Object evaluate(float t, Object startValue, Object endValue) {

			// Only the end value's control point is used; any control point on the start value is
			// ignored.
			XYHolder startXY = (XYHolder) startValue;
			XYHolder endXY = (XYHolder) endValue;

			float oneMinusT = 1 - t;

			// Quadratic Bezier (1-t)²·start + 2(1-t)t·control + t²·end; at t = 0.5 this gives
			// 0.25·start + 0.5·control + 0.25·end.
			float x = oneMinusT * oneMinusT * startXY.getX() + 2 * oneMinusT * t * endXY.getControlX() + t * t
					* endXY.getX();

			float y = oneMinusT * oneMinusT * startXY.getY() + 2 * oneMinusT * t * endXY.getControlY() + t * t
					* endXY.getY();

			return new XYHolder(x, y);
		}
	}

	/**
	 * Exposes a DrawableHolder's position as a single "xY" property and its size as "width" and
	 * "height", so ObjectAnimator can drive them by name through these setters and getters.
	 */
	public class BallXYHolder {

		private DrawableHolder mBall;

		public BallXYHolder(DrawableHolder ball) {
			mBall = ball;
		}

		public void setXY(XYHolder xyHolder) {
			mBall.setX(xyHolder.getX());
			mBall.setY(xyHolder.getY());
		}

		/**
		 * Gives the animator the ball's current position as the start value when only an end point
		 * is supplied.
		 */
		public XYHolder getXY() {
			return new XYHolder(mBall.getX(), mBall.getY());
		}

		public void setWidth(float width) {
			mBall.setWidth(width);
		}

		public void setHeight(float height) {
			mBall.setHeight(height);
		}

		public float getWidth() {
			return mBall.getWidth();
		}

		public float getHeight() {
			return mBall.getHeight();
		}
	}

	/**
	 * A point plus a Bezier control point; the control point stays 0,0 unless set and is read only
	 * when the holder is an end value.
	 */
	public class XYHolder {

		private float mControlX;
		private float mControlY;
		private float mX;
		private float mY;

		public XYHolder(float x, float y) {
			mX = x;
			mY = y;
		}

		public void setControlPoint(float pControlX, float pControlY) {
			mControlX = pControlX;
			mControlY = pControlY;
		}

		public float getControlX() {
			return mControlX;
		}

		public float getControlY() {
			return mControlY;
		}

		public float getX() {
			return mX;
		}

		public void setX(float x) {
			mX = x;
		}

		public float getY() {
			return mY;
		}

		public void setY(float y) {
			mY = y;
		}
	}

	@Override
	public void onAnimationStart(Animator pAnimation) {

	}

	@Override
	public void onAnimationEnd(Animator pAnimation) {
		// Receives events only from the first ball's reverse animator, because that is the only
		// animator this listener is added to.
		if (mAniFinishCallback != null) {
			mAniFinishCallback.afterDismissAni();
		}
	}

	@Override
	public void onAnimationCancel(Animator pAnimation) {

	}

	@Override
	public void onAnimationRepeat(Animator pAnimation) {

	}

	/**
	 * Owns the four balls and both animator sets. It repaints on each update of the first ball's
	 * animators, which share timing with the other three.
	 */
	public class MyAnimationView extends View implements ValueAnimator.AnimatorUpdateListener {

		/**
		 * Sizes are in dp and are converted to whole pixels in initDimensions.
		 */
		private static final float BALL_SIZE = 20;

		private static final float BALL_LARGE_SIZE = 40;
		/**
		 * Index order matters: the animators treat balls 0 to 3 as the top-left, bottom-left,
		 * top-right and bottom-right corners.
		 */
		public final ArrayList<DrawableHolder> balls = new ArrayList<DrawableHolder>();
		ObjectAnimator ball1Ani;
		ObjectAnimator ball2Ani;
		ObjectAnimator ball3Ani;
		ObjectAnimator ball4Ani;

		ObjectAnimator ball1AniRe;
		ObjectAnimator ball2AniRe;
		ObjectAnimator ball3AniRe;
		ObjectAnimator ball4AniRe;

		/**
		 * Both sets are built on the first seek or start and then reused, so their end points stay
		 * fixed to the size captured in the constructor.
		 */
		AnimatorSet comeInAnim = null;
		AnimatorSet comeOutAnim = null;
		/**
		 * Scratch fields that each per-ball builder overwrites; afterwards they hold only the last
		 * ball built.
		 */
		DrawableHolder ball = null;
		BallXYHolder ballHolder = null;
		private float mLargeBallSize;
		private float mBallSize;
		private float mAniHeight;
		private float mAniWidth;

		/**
		 * Pending seek times; 0 means play from the beginning, and each start call clears the
		 * value after using it.
		 */
		private long mSeekTime;
		private long mSeekReverseTime;

		private Bitmap grayBitmap;

		public MyAnimationView(Context context, float pAniWidth, float pAniHeight) {
			super(context);

			// Must run before the addBall calls, which size and place balls with mBallSize.
			initDimensions(context);

			mAniHeight = pAniHeight;
			mAniWidth = pAniWidth;

			Resources res = getResources();

			grayBitmap = BitmapFactory.decodeResource(res, R.drawable.bubble_grey_large);

			addBall(0, 0, R.drawable.bubble_blue);
			// Balls on the far edges are inset by one ball size so they stay inside the view.
			addBall(0, mAniHeight - mBallSize, R.drawable.bubble_orange);
			addBall(mAniWidth - mBallSize, 0, R.drawable.bubble_orange);
			addBall(mAniWidth - mBallSize, mAniHeight - mBallSize, R.drawable.bubble_blue);
		}

		private float convertDpToPixel(Context contex, float circleRadiusInDp) {

			// The result is rounded to whole pixels, so 20 dp at density 1.5 gives 30 px.
			float ballSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, circleRadiusInDp, contex
					.getResources().getDisplayMetrics()));

			return ballSize;
		}

		private void initDimensions(Context pContext) {

			mBallSize = convertDpToPixel(pContext, BALL_SIZE);
			mLargeBallSize = convertDpToPixel(pContext, BALL_LARGE_SIZE);

		}

		public void seek(long pSeekTime) {

			// Builds the animators on first use; setting the play time without starting them poses
			// the balls at that moment.
			createAnimation();
			mSeekTime = pSeekTime;
			ball1Ani.setCurrentPlayTime(pSeekTime);
			ball2Ani.setCurrentPlayTime(pSeekTime);
			ball3Ani.setCurrentPlayTime(pSeekTime);
			ball4Ani.setCurrentPlayTime(pSeekTime);
		}

		public void seekReverse(long pSeekTime) {
			createReverseAnimation();
			mSeekReverseTime = pSeekTime;
			ball1AniRe.setCurrentPlayTime(pSeekTime);
			ball2AniRe.setCurrentPlayTime(pSeekTime);
			ball3AniRe.setCurrentPlayTime(pSeekTime);
			ball4AniRe.setCurrentPlayTime(pSeekTime);
		}

		/**
		 * The width and height start from the ball's current size, while the start position comes
		 * from getXY.
		 */
		private ObjectAnimator createAnimationForOneBall(int i, float pControlX, float pControlY) {

			ball = balls.get(i);

			ballHolder = new BallXYHolder(ball);

			PropertyValuesHolder pvhW = PropertyValuesHolder.ofFloat("width", ball.getWidth(), mLargeBallSize);
			PropertyValuesHolder pvhH = PropertyValuesHolder.ofFloat("height", ball.getHeight(), mLargeBallSize);

			// The grown ball is centered: in a 400×100 view with a 40 px large size, the end point
			// is (180, 30).
			XYHolder endXY = new XYHolder(mAniWidth / 2 - mLargeBallSize / 2, mAniHeight / 2 - mLargeBallSize / 2);
			endXY.setControlPoint(pControlX, pControlY);

			PropertyValuesHolder pvTXY = PropertyValuesHolder.ofObject("xY", new XYEvaluator(), endXY);

			ObjectAnimator balAn = ObjectAnimator.ofPropertyValuesHolder(ballHolder, pvhW, pvhH, pvTXY).setDuration(
					TRAVEL_ANIMATION_DURATION);

			return balAn;
		}

		private ObjectAnimator createReverseAnimationForOneBall(int i, float pControlX, float pControlY) {

			ball = balls.get(i);

			ballHolder = new BallXYHolder(ball);

			PropertyValuesHolder pvhW = PropertyValuesHolder.ofFloat("width", mLargeBallSize, mBallSize);
			PropertyValuesHolder pvhH = PropertyValuesHolder.ofFloat("height", mLargeBallSize, mBallSize);

			// Reverses the inward trip: from the center back to the ball's stored origin, with the
			// same control point, shrinking from large to normal size.
			XYHolder endXY = new XYHolder(ball.getOriX(), ball.getOriY());
			XYHolder startXY = new XYHolder(mAniWidth / 2 - mLargeBallSize / 2, mAniHeight / 2 - mLargeBallSize / 2);
			endXY.setControlPoint(pControlX, pControlY);

			PropertyValuesHolder pvTXY = PropertyValuesHolder.ofObject("xY", new XYEvaluator(), startXY, endXY);

			ObjectAnimator balAn = ObjectAnimator.ofPropertyValuesHolder(ballHolder, pvhW, pvhH, pvTXY).setDuration(
					TRAVEL_ANIMATION_DURATION);

			return balAn;
		}

		private void createAnimation() {

			if (comeInAnim == null) {

				// The control points are left-middle for ball 0, the center for ball 1 (which
				// makes a straight path), top-middle for ball 2 and right-middle for ball 3. Only
				// ball 0 triggers repaints, since all four share the same timing.
				ball1Ani = createAnimationForOneBall(0, 0, mAniHeight / 2);
				ball1Ani.addUpdateListener(this);
				ball2Ani = createAnimationForOneBall(1, mAniWidth / 2, mAniHeight / 2);
				ball3Ani = createAnimationForOneBall(2, mAniWidth / 2, 0);
				ball4Ani = createAnimationForOneBall(3, mAniWidth, mAniHeight / 2);

				comeInAnim = new AnimatorSet();
				comeInAnim.playTogether(ball1Ani, ball2Ani, ball3Ani, ball4Ani);

			}
		}

		private void createReverseAnimation() {
			if (comeOutAnim == null) {
				ball1AniRe = createReverseAnimationForOneBall(0, 0, mAniHeight / 2);
				ball1AniRe.addUpdateListener(this);
				// Only ball 0's reverse animator reports to BubblyLayout, so the finish callback
				// sees one end for the whole set.
				ball1AniRe.addListener(BubblyLayout.this);
				ball2AniRe = createReverseAnimationForOneBall(1, mAniWidth / 2, mAniHeight / 2);
				ball3AniRe = createReverseAnimationForOneBall(2, mAniWidth / 2, 0);
				ball4AniRe = createReverseAnimationForOneBall(3, mAniWidth, mAniHeight / 2);

				comeOutAnim = new AnimatorSet();
				comeOutAnim.playTogether(ball1AniRe, ball2AniRe, ball3AniRe, ball4AniRe);
			}
		}

		public void startAnimation() {
			createAnimation();
			// The set is started first and then moved to the seek time, so play continues from
			// where the pull left the balls rather than from the corners; the stored time is used
			// only once.
			if (mSeekTime != 0) {
				comeInAnim.start();
				ball1Ani.setCurrentPlayTime(mSeekTime);
				ball2Ani.setCurrentPlayTime(mSeekTime);
				ball3Ani.setCurrentPlayTime(mSeekTime);
				ball4Ani.setCurrentPlayTime(mSeekTime);
				mSeekTime = 0;
			} else {
				comeInAnim.start();
			}
		}

		public void startReverseAnimation() {
			createReverseAnimation();
			// Same order as startAnimation: start, jump to the stored reverse time, then clear it.
			if (mSeekReverseTime != 0) {
				comeOutAnim.start();
				ball1AniRe.setCurrentPlayTime(mSeekReverseTime);
				ball2AniRe.setCurrentPlayTime(mSeekReverseTime);
				ball3AniRe.setCurrentPlayTime(mSeekReverseTime);
				ball4AniRe.setCurrentPlayTime(mSeekReverseTime);
				mSeekReverseTime = 0;
			} else {
				comeOutAnim.start();
			}
		}

		/**
		 * Adds a ball at the given position, drawn with the given drawable resource, and remembers that position as
		 * its origin.
		 */
		private DrawableHolder addBall(float x, float y, int pResource) {

			Resources res = getResources();
			Bitmap bitmap = BitmapFactory.decodeResource(res, pResource);

			DrawableHolder drawableHolder = new DrawableHolder(bitmap);
			drawableHolder.setHeight(mBallSize);
			drawableHolder.setWidth(mBallSize);
			drawableHolder.setX(x);
			drawableHolder.setOriX(x);
			drawableHolder.setY(y);
			drawableHolder.setOriY(y);

			balls.add(drawableHolder);

			return drawableHolder;
		}

		/**
		 * Draws the individual balls; a ball resting at the center is drawn with the grey bitmap.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);
			mPaint.setDither(true);

			for (DrawableHolder ball : balls) {

				Rect rec = new Rect();

				rec.left = (int) ball.getX();
				rec.top = (int) ball.getY();
				rec.bottom = (int) (ball.getY() + ball.getHeight());
				// The bounds follow the ball's animated size, so each bitmap is scaled to fit the
				// current width and height.
				rec.right = (int) (ball.getX() + ball.getWidth());

				if (ball.getY() == mAniHeight / 2 - mLargeBallSize / 2
						&& ball.getX() == mAniWidth / 2 - mLargeBallSize / 2) {
					canvas.drawBitmap(grayBitmap, null, rec, mPaint);
				} else {
					canvas.drawBitmap(ball.getBitmap(), null, rec, mPaint);
				}
			}
		}

		@Override
		public void onAnimationUpdate(ValueAnimator pAnimation) {
			// Redraws on each frame; only ball 0's animators call this.
			invalidate();
		}
	}
}
