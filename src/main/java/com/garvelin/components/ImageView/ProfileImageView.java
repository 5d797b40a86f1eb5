/*
 * Shows a user's avatar as a stack of views: a TextView with the user's initial on a coloured
 * oval, a downloaded profile image drawn over it, an optional ribbon image, and a hidden corner
 * overlay. setProfileImages feeds setProfileURL and setRibbonURL, which keep the last applied URLs
 * so a repeated URL causes no new download and no recolouring. changeColor chooses the letter from
 * the user name and the oval colour from a hash of the user id, so a given id always gets the same
 * colour. onMeasure scales the letter to the image width.
 */
package com.garvelin.components.ImageView;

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

import com.garvelin.framework.R;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Utils;

import java.util.Locale;

public class ProfileImageView extends FrameLayout
{
    public enum ProfileMode{ NONE, VIEW, POST, LIKE, COMMENT, FOLLOW, SHARE, SYSTEM }

	private TextView text;
    /**
     * Oval fill behind the initial letter; changeColor repaints it, and it is left null in the
     * layout editor, so the letter gets no background there.
     */
    private ShapeDrawable mDrawable;
	private ImageView profileImage;
	private ImageView ribbon;
	private ImageView overlay;

	/**
	 * Last URL passed to the image download; setProfileURL compares against it so repeated calls
	 * with the same URL do nothing.
	 */
	private String profileURL = "";
	private String ribbonURL = "";
	/**
	 * Static, so it is built once from the first instance's resources and the same LayoutParams
	 * object is reused by every later instance and child.
	 */
	private static FrameLayout.LayoutParams params = null;

	// This is a the set color
    private static final int[] colorResIds = new int[]
    {
        Color.parseColor("#337C84"),
        Color.parseColor("#47A974"),
        Color.parseColor("#EFCA52"),
        Color.parseColor("#D14C41"),
        Color.parseColor("#EF6DB2"),
        Color.parseColor("#ED474F"),
        Color.parseColor("#46A5A7"),
        Color.parseColor("#EC2A66"),
        Color.parseColor("#53BDE5"),
        Color.parseColor("#ECC032"),
        Color.parseColor("#387FBB"),
        Color.parseColor("#F5C135"),
        Color.parseColor("#4397DD"),
        Color.parseColor("#357A64"),
        Color.parseColor("#F5BF00"),
        Color.parseColor("#F19800"),
        Color.parseColor("#352A4E"),
        Color.parseColor("#6C3039"),
        Color.parseColor("#54C2B5"),
        Color.parseColor("#245C64"),
        Color.parseColor("#ED4287"),
        Color.parseColor("#52C199"),
        Color.parseColor("#A8D8AF"),
        Color.parseColor("#F7CD51"),
        Color.parseColor("#EF6D66"),
        Color.parseColor("#94CFB3"),
        Color.parseColor("#F2A136"),
        Color.parseColor("#EE603D"),
        Color.parseColor("#C0334E"),
        Color.parseColor("#A9234C"),
        Color.parseColor("#750F4B"),
        Color.parseColor("#97CD1E"),
        Color.parseColor("#59C4D3"),
        Color.parseColor("#540284"),
        Color.parseColor("#6100EC"),
        Color.parseColor("#BF37BE")
    };


	public ProfileImageView(Context context)
    {
		super(context);
		init(context);
	}

	public ProfileImageView(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		init(context);
	}

	public ProfileImageView(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs);
		init(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The measured width is only valid after super.onMeasure; for example, a 100px image width
		// gives 70px text.
		int size = this.profileImage.getMeasuredWidth();
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.7F);
	}

	// Initialize the view
	private void init(Context context)
    {
		setBackgroundResource(R.drawable.border_profile);

		if(params == null)
        {
			int margin = ((int) getResources().getDimension(R.dimen.multipane_quarter_padding));
			params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.CENTER);
			params.leftMargin = margin;
			params.rightMargin = margin;
			params.bottomMargin = margin;
			params.topMargin = margin;
		}

		// BezelImageView is assigned to an ImageView field, so only ImageView methods are used on
		// it here.
		profileImage = new BezelImageView(getContext());
		profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(profileImage, params);

        if (!isInEditMode())
        {
            this.mDrawable = new ShapeDrawable(new OvalShape());
		    this.mDrawable.getPaint().setColor(0);
        }

		text = new TextView(getContext());
		text.setBackgroundDrawable(this.mDrawable);
		text.setTextColor(getResources().getColor(android.R.color.white));
		text.setGravity(Gravity.CENTER);
		// Inserted at index 0 so the letter is drawn beneath the profile image and shows through
		// only while the image has no bitmap.
		addView(text, 0, params);

		ribbon = new ImageView(getContext());
		ribbon.setVisibility(View.INVISIBLE);
		ribbon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(ribbon, params);

		overlay = new ImageView(getContext());
		overlay.setVisibility(View.INVISIBLE);
		overlay.setImageResource(R.drawable.transparentColor);
		// Uses its own wrap-content params pinned to the bottom-right, not the shared inset
		// params.
		addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM));
	}

	// Set the current pressed state for the view
	@Override
	public void setPressed(boolean pPressed)
    {
		// A press is passed on only when it is a release, or when the parent is not a View or is
		// not itself pressed, so the avatar does not show a pressed state while its parent is
		// pressed.
		if ((!pPressed) || (!(getParent() instanceof View)) || (!((View)getParent()).isPressed())) {
			super.setPressed(pPressed);
		}
	}

	public void setProfileImages(ProfileImage pProfile, ProfileImage.ImageType pImageType)
	{
		// A null profile clears both the image and the ribbon, leaving a blank initial on the
		// first palette colour.
		if(pProfile != null)
		{
			this.setProfileURL(pProfile.getProfileImage(pImageType), pProfile.getUserName(), pProfile.getUserId());
			this.setRibbonURL(pProfile.getRibbonImage());
		}
		else
		{
			this.setProfileURL(null, null, null);
			this.setRibbonURL(null);
		}
	}
	
	public void setProfileImages(ProfileImage pProfile)
	{
		// Defaults to the comment-sized image.
		this.setProfileImages(pProfile, ProfileImage.ImageType.COMMENT_IMAGE_SIZE);
	}

    public void setGroupIcon(String url)
    {
        // Writes straight into profileImage without updating profileURL or the initial, so a later
        // setProfileImages with the previously stored URL returns early and leaves this icon in
        // place.
        NuImageDownloadManager.setImage(url, profileImage, 0, NuImageDownloadManager.Transform.FIT);
    }

	// Set the current profile URL, and either generate an initial or change the icon to that of the image downloaded
	private void setProfileURL(String pProfileURL, String pUserName, String pUserId)
	{
		if (pProfileURL == null)
		{
			// remove the set profileURL from the set profileImage
			this.profileImage.setImageBitmap(null);
			this.changeColor(pUserName, pUserId);
		}
        else if (!pProfileURL.equals(this.profileURL))
		{
			// Change the image for the drawable, and set the color
			NuImageDownloadManager.setImage(pProfileURL, this.profileImage, 0,
                    NuImageDownloadManager.Transform.FIT);
			this.changeColor(pUserName, pUserId);
		}
		else
        {
            // Same URL as last time: the image, letter and colour are left untouched even if the
            // name or id differ.
            return;
        }
		this.profileURL = pProfileURL;
	}

	private void changeColor(String pUserName, String pUserId)
	{
        // A single space keeps substring(0, 1) valid when the name is null or empty; the letter
        // then shows blank.
        String userName = " ";
        if(!Utils.isNullOrEmpty(pUserName))
        {
            userName = pUserName;
        }
        String userId = "";
        if(!Utils.isNullOrEmpty(pUserId))
        {
            userId = pUserId;
        }

        this.text.setText(userName.substring(0, 1).toUpperCase(Locale.getDefault()));

        // The remainder is taken before Math.abs, so it lies in -35..35 and becomes a valid index
        // 0..35; for example a hash of -40 gives -40 % 36 = -4, index 4. An empty id hashes to 0
        // and gets index 0.
        this.mDrawable.getPaint().setColor(colorResIds[Math.abs(userId.hashCode() % colorResIds.length)]);
	}

	private void setRibbonURL(String pRibbonURL)
	{
		if (pRibbonURL == null)
		{
			// The field starts non-null, so the first null call still hides the ribbon; after
			// that, further null calls return early.
			if(this.ribbonURL == null)
            {
                return;
            }

            this.ribbon.setVisibility(View.INVISIBLE);
		}
        else if (!pRibbonURL.equals(this.ribbonURL))
		{
            this.ribbon.setVisibility(View.VISIBLE);
            NuImageDownloadManager.setImage(pRibbonURL, ribbon, 0, NuImageDownloadManager.Transform.FIT);
		}
		else
        {
            return;
        }
		// Not reached on the early-return paths, so the stored URL changes only when visibility or
		// the image changed.
		this.ribbonURL = pRibbonURL;
	}

	private void setRibbonVisibleIfPopulated()
    {
		if(this.ribbonURL != null)
		{
			this.ribbon.setVisibility(View.VISIBLE);
		}
	}

	public void setMode(ProfileMode pMode)
    {
		// Every branch, including default, does the same thing: show the ribbon when a URL is
		// stored and hide the overlay.
		switch(pMode)
		{
			case NONE:
				this.setRibbonVisibleIfPopulated();
				this.overlay.setVisibility(View.INVISIBLE);
				break;
			case VIEW:
				this.setRibbonVisibleIfPopulated();
				this.overlay.setVisibility(View.INVISIBLE);
				break;
			case POST:
				this.setRibbonVisibleIfPopulated();
				this.overlay.setVisibility(View.INVISIBLE);
				break;
			default:
				this.setRibbonVisibleIfPopulated();
				this.overlay.setVisibility(View.INVISIBLE);
				break;
		}
	}
}
