package com.garvelin.main.home;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.home.profile.ProfileFragment;

/**
 * Span over a user's name that opens that user's profile, found by id. It keeps the link colour
 * but drops the underline.
 */
public class UsernameClickableTextSpan extends ClickableSpan {

    private final BubblyActivity mActivity;
    private final String mUserId;

    public UsernameClickableTextSpan(BubblyActivity activity, String userId) {
        mActivity = activity;
        mUserId = userId;
    }

    @Override
    public void onClick(View widget) {
        ProfileFragment.startByUserId(mActivity, mUserId);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
