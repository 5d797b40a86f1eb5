/*
 * Builds list rows showing a user: an id is resolved through the in-memory user cache, falling
 * back to a request whose cached result is read back, and the resulting User fills a row. Each
 * getView inflates a new row and points the widget fields at it, so setFollowButton and
 * setFollowingButton act on the row most recently built. Checkbox ticks add and remove ids in the
 * set held by UserListFragment.mNewConversationUser, which rows read to restore their state. The
 * card type set before getView picks the layout and hides fields; the context decides between
 * conversation-picker, read-only and follow-button modes.
 */
package com.garvelin.main.home.discover;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.api.user.UserGenericParser;
import com.garvelin.api.user.UserGetRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.main.home.conversations.NewConversationActivity;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.shared.Product;
import com.garvelin.model.user.User;
import com.garvelin.net.CachedResponseHandler;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.Utils;

import java.util.Locale;

public class UserView {

    private TextView tvUsername;
    private TextView tvFollowers;
    private ImageView ivCountryFlag;
    private TextView btnFollow;
    private ProfileImageView rivProfileImage;
    private LinearLayout userList;

    /**
     * The empty default matches none of the card names, so nothing extra is hidden;
     * setCardType(null) skips the card checks altogether.
     */
    private String cardType = "";

    /**
     * One listener serves every checkbox, so it finds the user through the tag, which the
     * four-argument getView sets before attaching it.
     */
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                UserListFragment.mNewConversationUser.add(((User) buttonView.getTag()).getId());
            } else {
                UserListFragment.mNewConversationUser.remove(((User) buttonView.getTag()).getId());
            }
        }
    };

    public void setCardType(String type){
        cardType = type;
    }

    /**
     * If the id is not in the memory cache, a request is built and cacheOnly() is called, and the
     * cache is read again. A User that is still missing is replaced by an empty User, so a row is
     * always returned.
     */
    public View getView(final Context context, String userId, View.OnClickListener followListener) {

        User profile = ObjectLruCache.getUserByIdFromMemCache(userId);
        if (profile == null) {
            CachedResponseHandler handler = RequestBuilder.request(new UserGetRequest().setUserId(userId))
                    .parsedBy(new UserGenericParser())
                    .go();

            handler.cacheOnly();

            profile = ObjectLruCache.getUserByIdFromMemCache(userId);
            if (profile == null) {
                return getView(context, new User(), followListener);
            }
        }
        return getView(context, profile, followListener);
    }

    /**
     * Inflates list_item_user without a parent, always with the plain layout, and has no checkbox.
     */
    public View getView(final Context context, final User user, View.OnClickListener followListener) {
        final View v;
        v = LayoutInflater.from(context).inflate(R.layout.list_item_user, null);
        tvUsername = (TextView) v.findViewById(R.id.user_name);
        tvFollowers = (TextView) v.findViewById(R.id.user_followers);
        btnFollow = (TextView) v.findViewById(R.id.user_follow);
        ivCountryFlag = (ImageView) v.findViewById(R.id.user_flag);
        rivProfileImage = (ProfileImageView) v.findViewById(R.id.user_profile_image);
        userList = (LinearLayout) v.findViewById(R.id.user_list);

        // The display name is used when it is set; when it is null or empty, the username is used
        // instead.
        if (!Utils.isNullOrEmpty(user.getDisplayName())) {
            tvUsername.setText(user.getDisplayName());
        } else {
            tvUsername.setText(user.getUserName());
        }

        // The drawable name is built from the country code, so "US" looks up flag_us. Locale.US
        // keeps the lowercasing the same on every device locale.
        if (user.getCountryCode() != null) {
            ivCountryFlag.setImageResource(context.getResources()
                    .getIdentifier("flag_" + user.getCountryCode().toLowerCase(Locale.US), "drawable",
                            context.getPackageName()));

        }

        // A null user type leaves whatever compound drawable the inflated layout had.
        if (user.getUserType() != null) {
            if (user.getUserType().equals(User.UserType.USER_TYPE_PREMIUM)) {
                tvUsername.setCompoundDrawablesWithIntrinsicBounds(R.drawable.premium_star, 0, 0, 0);
            } else {
                tvUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        // The conversation picker hides the follow button and flag. A null listener gives a
        // read-only row with a flag. Otherwise the follower count and a follow button are shown.
        if (context instanceof NewConversationActivity) {
            tvFollowers.setText(user.getDisplayName());
            btnFollow.setVisibility(View.GONE);
            ivCountryFlag.setVisibility(View.GONE);
        } else if (followListener == null) {
            tvFollowers.setText(user.getDisplayName());
            btnFollow.setVisibility(View.GONE);
            ivCountryFlag.setVisibility(View.VISIBLE);
        } else {
            btnFollow.setVisibility(View.VISIBLE);
            ivCountryFlag.setVisibility(View.VISIBLE);

            // The count arrives as a string: exactly "1" takes the singular string unchanged, and
            // any other value goes through User.getTrimValue into the plural string.
            if (user.getFollowerCount() != null) {
                if (user.getFollowerCount().equals("1")) {
                    tvFollowers.setText(context.getResources().getString(R.string.number_count_follower, user.getFollowerCount()));
                } else {
                    tvFollowers.setText(context.getResources().getString(R.string.number_count_followers,
                            User.getTrimValue(user.getFollowerCount())));
                }
            }

            // The tag lets the shared followListener tell which user's button was tapped.
            btnFollow.setTag(user);
            btnFollow.setOnClickListener(followListener);

            // The checks are ordered so the current user's own row wins over the blocked and
            // followed states. Only rows that pass all three get a follow button, which shows the
            // product price when the user has a product.
            if (Utils.isStringEqual(user.getId(), BubblyApplication.getInstance().getCurrentUserId())) {
                setFollowingButton(R.string.thats_you, false);
                // These lines run after setFollowingButton, so they override its colour and
                // clickability to make the row a plain grey label.
                btnFollow.setTextColor(context.getResources().getColor(R.color.caption_gray));
                btnFollow.setClickable(false);
                btnFollow.setBackgroundColor(Color.argb(0, 0, 0, 0));
            } else if (user.isBlocked()) {
                setFollowingButton(R.string.blocked_cap, true);
            } else if (user.isFollowed()) {
                setFollowingButton(R.string.unfollow_cap, false);
            } else {
                Product product = user.getProduct();
                if (product == null) {
                    setFollowButton(R.string.follow_cap, null);
                } else {
                    setFollowButton(R.string.product_follow_cap, product.getPrice());
                }
            }
        }

        rivProfileImage.setProfileImages(user);
        final User thisUser = user;
        // The cast runs for every context, not only HomeActivity, so the context must be a
        // BubblyActivity or a ClassCastException is thrown.
        final BubblyActivity bubblyActivity = (BubblyActivity) context;
        // Profile taps are wired only inside HomeActivity; in other activities the picture and row
        // have no click handler from here.
        if (context instanceof HomeActivity) {
            rivProfileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BubblyApplication.getInstance().logAnalyticEvent("PROFILE_TAP");
                    ProfileFragment.startByUserId(bubblyActivity, thisUser.getUserId());
                }
            });
            userList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BubblyApplication.getInstance().logAnalyticEvent("PROFILE_TAP");
                    ProfileFragment.startByUserId(bubblyActivity, thisUser.getUserId());
                }
            });
        }

        // The card type is applied last so its visibility changes override the mode above. In this
        // variant "recommend" keeps the followers line but replaces its text with the recommend
        // reason. The patterns contain no regex metacharacters, so matches acts as whole-string
        // equality.
        if (cardType != null) {
            if (cardType.matches("recommend")) {
                tvFollowers.setText(user.getRecommendReason());
                ivCountryFlag.setVisibility(View.GONE);
            } else if (cardType.matches("contact")){
                tvFollowers.setVisibility(View.GONE);
                ivCountryFlag.setVisibility(View.GONE);
            } else if (cardType.matches("facebook")){
                tvFollowers.setVisibility(View.GONE);
                ivCountryFlag.setVisibility(View.GONE);
            } else if (cardType.matches("twitter")){
                tvFollowers.setVisibility(View.GONE);
                ivCountryFlag.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Same lookup as the three-argument version, but it passes the parent on, so the inflated row
     * gets the parent's layout params.
     */
    public View getView(Context context, String userId, View.OnClickListener followListener,
            ViewGroup parent) {

        User profile = ObjectLruCache.getUserByIdFromMemCache(userId);
        if (profile == null) {
            CachedResponseHandler handler = RequestBuilder.request(new UserGetRequest().setUserId(userId))
                    .parsedBy(new UserGenericParser())
                    .go();

            handler.cacheOnly();

            profile = ObjectLruCache.getUserByIdFromMemCache(userId);
            if (profile == null) {
                return getView(context, new User(), followListener, parent);
            }
        }
        return getView(context, profile, followListener, parent);
    }

    /**
     * The row is inflated against the parent with attachToRoot false; the list attaches it itself.
     */
    public View getView(Context context, User user, View.OnClickListener followListener,
            ViewGroup parent) {
        final View v;
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        // Only "recommend" selects the suggest-card layout. Any other type, or null, uses
        // list_item_user.
        if (cardType != null) {
            if (cardType.matches("recommend")) {
                v = mLayoutInflater.inflate(R.layout.list_item_user_suggest_card_view, parent, false);
            } else {
                v = mLayoutInflater.inflate(R.layout.list_item_user, parent, false);
            }
        } else {
            v = mLayoutInflater.inflate(R.layout.list_item_user, parent, false);
        }

        tvUsername = (TextView) v.findViewById(R.id.user_name);
        tvFollowers = (TextView) v.findViewById(R.id.user_followers);
        btnFollow = (TextView) v.findViewById(R.id.user_follow);
        ivCountryFlag = (ImageView) v.findViewById(R.id.user_flag);
        rivProfileImage = (ProfileImageView) v.findViewById(R.id.user_profile_image);
        userList = (LinearLayout) v.findViewById(R.id.user_list);
        // Both layouts must contain userCheckBox, since it is used without a null check.
        CheckBox userCheckBox = (CheckBox) v.findViewById(R.id.userCheckBox);
        userCheckBox.setTag(user);

        // The checked state is set before the listener is attached, so restoring it from the
        // shared set does not add or remove the id again.
        if (UserListFragment.mNewConversationUser.contains(user.getId())) {
            userCheckBox.setChecked(true);
        } else {
            userCheckBox.setChecked(false);
        }

        userCheckBox.setOnCheckedChangeListener(myCheckChangList);

        if (!Utils.isNullOrEmpty(user.getDisplayName())) {
            tvUsername.setText(user.getDisplayName());
        } else {
            tvUsername.setText(user.getUserName());
        }

        if (user.getCountryCode() != null) {
            ivCountryFlag.setImageResource(context.getResources()
                    .getIdentifier("flag_" + user.getCountryCode().toLowerCase(Locale.US), "drawable",
                            context.getPackageName()));

        }

        if (user.getUserType() != null) {
            if (user.getUserType().equals(User.UserType.USER_TYPE_PREMIUM)) {
                tvUsername.setCompoundDrawablesWithIntrinsicBounds(R.drawable.premium_star, 0, 0, 0);
            } else {
                tvUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        if (context instanceof NewConversationActivity) {
            tvFollowers.setText(user.getDisplayName());
            btnFollow.setVisibility(View.GONE);
            ivCountryFlag.setVisibility(View.GONE);
            // Only the conversation picker makes the checkbox visible; the other modes leave it as
            // the layout declares it.
            userCheckBox.setVisibility(View.VISIBLE);
        } else if (followListener == null) {
            tvFollowers.setText(user.getDisplayName());
            btnFollow.setVisibility(View.GONE);
            ivCountryFlag.setVisibility(View.VISIBLE);
        } else {
            btnFollow.setVisibility(View.VISIBLE);
            ivCountryFlag.setVisibility(View.VISIBLE);

            if (user.getFollowerCount() != null) {
                if (user.getFollowerCount().equals("1")) {
                    tvFollowers.setText(context.getResources().getString(R.string.number_count_follower, user.getFollowerCount()));
                } else {
                    tvFollowers.setText(context.getResources().getString(R.string.number_count_followers,
                            User.getTrimValue(user.getFollowerCount())));
                }
            }

            btnFollow.setTag(user);
            btnFollow.setOnClickListener(followListener);

            if (Utils.isStringEqual(user.getId(), BubblyApplication.getInstance().getCurrentUserId())) {
                setFollowingButton(R.string.thats_you, false);
                btnFollow.setTextColor(context.getResources().getColor(R.color.caption_gray));
                btnFollow.setClickable(false);
                btnFollow.setBackgroundColor(Color.argb(0, 0, 0, 0));
            } else if (user.isBlocked()) {
                setFollowingButton(R.string.blocked_cap, true);
            } else if (user.isFollowed()) {
                setFollowingButton(R.string.unfollow_cap, false);
            } else {
                Product product = user.getProduct();
                if (product == null) {
                    setFollowButton(R.string.follow_cap, null);
                } else {
                    setFollowButton(R.string.product_follow_cap, product.getPrice());
                }
            }
        }

        rivProfileImage.setProfileImages(user);
        final User thisUser = user;
        final BubblyActivity bubblyActivity = (BubblyActivity) context;
        if (context instanceof HomeActivity) {
            rivProfileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BubblyApplication.getInstance().logAnalyticEvent("PROFILE_TAP");
                    ProfileFragment.startByUserId(bubblyActivity, thisUser.getUserId());
                }
            });
            userList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BubblyApplication.getInstance().logAnalyticEvent("PROFILE_TAP");
                    ProfileFragment.startByUserId(bubblyActivity, thisUser.getUserId());
                }
            });
        }

        // Unlike the three-argument variant, "recommend" here hides the followers line instead of
        // showing the recommend reason.
        if (cardType != null) {
            if (cardType.matches("recommend")) {
                tvFollowers.setVisibility(View.GONE);
                ivCountryFlag.setVisibility(View.GONE);
            } else if (cardType.matches("contact")){
                tvFollowers.setVisibility(View.GONE);
                ivCountryFlag.setVisibility(View.GONE);
            } else if (cardType.matches("facebook")){
                tvFollowers.setVisibility(View.GONE);
                ivCountryFlag.setVisibility(View.GONE);
            } else if (cardType.matches("twitter")){
                tvFollowers.setVisibility(View.GONE);
                ivCountryFlag.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Styles the button for a follow action. When a price is given, it is formatted into the
     * string resource; otherwise the resource text is shown as is.
     */
    private void setFollowButton(int resId, String price) {
        btnFollow.setBackgroundResource(R.drawable.follow_button);
        btnFollow.setTextColor(btnFollow.getResources()
                .getColor(android.R.color.white));
        if (price == null) {
            btnFollow.setText(resId);
        } else {
            btnFollow.setText(btnFollow.getResources().getString(resId, price));
        }
        btnFollow.setClickable(true);
    }

    /**
     * Styles the button for an existing relation. A blocked user gets a non-clickable button, and
     * the transparent colour replaces the unfollow background drawable.
     */
    private void setFollowingButton(int resId, boolean isBlocked) {
        btnFollow.setBackgroundResource(R.drawable.unfollow_button);
        btnFollow.setTextColor(btnFollow.getResources()
                .getColor(R.color.button_blue));
        btnFollow.setText(resId);
        if (isBlocked) {
            btnFollow.setClickable(false);
            btnFollow.setBackgroundColor(Color.argb(0, 0, 0, 0));
        } else {
            btnFollow.setClickable(true);
        }
    }
}
