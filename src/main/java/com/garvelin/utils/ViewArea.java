package com.garvelin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * The picture area of the full-screen photo viewer: shows the given bitmap until the image at
 * url has loaded, then the image, scaled to fit. It takes no touches itself, so a tap reaches the
 * layout around it (SinglePhotoActivity closes on that tap).
 */
public class ViewArea extends ImageView {

    public ViewArea(Context context, Bitmap placeholder, String url) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setImageBitmap(placeholder);
        Picasso.with(context).load(url)
                .placeholder(new BitmapDrawable(context.getResources(), placeholder))
                .into(this);
    }
}
