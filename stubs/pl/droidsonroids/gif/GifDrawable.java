// Stands in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable): plays a GIF file through android.graphics.Movie, or shows its first frame through BitmapFactory.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.IOException;

/**
 * A drawable that loops the frames of a GIF file, scaled to its bounds.
 */
public class GifDrawable extends Drawable {

    private final Movie movie;
    private final Bitmap firstFrame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final long startTime = SystemClock.uptimeMillis();

    public GifDrawable(String filePath) throws IOException {
        movie = Movie.decodeFile(filePath);
        // When Movie cannot decode the file, this stub draws only a still first frame through
        // BitmapFactory, whereas the library plays GIFs with its own native decoder.
        firstFrame = movie == null ? BitmapFactory.decodeFile(filePath) : null;
        if (movie == null && firstFrame == null)
            throw new IOException("Cannot decode GIF " + filePath);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (movie == null) {
            canvas.drawBitmap(firstFrame, null, bounds, paint);
            return;
        }
        int duration = movie.duration();
        // The time wraps modulo the duration, so the animation loops forever and ignores the GIF's
        // loop count, which the library honours.
        movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        if (movie.width() > 0 && movie.height() > 0)
            canvas.scale((float) bounds.width() / movie.width(), (float) bounds.height() / movie.height());
        movie.draw(canvas, 0, 0, paint);
        canvas.restore();
        if (duration > 0)
            invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return movie != null ? movie.width() : firstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : firstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
