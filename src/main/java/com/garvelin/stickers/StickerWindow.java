/*
 * Drives a popup sticker keyboard that opens above a bottom bar. onCreateView inflates and
 * measures the layout, builds the PopupWindow, binds its views, hooks the bar's sticker button and
 * loads packs from StickerManager or requests them. Two pagers cooperate: the pack pager's
 * navigateToSticker callback sets mCurrentSetIdx and builds an animation pager for that pack. The
 * animation pager's previewAnimation callback sets mCurrentStickerIdx and shows a preview overlay,
 * and onSelectClick uses both indices to pass the chosen sticker to
 * StickerWindowInterface.addSticker. onCreateView has to run before the lifecycle, click and
 * back-key methods, because they dereference the views and the popup it creates.
 */
package com.garvelin.stickers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.garvelin.R;
import com.garvelin.api.stickers.StickersGetParser;
import com.garvelin.api.stickers.StickersGetRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.sticker_store.StickerStoreActivity;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.net.CachePragma;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Logger;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.SensitiveViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StickerWindow {

    private BubblyActivity mBubblyActivity;
    /**
     * Index of the pack shown in the animation pager, or -1 when none is chosen; stickerClick only
     * navigates when the requested index differs from it.
     */
    private int mCurrentSetIdx = -1;
    /**
     * Index of the previewed sticker within the current pack, read by onSelectClick and by a
     * replay from the preview view.
     */
    private int mCurrentStickerIdx = -1;
    private PopupWindow mStickerWindow;
    private StickerPagerAdapter mAdapter;
    private ViewGroup mBottomBar;
    private StickerWindowInterface mWindowInterface;
    private AnimationViewManager mAnimationViewManager;
    /**
     * The layout's natural height, used both as the popup height and to compute its vertical
     * position.
     */
    private int mStickerWindowHeight;
    /**
     * Selects which pair of button drawables the sticker button shows, for the message context
     * versus the comment context.
     */
    private boolean isMessage = false;
    private ImageButton mButtonSticker;
    @InjectView(R.id.stickerKeyboardLayout) RelativeLayout mStickerLayout;
    @InjectView(R.id.animationPager) SensitiveViewPager mAnimationPager;
    private AnimationPagerAdapter mAnimationPagerAdapter;
    private PageIndicator mAnimationPagerIndicator;
    @InjectView(R.id.animationPreview) AnimationView mAnimationView;
    @InjectView(R.id.sticker_pane_pager) SensitiveViewPager mPager;
    @InjectView(R.id.btnSelect) View btnSelect;
    @InjectView(R.id.btnCancel) View btnCancel;
    @InjectView(R.id.animationSeparator) View separator;

    public StickerWindow(BubblyActivity activity,
                         AnimationViewManager animationViewManager,
                         StickerWindowInterface windowInterface) {
        mBubblyActivity=activity;
        mAnimationViewManager = animationViewManager;
        mWindowInterface=windowInterface;
    }

    public StickerWindow(BubblyActivity activity, StickerWindowInterface windowInterface) {
        mBubblyActivity = activity;
        mAnimationViewManager = new AnimationViewManager();
        mWindowInterface = windowInterface;
    }

    public void onCreateView(LayoutInflater inflater, ViewGroup container,
            ViewGroup bottomBar, Boolean isMessage) {
        this.isMessage = isMessage;
        this.onCreateView(inflater, container, bottomBar);
    }

    public void onCreateView(LayoutInflater inflater, ViewGroup container,
            ViewGroup bottomBar) {
        mBottomBar = bottomBar;
        View stickerLayout = inflater.inflate(R.layout.view_sticker_keyboard,
                container, false);
        // A measure spec of 0 is UNSPECIFIED for both axes, so the measured height is whatever the
        // layout asks for without constraint.
        stickerLayout.measure(0, 0);
        mStickerWindowHeight = stickerLayout.getMeasuredHeight();
        // The final true makes the popup focusable, so it takes key events while it is shown.
        mStickerWindow = new PopupWindow(stickerLayout, ContextUtils.getScreenWidth(),
                mStickerWindowHeight, true);
        // A transparent background lets the popup react to touches outside it together with
        // setOutsideTouchable.
        mStickerWindow.setBackgroundDrawable(mBubblyActivity.getResources().getDrawable(R.drawable.transparent));
        mStickerWindow.setOutsideTouchable(true);
        // Runs however the popup is closed, including outside taps, so the preview overlay is
        // always hidden and the bar button drops its selected look.
        mStickerWindow.setOnDismissListener(new  PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                prepareDismissStickerPane();
                if(isMessage)
                {
                    mButtonSticker.setImageResource(R.drawable.stickerinside_button);
                }
                else
                {
                    mButtonSticker.setImageResource(R.drawable.sticker_button);
                }
            }
        });

        // Binding must happen before the next lines, which register mAnimationView and depend on
        // the other injected fields.
        ButterKnife.inject(this, stickerLayout);

        // The toggle button belongs to the bottom bar passed in, not to the popup layout.
        mButtonSticker = (ImageButton) bottomBar.findViewById(R.id.post_bottom_btn_sticker);
        mButtonSticker.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onStickerButtonClick();
            }
        });

        mAnimationViewManager.addAnimationView(mAnimationView);
        mAnimationPagerIndicator = (PageIndicator) stickerLayout.findViewById(R.id.animationPagerIndicator);

        StickerManager stickerManager = StickerManager.getInstance();
        List<StickerPack> stickerPacks = stickerManager.getUserStickerPacks();
        // With no cached packs, the pager is only filled once GetStickersListener receives a
        // response.
        if (stickerPacks == null || stickerPacks.size() <= 0) {
            // Sticker packs are empty, request them from the server
            try {
                RequestBuilder.request(new StickersGetRequest())
                        .parsedBy( new StickersGetParser() )
                        .notifying(new GetStickersListener())
                        .within(mBubblyActivity)
                        .cachePragma( CachePragma.CACHE_THEN_SERVER )
                        .go();
            } catch (NullPointerException e) {
                // A NullPointerException from building the request is logged and swallowed,
                // leaving the pack pager without an adapter.
                Logger.w(this, "Cannot get stickers - The activity is invalid");
            }
        } else {
            loadStickerPacks( stickerPacks );
        }
    }

    /**
     * Receives the parsed packs, using "packs" as the key passed to the base listener.
     */
    private class GetStickersListener extends SingleObjectParseCompletedListener<ArrayList<StickerPack>> {
        GetStickersListener() {
            super("packs");
        }

        @Override
        public void onReceived(Context context, ArrayList<StickerPack> stickerPacks) {
            // The list delivered to this callback is ignored; packs are read again from
            // StickerManager, so the pager reflects whatever the manager holds.
            List<StickerPack> userStickerPacks = StickerManager.getInstance().getUserStickerPacks();
            loadStickerPacks( userStickerPacks );
        }

    }

    /**
     * When both adapters exist, the last shown pack is looked up by name among the current packs.
     * For example, if it moved from index 2 to 1, the pack adapter is pointed at 1. If it is gone,
     * the pack adapter is rebuilt and the first pack is selected.
     */
    public void onResume() {
        if (mAdapter != null && mAnimationPagerAdapter != null) {
            // Get sticker packs from the SM
            List<StickerPack> packs = StickerManager.getInstance().getUserStickerPacks();

            // Try to locate the pack we were using before
            int index = -1;
            String currentPackName = mAnimationPagerAdapter.getCurrentPack();
            for (StickerPack pack : packs) {
                if (pack.getName().equals(currentPackName)) {
                    index = packs.indexOf(pack);
                    break;
                }
            }

            // If the pack is no longer available, the pager adapter is rebuilt.
            // If it moved, the adapter is pointed at its new position.
            if (index == -1) {
                // Resetting to -1 guarantees the stickerClick(0) below passes its index check and
                // actually navigates.
                mCurrentSetIdx = -1;
                mAdapter = new StickerPagerAdapter(mBubblyActivity, packs, this.stickerAdapterInterface);
                mPager.setAdapter(mAdapter);
                if (!packs.isEmpty()) {
                    stickerClick(0);
                }
            } else if (index != mAdapter.getSelectedItem()) {
                // Changed position only, set pager to new position
                mCurrentSetIdx = index;
                mAdapter.setSelectedItem(index);
            }
            mAdapter.notifyDataSetChanged();
            // Swiping is allowed only with more than two packs: 3 enables it, 2 disables it.
            mPager.setEnabled(mAdapter.getCount()>2);
        } else if (mAdapter != null && mAdapter.getCount() > 0) {
            stickerClick(0);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onPause() {
        if (mStickerWindow != null && mStickerWindow.isShowing()) {
            // A visible preview is hidden while pausing, so the window reopens without a stale
            // overlay.
            if(mAnimationView.getVisibility()==View.VISIBLE)
            {
                mAnimationView.setVisibility(View.INVISIBLE);
                btnSelect.setVisibility(View.INVISIBLE);
                btnCancel.setVisibility(View.INVISIBLE);
                separator.setVisibility(View.INVISIBLE);
                mStickerLayout.setBackgroundColor(mBubblyActivity.getResources().getColor(android.R.color.transparent));
            }
            mAnimationView.stopRendering();
        }
        // Destroyed even when the popup is closed, so mAnimationView must already be bound.
        mAnimationView.destroy();
    }

    public void onDestroy() {
        if (mStickerWindow != null && mStickerWindow.isShowing()) {
            mStickerWindow.dismiss();
        }
        // The injected constructor argument may be null, unlike the one created in the
        // two-argument constructor.
        if(mAnimationViewManager!=null)
            mAnimationViewManager.cleanupAnimationViews();
    }

    @SuppressWarnings("deprecation")
    void onStickerButtonClick() {
        InputMethodManager imm;

        mBubblyActivity.logAnalyticEvent("COMMENTBAR_STICKER_TAP");
        // The soft keyboard is hidden first so it does not overlap the popup that appears above
        // the bar.
        imm = (InputMethodManager) mBubblyActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mButtonSticker.getWindowToken(), 0);

        if (mStickerWindow != null && mStickerWindow.isShowing()) {
            mStickerWindow.dismiss();
            if(isMessage)
            {
                mButtonSticker.setImageResource(R.drawable.stickerinside_button);
            }
            else
            {
                mButtonSticker.setImageResource(R.drawable.sticker_button);
            }

        } else {
            mBubblyActivity.logAnalyticEvent("STICKER_PANE_PLUS");
            if(DeviceStore.getStickerUpgradePopupShown()) showStickerWindow();
            else {
                // The flag is stored before the dialog shows, so the dialog appears once; if it is
                // dismissed without OK, the popup stays closed until the next tap.
                DeviceStore.setStickerUpgradePopupShown(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(mBubblyActivity);
                builder.setMessage(R.string.upgrade_popup)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showStickerWindow();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Opens the popup when the pack pager has pages, otherwise sends the user to the store.
     */
    private void showStickerWindow() {
        if (mPager.getAdapter() != null && mPager.getAdapter().getCount() > 0) {
            // Places the popup's top so that its bottom meets the bar's top: a 1920 screen, a 150
            // bar and a 600 window give 1170.
            int y_offset = ContextUtils.getScreenHeight() - mBottomBar.getHeight() - mStickerWindowHeight;
            mStickerLayout.setBackgroundColor(mBubblyActivity.getResources().getColor(android.R.color.transparent));
            mStickerWindow.showAtLocation(mBottomBar, Gravity.NO_GRAVITY, 0, y_offset);
            if(isMessage)
            {
                mButtonSticker.setImageResource(R.drawable.mbar_sticker_btn_selected);
            }
            else
            {
                mButtonSticker.setImageResource(R.drawable.comment_sticker_select_btn);
            }
        }
        else
        {
            StickerStoreActivity.start(mBubblyActivity);
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.animationPreview)
    void onAnimationPreviewClick(View v) {
        // A tap toggles playback, and when nothing is playing the sticker at mCurrentStickerIdx is
        // replayed.
        if(mAnimationView.ifPlaying())
        {
            mAnimationView.stopRendering();
        }
        else
        {
            animationPagerInterface.previewAnimation(mCurrentStickerIdx);
        }
    }

    @OnClick(R.id.sticker_pane_add)
    void onStickerPaneClick(View v) {
        mBubblyActivity.startActivity(new Intent(mBubblyActivity, StickerStoreActivity.class));
    }

    @OnClick(R.id.btnSelect)
    void onSelectClick(View v) {
        // Dismissing also runs the dismiss listener, which resets the preview and sets the same
        // icon.
        mStickerWindow.dismiss();
        if(isMessage)
        {
            mButtonSticker.setImageResource(R.drawable.stickerinside_button);
        }
        else
        {
            mButtonSticker.setImageResource(R.drawable.sticker_button);
        }
        // Relies on earlier navigation and preview having set both indices; the sticker is taken
        // from StickerManager's current pack list.
        StickerPack sp = StickerManager.getInstance().getUserStickerPacks().get(mCurrentSetIdx);
        Sticker s = sp.getStickers().get(mCurrentStickerIdx);
        mWindowInterface.addSticker(s);
    }

    @OnClick(R.id.btnCancel)
    void dismissPreview() {
        prepareDismissStickerPane();
        mStickerLayout.setBackgroundColor(mBubblyActivity.getResources().getColor(android.R.color.transparent));
    }

    private void prepareDismissStickerPane() {
        mAnimationView.stopRendering();
        mAnimationView.setVisibility(View.INVISIBLE);
        btnSelect.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);
        separator.setVisibility(View.INVISIBLE);
    }

    /**
     * A tab selection is ignored for the pack already shown, so no navigation and no analytics
     * event happen for it.
     */
    private void stickerClick(int position) {
        if (position != mCurrentSetIdx) {
            StickerPack p = StickerManager.getInstance().getUserStickerPacks().get(position);
            stickerAdapterInterface.navigateToSticker(position);
            mBubblyActivity.logAnalyticEvent("STICKERCOMMENT_TAB_" + p.getName() + "_TAP");
        }
    }

    /**
     * Returns true when the back press closed the popup, and false when the caller should handle
     * the press.
     */
    public boolean onBackKeyPressed() {
        if (mStickerWindow != null && mStickerWindow.isShowing()) {
            mStickerWindow.dismiss();
            if (isMessage) {
                mButtonSticker.setImageResource(R.drawable.stickerinside_button);
            } else {
                mButtonSticker.setImageResource(R.drawable.sticker_button);
            }
            return true;
        } else {
            return false;
        }
    }

    public static interface StickerWindowInterface {
        public abstract void addSticker(Sticker s);
    }

    private final AnimationPagerAdapter.AnimationPagerInterface animationPagerInterface = new AnimationPagerAdapter.AnimationPagerInterface() {
        @Override
        public void previewAnimation(int position) {
            // The index is stored first so onSelectClick and replays use the sticker being
            // previewed.
            mCurrentStickerIdx=position;
            if(mAnimationView.getVisibility()!=View.VISIBLE)
            {
                mAnimationView.setVisibility(View.VISIBLE);
                btnSelect.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                // The overlay controls and the dimmed background are shown together only when the
                // preview was hidden, so consecutive previews do not redo them.
                mStickerLayout.setBackgroundColor(mBubblyActivity.getResources().getColor(R.color.translucent90));
            }
            // Any running animation is stopped before the view is set up for the new sticker.
            mAnimationView.stopRendering();
            Sticker s = StickerManager.getInstance().getUserStickerPacks().get(mCurrentSetIdx).getStickers().get(position);
            HashMap<String, String> param = new HashMap<>();
            param.put("STICKER", s.getStickerName());
            mBubblyActivity.logAnalyticEvent("STICKERCOMMENT_TAB_" + s.getPackName() + "_PREVIEWPANE_PLAY", param);
            mAnimationView.setupSticker(s);
            mAnimationViewManager.playAnimationView(mAnimationView, s);
        }
    };

    private StickerPagerAdapter.StickerPagerInterface stickerAdapterInterface = new StickerPagerAdapter.StickerPagerInterface() {
        @Override
        public void navigateToSticker(int position) {
            // Switching to another pack closes any open preview, because mCurrentStickerIdx refers
            // to the old pack.
            if(position != mCurrentSetIdx)
            {
                dismissPreview();
            }
            mCurrentSetIdx = position;
            StickerPack p = StickerManager.getInstance().getUserStickerPacks().get(position);
            // A new animation adapter is built for each navigation, and its indicator restarts at
            // page 0.
            mAnimationPagerAdapter = new AnimationPagerAdapter(mBubblyActivity, animationPagerInterface, p);
            mAnimationPager.setAdapter(mAnimationPagerAdapter);
            mAnimationPagerIndicator.setViewPager(mAnimationPager, 0);
        }
    };

    /**
     * Fills the pack pager only; it does not select a pack itself, so the animation pager stays
     * empty until a navigation happens.
     */
    private void loadStickerPacks(List<StickerPack> stickerPacks) {
        mAdapter = new StickerPagerAdapter(mBubblyActivity, stickerPacks, this.stickerAdapterInterface);
        mPager.setAdapter(mAdapter);
        mPager.setEnabled(stickerPacks.size() > 2);
    }

}
