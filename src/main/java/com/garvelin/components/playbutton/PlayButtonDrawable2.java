/*
 * Draws a horizontal progress line along the top edge of the canvas, using the drawable's bounds
 * width. In the determinate state, a line grows from the left in proportion to the stored
 * progress. In the indeterminate state, coloured bands move outward from the centre over time. The
 * button mode is stored and returned but never read by draw.
 */
package com.garvelin.components.playbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.garvelin.R;
import com.garvelin.utils.Utils;

public class PlayButtonDrawable2 extends Drawable {
    /**
     * millis % 1440 * 0.25 runs from 0 to 359 before being wrapped to a third of the width.
     */
    private static final float PROGRESS_INDETERMINATE_SPEED = 0.25F;
    private static final int PROGRESS_FIRST_MODULO = 1440;

    private Context context;
    private Paint paint;

    private ButtonMode mode = ButtonMode.STOPPED;
    private ProgressState progressState = ProgressState.NO_PROGRESS_SHOWN;

    private int progressColor;
    /**
     * Fraction of the width filled, set from a percentage by setProgress.
     */
    private float progressLength = 0;
    /**
     * 20dp in pixels; the stroke is centred on y=0, so only its lower half falls on the canvas.
     */
    private float progressWidth;

    private int alpha;

    public PlayButtonDrawable2(Context context) {
        super();
        this.context = context;
        this.progressWidth = Utils.dpToPx(20);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setAlpha(alpha);
        paint.setShader(null);
        paint.setStrokeWidth(progressWidth);
        paint.setColor(progressColor);

        // Until bounds are set the width is 0, and nothing is drawn.
        int width = getBounds().width();
        if (width > 0) {
            if (progressState == ProgressState.DETERMINATE) {
                // Example: progressLength 0.4 and width 500 draw from x=0 to x=200.
                canvas.drawLine(0, 0, progressLength * width, 0, paint);
            } else if (progressState == ProgressState.INDETERMINATE) {
                paint.setColor(context.getResources().getColor(R.color.orange));
                // Example: width 600 gives a divisor of 200; a phase of 250 gives pos 50. Orange
                // then spans 250 to 350, yellow extends 100 further each way, and cyan runs
                // another 300, past both edges.
                float pos = (int) (System.currentTimeMillis() % PROGRESS_FIRST_MODULO * PROGRESS_INDETERMINATE_SPEED) % (width / 3);
                canvas.drawLine(width / 2, 0, width / 2 + pos, 0, paint);
                canvas.drawLine(width / 2, 0, width / 2 - pos, 0, paint);
                paint.setColor(Color.YELLOW);
                canvas.drawLine(width / 2 + pos, 0, width / 2 + pos + width / 6, 0, paint);
                canvas.drawLine(width / 2 - pos, 0, width / 2 - pos - width / 6, 0, paint);
                paint.setColor(Color.CYAN);
                canvas.drawLine(width / 2 + pos + width / 6, 0, width / 2 + pos + width / 2, 0, paint);
                canvas.drawLine(width / 2 - pos - width / 6, 0, width / 2 - pos - width / 2, 0, paint);
            }
        }
    }

    @Override
    public int getOpacity() {
        // Never reports OPAQUE, even at full alpha.
        return alpha == 0 ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {
        if (i >= 0 && i <= 255) {
            alpha = i;
        } else {
            throw new IllegalArgumentException("Alpha must be between 0 and 255");
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // TODO Implement
    }

    /**
     * Stored for callers only; draw does not read it.
     */
    public void setButtonMode(ButtonMode mode) {
        this.mode = mode;
    }

    public ButtonMode getButtonMode() {
        return mode;
    }

    public void setProgressState(ProgressState inProgress) {
        this.progressState = inProgress;
    }

    public ProgressState getProgressState() {
        return progressState;
    }

    /**
     * Reads the colour resource for the type. A null type throws NullPointerException in the
     * switch.
     */
    public void setProgressType(ProgressType progressType) {
        switch (progressType) {
            case RECORDING:
                this.progressColor = context.getResources().getColor(R.color.recorder_progress_color);
                break;
            case PLAYBACK:
                this.progressColor = context.getResources().getColor(R.color.orange);
                break;
            case UPLOAD:
                this.progressColor = context.getResources().getColor(R.color.upload_progress_color);
                break;
        }
    }

    public void setProgressType(ProgressType progressType, int color) {
        switch (progressType) {
            case RECORDING:
                this.progressColor = color;
                break;
            case PLAYBACK:
                this.progressColor = color;
                break;
            case UPLOAD:
                this.progressColor = color;
                break;
        }
    }

    /**
     * Takes a percentage: 25 becomes 0.25 of the width; it is not clamped.
     */
    public void setProgress(float d) {
        this.progressLength = d / 100F;
    }
}
