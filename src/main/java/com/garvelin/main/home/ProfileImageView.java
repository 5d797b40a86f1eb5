/*
 * Draws a round user avatar: a downloaded profile picture stacked over a colored circle holding
 * the user's initial, with an optional ribbon image on top and a small activity icon at the bottom
 * right. setProfileImages supplies the picture, initial, color and ribbon, while setMode decides
 * whether the ribbon or the activity icon shows. The last profile and ribbon URLs are remembered
 * so that repeating the same URL skips the download. onMeasure keeps the initial's text size in
 * proportion to the picture's width.
 */
package com.garvelin.main.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Utils;

import java.util.Locale;

public class ProfileImageView extends FrameLayout {
    /**
     * Palette of 36 circle colors; changeColor picks one from a hash of the user id, so the same
     * id always gets the same color.
     */
    private static final int[] colorResIds = {
            Color.parseColor("#337C84"), // 0
            Color.parseColor("#47A974"), // 1
            Color.parseColor("#EFCA52"), // 2
            Color.parseColor("#D14C41"), // 3
            Color.parseColor("#EF6DB2"), // 4
            Color.parseColor("#ED474F"), // 5
            Color.parseColor("#46A5A7"), // 6
            Color.parseColor("#EC2A66"), // 7
            Color.parseColor("#53BDE5"), // 8
            Color.parseColor("#ECC032"), // 9
            Color.parseColor("#387FBB"), // 10
            Color.parseColor("#F5C135"), // 11
            Color.parseColor("#4397DD"), // 12
            Color.parseColor("#357A64"), // 13
            Color.parseColor("#F5BF00"), // 14
            Color.parseColor("#F19800"), // 15
            Color.parseColor("#352A4E"), // 16
            Color.parseColor("#6C3039"), // 17
            Color.parseColor("#54C2B5"), // 18
            Color.parseColor("#245C64"), // 19
            Color.parseColor("#ED4287"), // 20
            Color.parseColor("#52C199"), // 21
            Color.parseColor("#A8D8AF"), // 22
            Color.parseColor("#F7CD51"), // 23
            Color.parseColor("#EF6D66"), // 24
            Color.parseColor("#94CFB3"), // 25
            Color.parseColor("#F2A136"), // 26
            Color.parseColor("#EE603D"), // 27
            Color.parseColor("#C0334E"), // 28
            Color.parseColor("#A9234C"), // 29
            Color.parseColor("#750F4B"), // 30
            Color.parseColor("#97CD1E"), // 31
            Color.parseColor("#59C4D3"), // 32
            Color.parseColor("#540284"), // 33
            Color.parseColor("#6100EC"), // 34
            Color.parseColor("#BF37BE")
    };

    /**
     * Selects what setMode shows over the avatar: NONE, VIEW and POST keep the ribbon, and the
     * rest swap it for an activity icon.
     */
    public enum ProfileMode {
        NONE,
        VIEW,
        POST,
        LIKE,
        COMMENT,
        FOLLOW,
        SHARE, SYSTEM
    }

    /**
     * Shared by every instance and built once from the first instance's resources; the same object
     * is given to both the picture and the initial text view in every avatar.
     */
    private static FrameLayout.LayoutParams params = null;
    private ShapeDrawable mDrawable;
    private ImageView profileImage;
    private ImageView overlay;
    private ImageView ribbon;
    private TextView text;

    /**
     * Empty strings at start, so the first null ribbon URL still hides the ribbon and any
     * non-empty URL counts as new.
     */
    private String profileURL = "";
    private String ribbonURL = "";

    public ProfileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(context);
    }

    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileImageView(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children must be measured first so the picture's width is known; the initial is sized at
        // 70% of it in pixels, so a 100 px wide picture gives 70 px text.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = profileImage.getMeasuredWidth();
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, w * 0.7f);
    }

    private void init(Context context) {
        setBackgroundResource(R.drawable.border_profile);
        // Margins come from a dimension resource and apply on all four sides, insetting the
        // picture and the initial from the border background.
        if (params == null) {
            final int padding = (int) getResources().getDimension(R.dimen.multipane_quarter_padding);
            params = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            params.leftMargin = padding;
            params.rightMargin = padding;
            params.bottomMargin = padding;
            params.topMargin = padding;
        }

        profileImage = new BezelImageView(getContext());
        profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(profileImage, params);

        // TODO: resolve layout in edit mode
        if (!isInEditMode()) {
            // Oval at run time for the round initial badge, and a plain shape in the layout editor
            // preview; the color stays transparent until changeColor sets one.
            mDrawable = new ShapeDrawable(new OvalShape());
        } else {
            mDrawable = new ShapeDrawable();
        }
        mDrawable.getPaint().setColor(Color.TRANSPARENT);

        text = new TextView(getContext());
        text.setBackgroundDrawable(mDrawable);
        text.setTextColor(getResources().getColor(android.R.color.white));
        text.setGravity(Gravity.CENTER);
        // Index 0 places the initial below the picture, so it shows through wherever the picture
        // draws nothing, as after setProfileURL clears its bitmap.
        addView(text, 0, params);

        ribbon = new ImageView(getContext());
        ribbon.setVisibility(View.INVISIBLE);
        ribbon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The ribbon covers the whole frame without margins and starts hidden until a ribbon URL
        // arrives.
        addView(ribbon, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        overlay = new ImageView(getContext());
        overlay.setVisibility(View.INVISIBLE);
        overlay.setImageResource(R.drawable.transparent);
        // Activity icon pinned to the bottom right corner at its own size; setMode gives it an
        // image and shows it.
        addView(overlay, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.BOTTOM));
    }

    @Override
    public void setPressed(boolean pressed) {
        // Ignores a press passed down from a pressed parent so the avatar does not light up when
        // its row is tapped; releasing still goes through.
        if (pressed && (getParent() instanceof View) && ((View) getParent()).isPressed())
            return;
        super.setPressed(pressed);
    }

    public void setProfileImages(final ProfileImage pImage) {
        // Uses the comment-size image when no size is given.
        setProfileImages(pImage, ProfileImage.ImageType.COMMENT_IMAGE_SIZE);
    }

    public void setProfileImages(final ProfileImage pImage, final ProfileImage.ImageType pImageType) {
        // A null image clears the picture, draws a blank initial on palette color 0 (an empty id
        // hashes to 0) and hides the ribbon.
        if (pImage != null) {
            setProfileURL(pImage.getProfileImage(pImageType), pImage.getUserName(), pImage.getUserId());
            setRibbonURL(pImage.getRibbonImage());
        } else {
            setProfileURL(null, null, null);
            setRibbonURL(null);
        }
    }

    public void setGroupIcon(String pUrl) {
        // Loads straight into the picture without updating profileURL, the initial or its color.
        NuImageDownloadManager.setImage(pUrl, profileImage, 0, NuImageDownloadManager.Transform.FIT);
    }

    private void setProfileURL(String url, String userName, String userId) {
        if (url == null) {
            profileImage.setImageBitmap(null);
            changeColor(userName, userId);
        } else if (url.equals(profileURL)) {
            return;
        } else {
            NuImageDownloadManager.setImage(url, profileImage, 0, NuImageDownloadManager.Transform.FIT);

            changeColor(userName, userId);
        }
        profileURL = url;
    }

    private void changeColor(final String userName, final String userId) {
        // A missing name gives a space, so substring(0, 1) never fails; a missing id hashes as the
        // empty string.
        String nameString = Utils.isNullOrEmpty(userName) ? " " : userName;
        String idString = Utils.isNullOrEmpty(userId) ? "" : userId;
        text.setText(nameString.substring(0, 1).toUpperCase(Locale.getDefault()));
        // The remainder can be negative, so abs brings it into 0..35: id "a" hashes to 97, and 97
        // % 36 = 25 gives color 25; a hash of -37 gives -1, then index 1.
        mDrawable.getPaint().setColor(colorResIds[Math.abs(idString.hashCode() % colorResIds.length)]);
    }

    private void setRibbonURL(String url) {
        if (url == null) {
            // Nothing to do when the ribbon is already cleared.
            if (ribbonURL == null) {
                return;
            }

            ribbon.setVisibility(View.INVISIBLE);
        } else if (url.equals(ribbonURL)) {
            return;
        } else {
            // Made visible at once, then filled by the download manager.
            ribbon.setVisibility(View.VISIBLE);
            NuImageDownloadManager.setImage(url, ribbon, 0, NuImageDownloadManager.Transform.FIT);
        }
        ribbonURL = url;
    }

    private void setRibbonVisibleIfPopulated() {
        // Any non-null value counts, including the starting empty string, so the ribbon returns
        // unless the last setRibbonURL call passed null.
        if (ribbonURL != null) {
            ribbon.setVisibility(View.VISIBLE);
        }
    }

    public void setMode(final ProfileMode pMode) {
        // NONE, VIEW, POST and any other value restore the ribbon and hide the icon; LIKE,
        // COMMENT, FOLLOW, SHARE and SYSTEM hide the ribbon and show a matching icon, and SHARE
        // and SYSTEM use the same one.
        switch (pMode) {
            case NONE:
                setRibbonVisibleIfPopulated();
                overlay.setVisibility(View.INVISIBLE);
                break;
            case VIEW:
                setRibbonVisibleIfPopulated();
                overlay.setVisibility(View.INVISIBLE);
                break;
            case POST:
                setRibbonVisibleIfPopulated();
                overlay.setVisibility(View.INVISIBLE);
                break;
            case LIKE:
                ribbon.setVisibility(View.INVISIBLE);
                overlay.setImageResource(R.drawable.ico_like_activity);
                overlay.setVisibility(View.VISIBLE);
                break;
            case COMMENT:
                ribbon.setVisibility(View.INVISIBLE);
                overlay.setImageResource(R.drawable.ico_comments_activity);
                overlay.setVisibility(View.VISIBLE);
                break;
            case FOLLOW:
                ribbon.setVisibility(View.INVISIBLE);
                overlay.setImageResource(R.drawable.ico_follow_activity);
                overlay.setVisibility(View.VISIBLE);
                break;
            case SHARE:
                ribbon.setVisibility(View.INVISIBLE);
                overlay.setImageResource(R.drawable.ico_follow_share);
                overlay.setVisibility(View.VISIBLE);
                break;
            case SYSTEM:
                ribbon.setVisibility(View.INVISIBLE);
                overlay.setImageResource(R.drawable.ico_follow_share);
                overlay.setVisibility(View.VISIBLE);
                break;
            default:
                setRibbonVisibleIfPopulated();
                overlay.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
