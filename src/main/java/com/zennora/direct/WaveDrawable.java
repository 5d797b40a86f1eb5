package com.zennora.direct;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Rings of one colour that grow from the centre to the edge and fade out as they grow, repeating
 * while the animation runs; the searching indicator of WiFiDirectActivity.
 */
public class WaveDrawable extends Drawable {

	/** Rings on screen at once, evenly spaced over one wave period. */
	private static final int WAVE_COUNT = 3;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int color;
	private final int duration;
	private Interpolator waveInterpolator = new LinearInterpolator();
	private ValueAnimator animator;
	/** Progress of the wave period, 0 to 1. */
	private float progress = 0f;
	private int alpha = 255;

	/**
	 * duration is the time, in ms, a ring takes from the centre to the edge.
	 */
	public WaveDrawable(int color, int duration) {
		this.color = color;
		this.duration = duration;
		paint.setStyle(Paint.Style.FILL);
	}

	/** Pace of a ring's growth; applies from the next startAnimation. */
	public void setWaveInterpolator(Interpolator interpolator) {
		waveInterpolator = interpolator;
	}

	/** Starts the rings; they repeat without end. */
	public void startAnimation() {
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(duration);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setInterpolator(waveInterpolator);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidateSelf();
			}
		});
		animator.start();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float maxRadius = Math.min(bounds.width(), bounds.height()) / 2f;
		for (int i = 0; i < WAVE_COUNT; i++) {
			float scale = (progress + (float) i / WAVE_COUNT) % 1f;
			paint.setColor(color);
			paint.setAlpha((int) (Color.alpha(color) * (1f - scale) * alpha / 255));
			canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), maxRadius * scale, paint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		boolean changed = super.setVisible(visible, restart);
		if (animator != null) {
			if (!visible) {
				animator.cancel();
			} else if (!animator.isStarted()) {
				animator.start();
			}
		}
		return changed;
	}
}
