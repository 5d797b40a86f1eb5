package com.garvelin.main.home;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round profile picture of this package's ProfileImageView; the same view as the framework's
 * com.garvelin.components.ImageView.BezelImageView.
 */
public class BezelImageView extends com.garvelin.components.ImageView.BezelImageView {

    public BezelImageView(Context context) {
        super(context);
    }

    public BezelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
