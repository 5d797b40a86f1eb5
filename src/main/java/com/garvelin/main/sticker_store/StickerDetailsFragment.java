/*
 * Shows one sticker pack, named in the fragment arguments, with its price or sticker count, an
 * animated preview, a grid of its stickers and a single action button. onResume requests the pack
 * list, and GetStickersListener passes the pack whose name matches to setupStickerPack, which
 * fills the views and shows or queues the first sticker. setupButton recomputes the button's
 * label, colour, click listener and progress bar from the StickerManager singleton and the
 * purchase helper. It runs again after a download click, after every purchase callback and after a
 * pack finishes downloading. The download listener is registered with StickerManager in onResume
 * and removed in onPause, so updates only arrive while the screen is resumed.
 */
package com.garvelin.main.sticker_store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.garvelin.R;
import com.garvelin.api.stickers.StickersGetParser;
import com.garvelin.api.stickers.StickersGetRequest;
import com.garvelin.audio.Player;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.net.CachePragma;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.stickers.AnimationView;
import com.garvelin.stickers.AnimationViewManager;
import com.garvelin.stickers.StickerManager;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The screen for showing details about a sticker pack.
 */
public class StickerDetailsFragment extends BubblyFragment {
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes. start checks it only for packs that are not yet local;
	 * the install button applies its own separate 12 MiB threshold.
	 */
	public static final long MINIMUM_REQUIRED_FREE_SPACE = 10 * 1024 * 1024;
	/**
	 * Bundle key that carries the pack name from start to onCreate.
	 */
	private static final String STICKER_NAME = "sticker.name";
	@InjectView(R.id.sticker_detail_preview) AnimationView mPreview;
	@InjectView(R.id.sticker_detail_play) ImageButton mBtnPlay;
	@InjectView(R.id.sticker_detail_title) TextView mTitle;
	@InjectView(R.id.sticker_detail_description) TextView mDescription;
	@InjectView(R.id.sticker_detail_progress) ProgressBar mProgress;
	@InjectView(R.id.sticker_detail_button) Button mButton;
	@InjectView(R.id.sticker_detail_grid) GridView mStickerGrid;
	
	// 请求的贴纸名称:sticker.name
	private String mStickerPackName;

	// 用以记录贴纸包的价格、贴纸列表等信息以进行展示
	private StickerPack mStickerPack;

	// 用以注入支付组件
	private StickerPurchaserHelper purchaser;
	/**
	 * Sticker currently in the preview. It is null until a pack loads, then holds the pack's first
	 * sticker or whichever grid cell was last tapped.
	 */
	private Sticker mPreviewSticker = null;
	/**
	 * Holds the preview view so playback can start through it and onDestroy can clean it up.
	 */
	private AnimationViewManager mAnimationViewManager = new AnimationViewManager();

	/**
	 * Install action: checks the external storage state first. It shows one of three OK-only
	 * dialogs when storage is read-only, short of space or unavailable; otherwise it queues the
	 * whole pack and refreshes the button.
	 */
	private View.OnClickListener downloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mBubblyActivity);
			String status = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
				builder
					.setTitle(R.string.external_storage_readonly_title)
					.setMessage(R.string.external_storage_readonly_message);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.create().show();

			} else if (Environment.MEDIA_MOUNTED.equals(status)) {
				StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
				                               .getAbsolutePath());
				// Available blocks times block size, converted to MiB. The cast to double comes
				// before the multiply so int overflow is avoided: 1,000,000 blocks of 4096 bytes
				// is 4,096,000,000 bytes, past the int range, and gives 3906.25 MiB here.
				double availableSpace = (double)statFs.getAvailableBlocks() *
				                         statFs.getBlockSize() /
										 1024.0 / 1024.0;
				Logger.d(this, "external storage available space " + (int)availableSpace);
				// Because of truncation, 11.9 MiB becomes 11 and is refused; anything from 12 MiB
				// up proceeds.
				if ((int)availableSpace < 12) {
					builder
						.setTitle(R.string.external_storage_not_enough_space_title)
						.setMessage(R.string.external_storage_not_enough_space_message);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.create().show();
				} else {
					if (mStickerPackName != null) {
						// Analytic events tracking code.
						HashMap<String, String> eventAttributes = new HashMap<String, String>();
						eventAttributes.put("PACKS", mStickerPackName);
						logAnalyticEvent("STICKER_STORE_DOWNLOAD", eventAttributes);
					}

					// Once the pack is queued, setupButton finds it downloading and shows the
					// installing state with a null click listener.
					StickerManager.getInstance().addDownload(mStickerPack);
					setupButton();
				}

			} else {
				builder
					.setTitle(R.string.external_storage_not_available_title)
					.setMessage(R.string.external_storage_not_available_message);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				AlertDialog dlg = builder.create();
				dlg.show();
			}
		}
	};

	private View.OnClickListener purchaseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the listener first keeps a second tap from starting another purchase. All
			// four callbacks below call setupButton, which sets the listener again for whatever
			// state follows.
			v.setOnClickListener(null);
			purchaser.purchase(getActivity(), mStickerPack, new PurchaseHelperCallback() {

				@Override
				public void purchaseError(StickerPack stickerpack, int errorcode) {
					setupButton();
				}

				@Override
				public void purchaseCompleted(StickerPack stickerpack) {
					Logger.d("stickerdownload", "completed");
					setupButton();
				}

				@Override
				public void purchaserNotified(StickerPack stickerpack) {
					setupButton();

				}

				@Override
				public void purchaserFailed(StickerPack stickerpack) {
					setupButton();
				}

			});
		}
	};

	/**
	 * Opens the screen by the pack's name.
	 */
	public static void start(BubblyActivity activity, StickerPack stickerPack) {
		start(activity, stickerPack.getName());
	}
	
	/**
	 * For a pack not yet on the device, it toasts and does not open the screen when the audio
	 * cache directory has fewer usable bytes than MINIMUM_REQUIRED_FREE_SPACE. Local packs skip
	 * the check.
	 */
	public static void start(BubblyActivity activity, String name) {
		if (!StickerManager.getInstance().isLocal(name)) {
			File dir = FileUtils.getAudioCacheDir();
			long availableSpace = FileUtils.getUseableSpace(dir);
			if (availableSpace < MINIMUM_REQUIRED_FREE_SPACE) {
				Toaster.toastLong(R.string.stickers_insufficient_free_space);
				return;
			}
		}

		Bundle args = new Bundle();
		args.putString(STICKER_NAME, name);
		start(activity, new StickerDetailsFragment(), args, PHONE_FRAGMENT_ID, true);
	}

	@Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

		// A null name skips the analytics event. GetStickersListener then finds no matching pack,
		// so it toasts and pops the screen.
		mStickerPackName = getArguments().getString(STICKER_NAME);
		if (mStickerPackName != null) {
			// Analytic events tracking code.
			HashMap<String, String> eventAttributes = new HashMap<String, String>();
			eventAttributes.put("PACKS", mStickerPackName);
			logAnalyticEvent("STICKER_STORE", eventAttributes);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The purchase helper comes from the host activity, which must be a StickerStoreActivity
		// or this cast throws. With no helper, the screen toasts and pops itself off the back
		// stack.
		purchaser = ((StickerStoreActivity)activity).getPurchaseHelper();
		if (purchaser == null) {
			Toaster.toast(R.string.please_retry_purchase);
			((BubblyActivity)activity).getSupportFragmentManager().popBackStack();
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sticker_details, container, false);
		ButterKnife.inject(this, v);
		// Registers the freshly injected preview with the manager, which plays it and later cleans
		// it up.
		mAnimationViewManager.addAnimationView(mPreview);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		mBubblyActivity.setTitleText(R.string.sticker_details);
		// Replaces whatever listener StickerManager held. getStickers(false) then requests with
		// SERVER_THEN_CACHE.
		StickerManager.getInstance().setOnStickerDownloadedListener(new StickerDownloadedListener());
		getStickers(false);
		// onPause destroys the preview, so on return the previous sticker is loaded again without
		// autoplay.
		if (mPreviewSticker != null && mPreviewSticker.isComplete()) {
			setSticker(mPreviewSticker, false/*playback*/);
		}
		// Runs before the pack arrives too; while mStickerPack is null the button is hidden.
		setupButton();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mAnimationViewManager.cleanupAnimationViews();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregisters the download listener and stops audio and any running preview before the
		// preview is destroyed. togglePlayback also resets the play icon.
		StickerManager.getInstance().setOnStickerDownloadedListener(null);
		Player.getInstance().stop();
		if (mPreview.ifPlaying()) {
			togglePlayback();
		}

		mPreview.destroy();
	}

	// 查询贴纸包
	private void getStickers(boolean fromCache) {
		// Skips the request when the activity is no longer valid. The result reaches
		// GetStickersListener, and fromCache selects CACHE_THEN_SERVER instead of
		// SERVER_THEN_CACHE.
		if (getBubblyActivity().isValid()) {
			RequestBuilder.request(new StickersGetRequest()).parsedBy(new StickersGetParser()).notifying(new GetStickersListener()).within(this)
				.cachePragma(fromCache ? CachePragma.CACHE_THEN_SERVER : CachePragma.SERVER_THEN_CACHE).go();
		}
	}

	// 显示贴纸包
	private void setupStickerPack(StickerPack sp) {
		mStickerPack = sp;
		// The helper may update the pack's price from its inventory, so this runs before the price
		// is read below.
		purchaser.updatePriceFromInventory(mStickerPack);
		if (!mStickerPack.isFree() && !mStickerPack.isPurchased()) {
			String price = mStickerPack.getPrice();
			// When no price is known, the play_store string resource is shown in its place.
			if (Utils.isNullOrEmpty(price)) {
				price = getString(R.string.play_store);
			}

			mDescription.setText(getResources().getString(R.string.price_stickers, price, String.valueOf(mStickerPack.getStickers().size())));
		} else {
			mDescription.setText(getResources().getString(R.string.stickers, mStickerPack.getStickers().size()));
		}

		// The pack must hold at least one sticker, and the first becomes the preview. A complete
		// sticker is shown at once without playing. Otherwise it is queued, and
		// StickerDownloadedListener sets it up and plays it on arrival.
		mPreviewSticker = mStickerPack.getStickers().get(0);
		if (mPreviewSticker.isComplete()) {
			setSticker(mPreviewSticker, false/*playback*/);
		} else {
			StickerManager.getInstance().addDownload(mPreviewSticker);
		}

		String name = mStickerPack.getLocalizedName();

		// Find a reasonable text size for the title.
		int maxWidth = (int)(ContextUtils.getScreenWidth()
			- getResources().getDimension(R.dimen.sticker_detail_image_height)
			- getResources().getDimension(R.dimen.multipane_padding));

		// Shrinks the title in steps of 2 until the name fits maxWidth, which is the screen width
		// less the image height and padding. The first size tried is 22, so a name that fits at 22
		// keeps it, and one that only fits at 20 takes two passes.
		int textSize = 24;
		do {
			textSize -= 2;
			mTitle.setTextSize(textSize);
		} while (mTitle.getPaint().measureText(name) > maxWidth);

		mTitle.setText(name);
		mStickerGrid.setAdapter(new StickerGridAdapter(mBubblyActivity, R.layout.list_item_sticker_details, mStickerPack.getStickers()));
		setupButton();
	}

	/**
	 * 应用和购买贴纸按钮UI
	 */
	private void setupButton() {
		// Chooses the button state in priority order: unavailable, downloading with progress,
		// installed, purchase pending, purchase for a paid unowned pack not in inventory, else
		// install. Only the purchase and install states get a click action; every other state sets
		// a null listener.
		Logger.d("stickerdownload", "setupbutton");
		// Download and purchase callbacks can arrive after the fragment is detached. Returning
		// early avoids reading resources then.
		if (!isAdded()) {
			return;
		}

		if (mStickerPack == null) {
			mButton.setVisibility(View.INVISIBLE);
		} else {
			mButton.setVisibility(View.VISIBLE);
		}

		if (!purchaser.isPurchasable(mStickerPack)) {
			mButton.setText(R.string.unavailable);
			mButton.setBackgroundColor(getResources().getColor(R.color.greyCC));
			mButton.setEnabled(false);
			mProgress.setVisibility(View.GONE);
		} else {
			// -1 means no progress bar and no drawable. Resource ids are positive, which the > 0
			// and >= 0 checks below rely on.
			int progress = -1;
			int buttonText = -1;
			int buttonColor = R.color.button_blue;
			int buttonDrawable = -1;
			View.OnClickListener buttonAction = null;
			if (StickerManager.getInstance().isPackDownloading(mStickerPack)) {
				buttonText = R.string.installing;
				buttonColor = R.color.greyCC;
				progress = mStickerPack.getPercentComplete();
				Logger.d("stickerdownload", "downloading");

			} else if (StickerManager.getInstance().isLocal(mStickerPack)) {
				buttonText = R.string.installed;
				buttonColor = R.color.greyCC;
				Logger.d("stickerdownload", "finished");

			} else if (mStickerPack.isBeingPurchased()) {
				buttonText = R.string.operator_purchase_pending;
				buttonColor = R.color.greyCC;
				Logger.d("stickerdownload", "purchasepending");

			} else if (!mStickerPack.isFree() && !mStickerPack.isPurchased() &&
			           !purchaser.inInventory(mStickerPack)) {
				buttonText = R.string.purchase;
				buttonDrawable = R.drawable.follow_button;
				buttonAction = purchaseListener;
				Logger.d("stickerdownload", "purchase");

			} else {
				buttonText = R.string.install;
				buttonDrawable = R.drawable.follow_button;
				buttonAction = downloadListener;
				Logger.d("stickerdownload", "install");
			}

			mButton.setText(buttonText);
			mButton.setBackgroundColor(getResources().getColor(buttonColor));
			// The button stays enabled in the installing and installed states, but their null
			// listener makes taps do nothing.
			mButton.setEnabled(true);
			mButton.setOnClickListener(buttonAction);

			if (buttonDrawable > 0) {
				// The drawable replaces the background colour just set, so the purchase and
				// install states show the drawable rather than button_blue.
				mButton.setBackgroundDrawable(getResources().getDrawable(buttonDrawable));
			}

			if (progress >= 0) {
				mProgress.setProgress(progress);
				mProgress.setVisibility(View.VISIBLE);
			} else {
				mProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Toggles playback of the preview sticker.
	 */
	private View.OnClickListener mPlayback = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			togglePlayback();
		}
	};

	/**
	 * Either stops the preview or plays mPreviewSticker through the manager, and sets the play
	 * button icon to match the new state.
	 */
	public void togglePlayback() {
		if (mPreview.ifPlaying()) {
			mPreview.stopRendering();
			mBtnPlay.setImageResource(R.drawable.button_small_play);
		} else {
			mAnimationViewManager.playAnimationView(mPreview, mPreviewSticker);
			mBtnPlay.setImageResource(R.drawable.button_small_stop);
		}
	}

	/**
	 * Runs when an animation ends. The icon change is posted through the button so it happens on
	 * the UI thread, and the null check skips it once the views have been reset.
	 */
	private AnimationView.StickerPlaybackFinish playbackFinish = new AnimationView.StickerPlaybackFinish() {
		@Override
		public void onPlaybackFinish() {
			if (mBtnPlay != null) {
				mBtnPlay.post(new Runnable() {
					@Override
					public void run() {
						mBtnPlay.setImageResource(R.drawable.button_small_play);
					}
				});
			}
		}
	};

	/**
	 * 设置预览贴纸动画回播UI
	 */
	private void setSticker(Sticker sticker, boolean playback) {
		// The finish listener is detached before a running animation is stopped, and reattached
		// only after the new sticker is loaded.
		if (mPreview.ifPlaying()) {
			mPreview.setOnStickFinishListener(null);
			togglePlayback();
		}

		mPreview.setOnClickListener(mPlayback);
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnPlay.setFocusable(false);
		mBtnPlay.setOnClickListener(mPlayback);
		mPreview.setupSticker(sticker);
		mPreview.setOnStickFinishListener(playbackFinish);

		if (playback) {
			togglePlayback();
		}
	}

	/**
	 * A viewholder to maintain views of a sticker item.
	 */
	static class StickerViewHolder {
		/**
		 * The one icon view cached for each grid cell.
		 */
		private ImageView civStickerIcon;
	}

	/**
	 * The adapter used to display stickers in a grid view.
	 */
	private class StickerGridAdapter extends ArrayAdapter<Sticker> {
		private List<Sticker> mStickers;
		private final LayoutInflater mLayoutInflater;
		private int resId;

		public StickerGridAdapter(Context context, int textViewResourceId, List<Sticker> objects) {
			super(context, textViewResourceId, objects);
			mStickers = objects;
			mLayoutInflater = LayoutInflater.from(context);
			resId = textViewResourceId;
		}

		/**
		 * Grid items are never selectable. Taps are handled by the click listener each cell gets
		 * in getView instead.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StickerViewHolder stickerViewHolder;
			// A recycled cell is reused only if it carries a holder. Otherwise resId is inflated
			// and the icon view is cached in the cell's tag.
			if (convertView != null && convertView.getTag() != null) {
				stickerViewHolder = (StickerViewHolder)convertView.getTag();
			} else {
				convertView = mLayoutInflater.inflate(resId, parent, false);
				stickerViewHolder = new StickerViewHolder();
				stickerViewHolder.civStickerIcon = (ImageView)convertView.findViewById(R.id.sticker_detail_item_icon);
				convertView.setTag(stickerViewHolder);
			}

			// Click listener to display an individual sticker
			final Sticker sticker = mStickers.get(position);
			// A fresh listener on each bind ties the recycled cell to the sticker now at this
			// position. A tap plays the sticker if it is complete; otherwise it queues the
			// download, and StickerDownloadedListener plays the sticker when it finishes.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPreviewSticker = sticker;
					if (mPreviewSticker.isComplete()) {
						setSticker(mPreviewSticker, true/* playback */);
					} else {
						StickerManager.getInstance().addDownload(mPreviewSticker);
					}
				}
			});

			// Loads the icon into the cell, showing the placeholder until the image is ready.
			NuImageDownloadManager.setImage(
					sticker.getImageUrl(),
					stickerViewHolder.civStickerIcon,
					R.drawable.placeholder_stamp,
					NuImageDownloadManager.Transform.CENTER_INSIDE);
			return convertView;
		}
	}

	/**
	 * Listener to update the UI and initiate playback on download complete.
	 */
	private class StickerDownloadedListener implements StickerManager.OnStickerDownloadedListener {
		/**
		 * Moves to the UI thread. A finished sticker equal to the current preview is set up and
		 * played, and the pack's progress bar advances while the pack is still downloading.
		 */
		@Override
		public void onSuccess(final Sticker sticker) {
			getActivity().runOnUiThread(new Runnable() {
				@Override public void run() {
					if (sticker.equals(mPreviewSticker)) {
						mPreviewSticker = sticker;
						setSticker(sticker, true/*playback*/);
					}

					if (StickerManager.getInstance().isPackDownloading(mStickerPack)) {
						mProgress.setProgress(mStickerPack.getPercentComplete());
					}
				}
			});
		}

		/**
		 * Failures are ignored, so the preview and button stay as they were.
		 */
		@Override
		public void onFailure(Sticker sticker) {
		}

		/**
		 * When the shown pack finishes, the button refresh runs 100 ms later through a Handler
		 * created on the UI thread.
		 */
		@Override
		public void onSuccess(final StickerPack pack) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pack.equals(mStickerPack)) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								setupButton();
							}
						}, 100);
					}
				}
			});
		}
	}

	// 查询贴纸包后的回调函数
	private class GetStickersListener extends SingleObjectParseCompletedListener<ArrayList<StickerPack>> {
		GetStickersListener() {
			super("packs");
		}

		@Override
		public void onReceived(Context context, ArrayList<StickerPack> packs) {
			// Takes the first pack whose name matches. If none does, it toasts the requested name
			// and pops the screen off the back stack.
			for (StickerPack sp : packs) {
				if (sp.getName().equals(mStickerPackName)) {
					setupStickerPack(sp);
					return;
				}
			}

			Toaster.toast(getResources().getString(R.string.sticker_pack_not_found, mStickerPackName));
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
}
