/*
 * Draws a circular play button as a stack of concentric styled circles, an optional progress arc
 * around them, and a centred glyph that depends on the button mode: a play triangle, a rounded
 * stop square, or a retry arc with an arrowhead. The constructor builds glyph templates inside a
 * unit square. setSize then works out the largest centred square, gives each layer its own
 * rectangle, and scales the templates to fit. draw uses only that geometry plus the mode, pressed
 * flag, progress state and colours kept by the setters, and it paints nothing until setSize has
 * run.
 */
package com.garvelin.components.playbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.garvelin.framework.R;
import com.garvelin.utils.Logger;

public class PlayButtonDrawable extends Drawable {

    /**
     * Share of the innermost circle's diameter taken by the play and stop glyphs; setSize also
     * uses it to trim the retry arc's rectangle.
     */
    private static final float BUTTON_SCALE = 0.55F;

    /**
     * Reference side length for the border widths: a border width scales by squareSize / 100.
     */
    public static final int DEFAULT_DIMENSION = 100;
    public static final int MINIMUM_DIMENSION = 10;

    private static final int BUTTON_MUTED_COLOR = Color.parseColor("#bdbbb4");

    private static final int GRADIENT_BORDER_START_COLOR = Color.parseColor("#ededed");
    private static final int GRADIENT_BORDER_END_COLOR = Color.parseColor("#e2e2e2");
    private static final int GRADIENT_OUTER_START_COLOR = Color.parseColor("#FFeae8e5");
    private static final int GRADIENT_OUTER_END_COLOR = Color.parseColor("#00FFFFFF");
    private static final int INNER_BACKGROUND_COLOR = Color.parseColor("#FFF8F8F8");
    private static final int PROGRESS_RING_BACKGROUND_COLOR = Color.parseColor("#e8e8e8");

    /**
     * The margin and ring widths are fractions of the square's side; the two border widths are
     * pixel widths at a 100-pixel square, so a 200-pixel square gets a 1.6-pixel outer border.
     */
    private static final float OUTER_MARGIN_WIDTH_PROPORTION = 0.05F;
    private static final float PROGRESS_RING_WIDTH_PROPORTION = 0.15F;
    private static final float OUTER_BORDER_WIDTH = 0.8F;
    private static final float INNER_BORDER_WIDTH = 0.5F;

    /**
     * The retry arc starts at 30 degrees and sweeps 300 clockwise, leaving a 60-degree gap; its
     * stroke is 0.18 of the arc's diameter.
     */
    private static final float UPDATE_RECT_SCALE = 0.45F;
    private static final float UPDATE_BUTTON_SCALE = 0.6F;
    private static final float UPDATE_ARC_SWEEP = 300;
    private static final float UPDATE_CIRCLE_STROKE_SCALE = 0.18F;
    private static final float UPDATE_START_ANGLE = 30;

    /**
     * Canvas angles start at three o'clock and grow clockwise, so subtracting 90 starts progress
     * at twelve o'clock; millis % 1440 * 0.25 gives 0 to 359, one turn every 1.44 seconds.
     */
    private static final int PROGRESS_STARTING_ANGLE = 90;
    private static final float PROGRESS_INDETERMINATE_SPEED = 0.25F; // speed
    private static final int PROGRESS_FIRST_MODULO = 1440;
    private static final int PROGRESS_INDETERMINATE_ARC = 60;

    /**
     * A triangle whose vertical side has length 1 and which points right with equal sides is
     * SIN_60 (about 0.866) wide.
     */
    private static final float SIN_60 = (float) Math.sin(Math.PI / 3);

    /**
     * Length of each rounded corner of the stop square, as a fraction of its side.
     */
    private static final float ARC_SIZE = 0.1f;
    private Context context;
    private Paint paint;

    /**
     * Layers drawn back to front: outer gradient halo, ring background, white border, inner fill,
     * inner gradient border; null until setSize.
     */
    private StyledShape[] stylings;

    private ButtonMode mode = ButtonMode.STOPPED;
    private int buttonColorUp = Color.BLACK;
    private int buttonColorDown = Color.WHITE;
    /**
     * False while pressed; this selects each layer's down styling and buttonColorDown.
     */
    private boolean up = true;
    private boolean showOuterMargin = false;

    private int progressColor = Color.BLACK;
    private ProgressState progressState = ProgressState.NO_PROGRESS_SHOWN;
    /**
     * Sweep in degrees of the determinate arc, measured clockwise from the top.
     */
    private float progressAngle = 75;
    private RectF progressRect;
    private float progressWidth;

    /**
     * Glyph templates in the unit square, shared by all instances and rebuilt by every constructor
     * call.
     */
    private static Path playIdentity;
    private static Path retryTriangleIdentity;
    private static Path stopIdentity;

    /**
     * Copies of the templates scaled to the current size by setSize.
     */
    private Path stop;
    private Path play;
    private StyledShape retryCircle;
    private Path retry;

    private int alpha;

    /**
     * Optional tiled bitmap for the inner circle; setSize reads it when building the layers.
     */
    private Shader fillBMP;

    /**
     * Each corner is rounded by a quadratic curve whose control point is the sharp corner. The
     * play triangle has its left edge at x=0 and its tip at (SIN_60, 0.5).
     */
    private static void initialisePaths(Context context) {
        playIdentity = new Path();
        playIdentity.moveTo(0.1f * SIN_60, 0.05f);
        playIdentity.lineTo(0.9f * SIN_60, 0.45f);
        playIdentity.quadTo(1 * SIN_60, 0.5f, 0.9f * SIN_60, 0.55f);
        playIdentity.lineTo(0.1f * SIN_60, 0.95f);
        playIdentity.quadTo(0, 1, 0, 0.95f);
        playIdentity.lineTo(0, 0.05f);
        playIdentity.quadTo(0, 0, 0.1f * SIN_60, 0.05f);
        playIdentity.close();

        // Shifts the triangle right by about 0.134 so its tip touches x=1 and it sits
        // right-aligned in the box.
        Matrix m = new Matrix();
        m.postTranslate(1 - SIN_60, 0);
        playIdentity.transform(m);

        // Right-angled triangle with corners at (1,0), (1,1) and (0,1), so its hypotenuse runs
        // from the bottom left to the top right.
        retryTriangleIdentity = new Path();
        retryTriangleIdentity.moveTo(1, 0.05f);
        retryTriangleIdentity.lineTo(1, 0.95f);
        retryTriangleIdentity.quadTo(1, 1, 0.95f, 1);
        retryTriangleIdentity.lineTo(0.05f, 1);
        retryTriangleIdentity.quadTo(0, 1, 0.05f, 0.95f);
        retryTriangleIdentity.lineTo(0.95f, 0.05f);
        retryTriangleIdentity.quadTo(1, 0, 1, 0.05f);
        retryTriangleIdentity.close();

        // Square filling the unit box, with each corner rounded over ARC_SIZE.
        stopIdentity = new Path();
        stopIdentity.moveTo(ARC_SIZE, 0);
        stopIdentity.lineTo(1 - ARC_SIZE, 0);
        stopIdentity.quadTo(1, 0, 1, ARC_SIZE);
        stopIdentity.lineTo(1, 1 - ARC_SIZE);
        stopIdentity.quadTo(1, 1, 1 - ARC_SIZE, 1);
        stopIdentity.lineTo(ARC_SIZE, 1);
        stopIdentity.quadTo(0, 1, 0, 1 - ARC_SIZE);
        stopIdentity.lineTo(0, ARC_SIZE);
        stopIdentity.quadTo(0, 0, ARC_SIZE, 0);
        stopIdentity.close();
    }

    /**
     * The shared templates are rebuilt here with the same values each time.
     */
    public PlayButtonDrawable(Context context) {
        super();
        this.context = context;
        initialisePaths(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
    }

    /**
     * A positive resource id decodes the bitmap and tiles it in both directions; zero or a
     * negative id returns to the solid background. Only the next setSize applies the change.
     */
    public void setCenterBrush(int resourceId) {
        if (resourceId > 0) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resourceId);
            fillBMP = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        } else {
            fillBMP = null;
        }
    }

    /**
     * Prepares for new dimensions. Must be executed before any draw can be called.
     *
     * @param w View width.
     * @param h View Height.
     */
    protected void setSize(int w, int h) {
        // Making a rectangle that is as large as possible (and symmetrical)
        int squareSize = Math.min(w, h);
        // Positioning the rectangle at half the remaining on each axis (making it centered)
        int leftOffset = (w - squareSize) / 2;
        int topOffset = (h - squareSize) / 2;

        // Ring and margin widths are cut to whole pixels. For a 200x300 view: squareSize 200,
        // topOffset 50, ring 30, margin 10, outer border 1.6.
        int progressCircleWidth = (int) (PROGRESS_RING_WIDTH_PROPORTION * squareSize);
        int outerMarginWidth = (int) (OUTER_MARGIN_WIDTH_PROPORTION * squareSize);
        float outerBorderWidth = squareSize / (float) DEFAULT_DIMENSION * OUTER_BORDER_WIDTH;

        // Making gradient border
        Shader gradientBorder = new LinearGradient(0, topOffset, 0, topOffset + squareSize + 1, GRADIENT_BORDER_START_COLOR, GRADIENT_BORDER_END_COLOR, Shader.TileMode.MIRROR);
        // Both gradients run vertically over the square, one pixel past its bottom edge.
        Shader gradientOuter = new LinearGradient(0, topOffset, 0, topOffset + squareSize + 1, GRADIENT_OUTER_START_COLOR, GRADIENT_OUTER_END_COLOR, Shader.TileMode.REPEAT);
        // Inner circle uses the bitmap brush when one is set, or the solid background colour
        // otherwise.
        Styling innerFill;
        if (fillBMP == null) {
            innerFill = new Styling(INNER_BACKGROUND_COLOR);
        } else {
            innerFill = new Styling(fillBMP);
        }
        // The inner-fill layer keeps buttonColorUp as it is at this call, so a later
        // setButtonColor reaches the pressed fill only after setSize runs again.
        stylings = new StyledShape[]{
                new StyledCircle(new Styling(gradientOuter)),
                new StyledCircle(new Styling(PROGRESS_RING_BACKGROUND_COLOR)),
                new StyledCircle(new Styling(outerBorderWidth, Color.WHITE)),
                new StyledCircle(innerFill, new Styling(buttonColorUp)),
                new StyledCircle(new Styling(INNER_BORDER_WIDTH * (squareSize / (float) DEFAULT_DIMENSION), gradientBorder))
        };

        // Insets add up as the loop goes, so each layer shrinks inside the one before it. For a
        // 200-pixel square the totals are 0, 10, 10.8, 40.8 and 40.8, so the inner border shares
        // the inner fill's rectangle. The white stroke is centred 0.8 inside the ring edge so its
        // outer side meets that edge.
        float currentInset = 0;
        float[] insets = {
                0,
                outerMarginWidth,
                outerBorderWidth / 2,
                progressCircleWidth,
                0
        };
        for (int i = 0; i < stylings.length; i++) {
            currentInset += insets[i];
            stylings[i].setRect(new RectF(
                    currentInset + leftOffset,
                    currentInset + topOffset,
                    squareSize + leftOffset - currentInset,
                    squareSize + topOffset - currentInset));
        }

        // A stroke of progressWidth centred on this rectangle spans the ring between the white
        // border and the inner circle. For 200 pixels: margin 16.6, stroke 28.4 wide, covering
        // insets 12.4 to 40.8.
        float margin = outerBorderWidth + progressCircleWidth / 2f;
        RectF progressRef = stylings[1].rect;
        progressRect = new RectF(
                progressRef.left + margin,
                progressRef.top + margin,
                progressRef.right - margin,
                progressRef.bottom - margin
        );
        progressWidth = progressCircleWidth - outerBorderWidth;

        // Glyphs are sized from the innermost rectangle: for 200 pixels its diameter is 118.4, so
        // the glyph box is about 65.1.
        RectF squareRect = stylings[stylings.length - 1].rect;
        float buttonSize = BUTTON_SCALE * (squareRect.right - squareRect.left);

        // Scales the unit box to the glyph size, then moves it to the centre of the inner circle.
        Matrix squareToInnerCircle = new Matrix();
        squareToInnerCircle.postScale(buttonSize, buttonSize);
        squareToInnerCircle.postTranslate((squareRect.left + squareRect.right - buttonSize) / 2f, (squareRect.top + squareRect.bottom - buttonSize) / 2f);

        stop = new Path();
        stop.set(stopIdentity);
        stop.transform(squareToInnerCircle);

        play = new Path();
        play.set(playIdentity);
        play.transform(squareToInnerCircle);

        // We now create a shape positioned at the upper right of the button
        // It has a circle arc and a triangle

        float circleSize = UPDATE_RECT_SCALE * (squareRect.right - squareRect.left);
        // Trimming half the glyph size from each side leaves a diameter of 45% of the inner
        // circle, the same as circleSize.
        float rectTrim = BUTTON_SCALE * (squareRect.right - squareRect.left) / 2;
        RectF circleRect = new RectF(squareRect.left + rectTrim, squareRect.top + rectTrim, squareRect.right - rectTrim, squareRect.bottom - rectTrim);

        // The arc's pressed styling uses buttonColorDown; both arc colours are fixed at this call.
        float circleStrokeWidth = UPDATE_CIRCLE_STROKE_SCALE * circleSize;
        retryCircle = new StyledArc(new Styling(circleStrokeWidth, buttonColorUp), new Styling(circleStrokeWidth, buttonColorDown), UPDATE_START_ANGLE, UPDATE_ARC_SWEEP);
        retryCircle.setRect(circleRect);

        // The arrowhead is 0.6 of the arc's diameter. Its right edge lines up with the arc
        // rectangle's right edge, and it is raised 0.4 of its own size above the rectangle's top.
        buttonSize = UPDATE_BUTTON_SCALE * circleSize;
        Matrix squareToCircle = new Matrix();
        squareToCircle.postScale(buttonSize, buttonSize);
        squareToCircle.postTranslate(circleRect.right - buttonSize, circleRect.top - .4f * buttonSize);
        retry = new Path();
        retry.set(retryTriangleIdentity);
        retry.transform(squareToCircle);
    }

    @Override
    public void draw(Canvas canvas) {
        // Before setSize there is no geometry, so nothing is drawn.
        if (stylings != null) {
            // The halo layer is drawn only when showOuterMargin is set.
            int startIteration = 1;
            if (showOuterMargin) {
                startIteration = 0;
            }
            for (int i = startIteration; i < stylings.length; i++) {
                stylings[i].draw(canvas, paint);
            }

            // No style is set here: the arc is stroked because the last layer left the paint in
            // STROKE style.
            paint.setColor(progressColor);
            paint.setShader(null);
            paint.setStrokeWidth(progressWidth);
            if (progressState == ProgressState.DETERMINATE) {
                canvas.drawArc(progressRect, -PROGRESS_STARTING_ANGLE, progressAngle, false, paint);
            } else if (progressState == ProgressState.INDETERMINATE) {
                // Example: millis % 1440 = 1000 gives 250, so the two 60-degree arcs start at 160
                // and 340 degrees, opposite each other.
                float endStartAngle = ((int) (System.currentTimeMillis() % PROGRESS_FIRST_MODULO * PROGRESS_INDETERMINATE_SPEED)) % 360;
                canvas.drawArc(progressRect, -PROGRESS_STARTING_ANGLE + endStartAngle, PROGRESS_INDETERMINATE_ARC, false, paint);
                canvas.drawArc(progressRect, -PROGRESS_STARTING_ANGLE + endStartAngle + 180, PROGRESS_INDETERMINATE_ARC, false, paint);
            }

            // Being pressed overrides the muted colour; the glyph always uses the current button
            // colours.
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            if (up) {
                if (mode == ButtonMode.MUTED) {
                    paint.setColor(BUTTON_MUTED_COLOR);
                } else {
                    paint.setColor(buttonColorUp);
                }
            } else {
                paint.setColor(buttonColorDown);
            }
            // STOPPED and MUTED both show the play triangle. RETRY draws the arrowhead first
            // because the arc restyles the shared paint. Any other value, null included, is only
            // logged.
            if (mode == ButtonMode.STOPPED) {
                canvas.drawPath(play, paint);
            } else if (mode == ButtonMode.MUTED) {
                canvas.drawPath(play, paint);
            } else if (mode == ButtonMode.PLAYING) {
                canvas.drawPath(stop, paint);
            } else if (mode == ButtonMode.RETRY) {
                canvas.drawPath(retry, paint);
                retryCircle.draw(canvas, paint);
            } else {
                // Unknown button mode!
                Logger.e(this, "Unknown mode: " + mode);
            }
        }
    }

    @Override
    public int getOpacity() {
        // Alpha starts at 0, so this reports TRANSPARENT until setAlpha is called.
        return alpha == 255 ? PixelFormat.OPAQUE : alpha == 0 ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT;
    }

    /**
     * Only records the pressed state; nothing here requests a redraw.
     */
    public void setUp(boolean up) {
        this.up = up;
    }

    @Override
    public void setAlpha(int i) {
        // A value outside 0 to 255 throws instead of being clamped.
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

    public void setButtonMode(ButtonMode mode) {
        this.mode = mode;
    }

    public ButtonMode getButtonMode() {
        return mode;
    }

    /**
     * The glyph picks up these colours at the next draw.
     */
    public void setButtonColor(int colorUp, int colorDown) {
        buttonColorUp = colorUp;
        buttonColorDown = colorDown;
    }

    public void setProgressState(ProgressState inProgress) {
        this.progressState = inProgress;
    }

    public ProgressState getProgressState() {
        return progressState;
    }

    /**
     * Reads the colour resource for the type. Switching on a null type throws
     * NullPointerException.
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

    /**
     * Every listed type stores the given colour directly.
     */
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
     * d is a percentage: 50 gives 180 degrees, 100 a full circle; it is not clamped.
     */
    public void setProgress(float d) {
        this.progressAngle = 3.6F * d;
    }

    public void resetProgress() {
        this.progressAngle = 0;
    }

    public void setShowOuterMargin(boolean showOuterMargin) {
        this.showOuterMargin = showOuterMargin;
    }

    /**
     * Pairs a rectangle with up and down stylings. draw applies one styling to the shared paint,
     * then the subclass draws its shape.
     */
    abstract class StyledShape {
        Styling styleUp;
        Styling styleDown;
        RectF rect;

        StyledShape(Styling styleUp, Styling styleDown) {
            this.styleUp = styleUp;
            this.styleDown = styleDown;
        }

        void setRect(RectF rect) {
            this.rect = rect;
        }

        void draw(Canvas canvas, Paint paint) {
            // When pressed, a shape with no down styling falls back to its up styling.
            if (!up && styleDown != null) {
                styleDown.apply(paint);
            } else {
                styleUp.apply(paint);
            }
        }
    }

    /**
     * Open arc (no wedge to the centre) inside its rectangle.
     */
    class StyledArc extends StyledShape {
        float startAngle;
        float sweep;

        StyledArc(Styling styleUp, Styling styleDown, float startAngle, float sweep) {
            super(styleUp, styleDown);
            this.startAngle = startAngle;
            this.sweep = sweep;
        }

        StyledArc(Styling style, float startAngle, float sweep) {
            this(style, null, startAngle, sweep);
        }

        @Override
        void draw(Canvas canvas, Paint paint) {
            super.draw(canvas, paint);
            canvas.drawArc(rect, startAngle, sweep, false, paint);
        }
    }

    /**
     * setSize gives every layer a square rectangle, so each oval is a circle.
     */
    class StyledCircle extends StyledShape {
        StyledCircle(Styling style) {
            super(style, null);
        }

        StyledCircle(Styling styleUp, Styling styleDown) {
            super(styleUp, styleDown);
        }

        @Override
        void draw(Canvas canvas, Paint paint) {
            super.draw(canvas, paint);
            canvas.drawOval(rect, paint);
        }
    }

    /**
     * apply overwrites style, shader, width and colour, so no setting leaks from the layer drawn
     * before.
     */
    class Styling {
        Paint.Style style;
        float strokeWidth;
        int color;
        Shader shader;

        Styling(Paint.Style style, float strokeWidth, int color, Shader shader) {
            this.style = style;
            this.strokeWidth = strokeWidth;
            this.color = color;
            this.shader = shader;
        }

        /**
         * Stroke variants take a width; fill variants use width 0. Variants with a shader use
         * opaque white, so the shader's colours are not faded.
         */
        Styling(float strokeWidth, int color) {
            this(Paint.Style.STROKE, strokeWidth, color, null);
        }

        Styling(float strokeWidth, Shader shader) {
            this(Paint.Style.STROKE, strokeWidth, Color.WHITE, shader);
        }

        Styling(int color) {
            this(Paint.Style.FILL, 0, color, null);
        }

        Styling(Shader shader) {
            this(Paint.Style.FILL, 0, Color.WHITE, shader);
        }

        void apply(Paint p) {
            p.setStyle(style);
            p.setShader(shader);
            p.setStrokeWidth(strokeWidth);
            p.setColor(color);
        }
    }
}
