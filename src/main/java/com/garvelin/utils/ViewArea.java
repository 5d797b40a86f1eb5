package com.garvelin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * The picture area of the full-screen photo viewer: shows the given bitmap until the image at
 * url has loaded, then the image, scaled to fit. Two fingers pinch it larger (up to 4 times, about
 * the point between them) and back; a single tap is handed to the layout around it
 * (SinglePhotoActivity closes on that tap).
 */
public class ViewArea extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private float zoom = 1f;
    private final ScaleGestureDetector pinch;
    private final GestureDetector taps;

    public ViewArea(Context context, Bitmap placeholder, String url) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setImageBitmap(placeholder);
        Picasso.with(context).load(url)
                .placeholder(new BitmapDrawable(context.getResources(), placeholder))
                .into(this);

        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM));
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(zoom);
                setScaleY(zoom);
                return true;
            }
        });
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return ((View) getParent()).performClick();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        if (!pinch.isInProgress()) {
            taps.onTouchEvent(event);
        }
        return true;
    }
}
