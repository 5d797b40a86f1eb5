/*
 * Builds one suggestion card from a "type:value,value" string: a profile-completion prompt, a
 * suggested sticker, or a list of users to follow. init inflates the layout once and caches the
 * child views. setContent parses the string into mDataItems, resets the shared views and then sets
 * them up for the card type. It also stores the sticker and profile action that the click
 * listeners read later. Follow taps go through followListener and FollowUserListener. The
 * recommend card's follow-all link sends every listed value in one request and clears the static
 * FeedFragment.FollowAllStatus flag.
 */
package com.garvelin.main.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.api.FollowAllRequest;
import com.garvelin.api.user.FollowUserRequest;
import com.garvelin.api.user.UserGenericParser;
import com.garvelin.api.user.UserGetRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.main.home.discover.UserAdapter;
import com.garvelin.main.home.posts.FeedFragment;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.sticker_store.StickerStoreActivity;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.user.User;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.stickers.AnimationView;
import com.garvelin.stickers.AnimationViewManager;
import com.garvelin.stickers.StickerManager;
import com.garvelin.utils.Toaster;
import com.linearlistview.LinearListView;

import java.util.ArrayList;

public class SuggestCardView extends LinearLayout {
    private LinearLayout linearLayout;
    private TextView title;

    private Context context;
    /**
     * Values after the colon in the latest setContent string, in order; the same list backs the
     * user adapter and the follow-all request.
     */
    private ArrayList<String> mDataItems = new ArrayList<String>();
    private UserAdapter mUserAdapter;
    private LinearListView mListView;
    private ProfileFragment.ProfileAction profileAction;

    private ImageView image;
    private TextView instruction;
    private Button actionBtn;
    /**
     * Button drawable captured at inflation, so setContent can restore it after a sticker card
     * replaced it with the sticker store background.
     */
    private Drawable actionBtnBackground;

    private TextView Alltittle;

    private AnimationView animationView;
    private FrameLayout suggestedStickerFrame;
    private TextView suggestedStickerText;

    private ProfileImageView imageView;

    public SuggestCardView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SuggestCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // List-row params: full width, height of the content.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(android.R.color.white);
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(getContext()).inflate(R.layout.suggest_card, this);
        linearLayout = (LinearLayout) findViewById(R.id.suggest_card);
        title = (TextView) findViewById(R.id.title);

        Alltittle = (TextView) findViewById(R.id.all_follow);
        Alltittle.setVisibility(View.GONE);

        image = (ImageView) findViewById(R.id.image);
        instruction = (TextView) findViewById(R.id.instruction);
        actionBtn = (Button) findViewById(R.id.actionBtn);
        actionBtnBackground = actionBtn.getBackground();
        animationView = (AnimationView) findViewById(R.id.animationView);

        suggestedStickerFrame = (FrameLayout) findViewById(R.id.suggest_sticker_frame);
        suggestedStickerText = (TextView) findViewById(R.id.featured_sticker_text);
    }

    /**
     * Expects a card type, a colon, then comma-separated values; with no colon, the index 1 lookup
     * throws ArrayIndexOutOfBoundsException. For example, "complete_profile:2,3" gives type
     * complete_profile and items ["2","3"].
     */
    public void setContent(Context context, String postValue) {
        mListView = (LinearListView) findViewById(R.id.listview);

        String cardType = postValue.split(":")[0];
        String[] postValueArray = postValue.split(":")[1].split(",");
        // Cleared before refilling so a card given new content does not keep the values of its
        // previous content.
        mDataItems.clear();
        for (String value : postValueArray) {
            mDataItems.add(value);
        }

        // One params object is shared: the sticker branch changes its margins and gravity, then
        // passes it to setLayoutParams again so the changes take effect.
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.RIGHT;
        p.setMargins(0xC, 0xC, 0xC, 0xC);
        actionBtn.setLayoutParams(p);

        // Undoes what other card types change: the sticker branch swaps the card background and
        // button drawable and hides the title, and the recommend branch can show the follow-all
        // link.
        linearLayout.setBackgroundColor(Color.WHITE);
        actionBtn.setBackgroundDrawable(actionBtnBackground);
        Alltittle.setVisibility(View.GONE);
        suggestedStickerFrame.setVisibility(View.GONE);
        title.setVisibility(VISIBLE);
        // matches() must match the whole string; these patterns hold no regex special characters,
        // so each acts as an exact comparison.
        if (cardType.matches("complete_profile")) {
            title.setText(R.string.complete_your_profile);
            mListView.setVisibility(View.GONE);
            animationView.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            // Items are the step count, then the action code; non-numeric text throws
            // NumberFormatException and a missing second item throws IndexOutOfBoundsException.
            // Trace: "2,3" gives step 2, the 50 indicator image, and the background-photo button
            // with ADD_BACKGROUND.
            final int step = Integer.valueOf(mDataItems.get(0));
            int action = Integer.valueOf(mDataItems.get(1));

            // Step 0 shows only the 100 indicator image and hides both the instruction and the
            // button.
            if (step == 0) {
                instruction.setVisibility(View.GONE);
                actionBtn.setVisibility(View.GONE);
                image.setImageResource(R.drawable.progress_indicator_100);
            } else {
                instruction.setVisibility(View.VISIBLE);
                actionBtn.setVisibility(View.VISIBLE);
                instruction.setText(getResources().getQuantityString(R.plurals.you_are_n_steps_away_from_completing_your_profile, step, step));
                switch (step) {
                    case 1:
                        image.setImageResource(R.drawable.progress_indicator_75);
                        break;
                    case 2:
                        image.setImageResource(R.drawable.progress_indicator_50);
                        break;
                    case 3:
                        image.setImageResource(R.drawable.progress_indicator_25);
                        break;
                    case 4:
                        image.setImageResource(R.drawable.progress_indicator_00);
                        break;
                }
                // An action code outside 1 to 4 leaves the button text and profileAction as the
                // previous call set them.
                switch (action) {
                    case 1:
                        actionBtn.setText(R.string.add_your_bio);
                        profileAction = ProfileFragment.ProfileAction.ADD_BIO;
                        break;
                    case 2:
                        actionBtn.setText(R.string.add_your_voice_intro);
                        profileAction = ProfileFragment.ProfileAction.ADD_AUDIO;
                        break;
                    case 3:
                        actionBtn.setText(R.string.add_your_background_photo);
                        profileAction = ProfileFragment.ProfileAction.ADD_BACKGROUND;
                        break;
                    case 4:
                        actionBtn.setText(R.string.add_your_user_photo);
                        profileAction = ProfileFragment.ProfileAction.ADD_IMAGE;
                        break;
                }
                // profileActionListener reads profileAction at click time, so it uses whatever the
                // latest setContent chose.
                actionBtn.setOnClickListener(profileActionListener);
            }
        } else if (cardType.matches("sticker")) {
            linearLayout.setBackgroundResource(R.drawable.sticker_background);
            title.setText(R.string.your_suggested_sticker);
            mListView.setVisibility(View.GONE);

            // Item 1 is the cache key in pack$$name form, the form
            // ObjectLruCache.addStickerToMemoryCache builds; on a miss mSticker is null and
            // nothing is set up or downloaded.
            mSticker = ObjectLruCache.getStickerFromMemCache(mDataItems.get(1));
            if (mSticker != null) {
                if (mSticker.isComplete()) {
                    animationView.setVisibility(View.VISIBLE);
                    animationView.setupSticker(mSticker);
                } else {
                    animationView.setVisibility(View.GONE);
                    // An incomplete sticker is queued with StickerManager, and this call leaves
                    // the animation view hidden.
                    StickerManager.getInstance().addDownload(mSticker);
                }
            }

            title.setVisibility(GONE);
            suggestedStickerFrame.setVisibility(VISIBLE);
            // setRotation needs API 11 (Honeycomb); older versions rotate with a view animation,
            // and setFillAfter keeps the rotated pose after it ends.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Animation animRotate = AnimationUtils.loadAnimation(context, R.anim.rotate_45);
                animRotate.setFillAfter(true);
                suggestedStickerText.startAnimation(animRotate);
                suggestedStickerText.setVisibility(VISIBLE);
            } else {
                suggestedStickerText.setRotation(45);
            }

            animationView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    togglePlayback();
                }
            });

            actionBtn.setVisibility(View.VISIBLE);
            actionBtn.setBackgroundResource(R.drawable.stickerstore_button);
            // Sticker cards center the button and take vertical margins from dimension resources;
            // getDimension returns pixels as a float, which the cast truncates.
            p.setMargins(0xC,
                    (int) getResources().getDimension(R.dimen.sticker_actionBtn_marginTop),
                    0xC,
                    (int) getResources().getDimension(R.dimen.sticker_actionBtn_marginBottom));
            p.gravity = Gravity.CENTER_HORIZONTAL;
            actionBtn.setLayoutParams(p);
            actionBtn.setText(R.string.view_sticker_pack);
            // The click casts the hosting context to HomeActivity, calls setShowTab(true), then
            // opens the store for the sticker's pack.
            actionBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((HomeActivity) getContext()).setShowTab(true);
                    // A sticker not in the memory cache still names its pack in the cache key.
                    StickerStoreActivity.start(getContext(), mSticker != null ? mSticker.getPackName()
                            : mDataItems.get(1).split("\\$\\$")[0]);
                }
            });
        } else {
            // Every type not handled above is treated as a user list; the card type goes to the
            // adapter along with the values.
            mUserAdapter = new UserAdapter(context, R.layout.list_item_user, mDataItems,
                    cardType);

            mUserAdapter.setFollowListener(followListener);
            mListView.setAdapter(mUserAdapter);

            if (cardType.matches("recommend")) {
                title.setText(R.string.suggested_users_to_follow);

                // FollowAllStatus is static, so once any recommend card's follow-all link is used,
                // later setContent calls on every card leave the link hidden.
                if(FeedFragment.FollowAllStatus == true){
                    Alltittle.setVisibility(View.VISIBLE);
                }

                Alltittle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                       FollowAll();
                       Alltittle.setVisibility(View.GONE);
                       FeedFragment.FollowAllStatus = false;
                    }
                });

            } else if (cardType.matches("contact")) {
                title.setText(R.string.your_contacts_friend_matches);
            } else if (cardType.matches("facebook")) {
                title.setText(R.string.your_facebook_follower_matches);
            } else if (cardType.matches("twitter")) {
                title.setText(R.string.your_twitter_follower_matches);
            }

            mListView.setVisibility(VISIBLE);
            animationView.setVisibility(View.GONE);
            actionBtn.setVisibility(View.GONE);
        }

        // Only the profile card uses the image and instruction, so every other type hides them
        // here rather than in each branch.
        if (!cardType.matches("complete_profile")) {
            image.setVisibility(View.GONE);
            instruction.setVisibility(View.GONE);
        }
    }

    protected AnimationViewManager mManager;
    protected Sticker mSticker;

    /**
     * Stops the animation if it is playing; otherwise a new AnimationViewManager plays mSticker,
     * the sticker stored by the latest setContent.
     */
    public void togglePlayback() {
        if (animationView.ifPlaying()) {
            animationView.stopRendering();
        } else {
            mManager = new AnimationViewManager();
            mManager.playAnimationView(animationView, mSticker);
        }
    }

    /**
     * Each tap sends two requests: a fetch of the current user, which has no listener attached,
     * and a follow of the User stored as the tapped view's tag, whose result reaches
     * FollowUserListener.
     */
    private OnClickListener followListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            RequestBuilder.request(new UserGetRequest().setMe())
                    .parsedBy(new UserGenericParser())
                    .go();

            User user = (User) v.getTag();
            RequestBuilder
                    .request(new FollowUserRequest(user))
                    .parsedBy(new UserGenericParser())
                    .notifying(new FollowUserListener())
                    .within(v)
                    .go();
        }
    };

    /**
     * Casts the hosting context to BubblyActivity, so any other context throws ClassCastException.
     * It opens the current user's own profile with the action chosen in setContent.
     */
    private OnClickListener profileActionListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            BubblyActivity activity = (BubblyActivity) SuggestCardView.this.getContext();
            String userId = BubblyApplication.getInstance().getCurrentUserId();
            ProfileFragment.startByUserId(activity, userId, profileAction);
        }
    };

    /**
     * Sends specific server error codes to the premium purchase screen or a toast, and leaves the
     * others to the parent handler; on success it redraws the adapter's rows.
     */
    private class FollowUserListener extends SimpleParseCompletedListener {
        @Override
        public void onError(Context context, int errorCode) {
            switch (errorCode) {
                case 556:
                    PremiumPurchaseActivity.start(context);
                    break;

                case 577:
                    Toaster.toast(R.string.action_blocked_message);
                    break;

                case 583:
                    Toaster.toastLong(R.string.purchase_without_msisdn);

                default:
                    super.onError(context, errorCode);
                    break;
            }
        }

        @Override
        public void onSuccess(Context context) {
            mUserAdapter.notifyDataSetChanged();
        }
    }

    //Following All mechanism
    void FollowAll()
    {
        // Sends all card values in one request with no result listener, so the toast confirms only
        // that the request was submitted.
        RequestBuilder.request(new FollowAllRequest(mDataItems)).go();
        Toaster.toast("Your request has been submitted. It will take some time");
    }

}
