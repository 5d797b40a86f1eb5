/*
 * Paywall screen that sells one product through Google Play in-app billing and registers the
 * purchase with the app's server. On attach it sets up an IabHelper; once setup succeeds it
 * queries inventory for the single SKU from getSKU. That result fills in the price texts and
 * decides whether the pay button starts a new purchase or re-sends one already owned. A finished
 * purchase with a known SKU is kept in mPendingPurchase and sent by purchaseAsync: on server
 * success it is consumed and the button goes back to buying, and on error the button retries the
 * send. The host activity must pass billing activity results in through
 * handlePlayStoreActivityResult.
 */
package com.garvelin.main.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.garvelin.R;
import com.garvelin.api.purchase.PurchaseRequest;
import com.garvelin.components.market.IabHelper;
import com.garvelin.components.market.IabResult;
import com.garvelin.components.market.Inventory;
import com.garvelin.components.market.Purchase;
import com.garvelin.components.market.SkuDetails;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.shared.Product;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.utils.Logger;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PlayPurchaseFragment extends BubblyFragment {

	/**
	 * @return the test SKU in debug builds, otherwise the product's id
	 */
	public String getSKU() {
		// Both the inventory query and the release purchase flow use this value, so in debug
		// builds they work on the fixed test SKU instead of the product.
		if (mBubblyApplication.isDebug()) {
			return "android.test.purchased";
		}
		return product.getProductId();
	}

	/**
	 * Read from the fragment arguments in onCreate; onCreateView and the billing callbacks rely on
	 * it being set.
	 */
	private Product product;

	/**
	 * The product travels as a Serializable argument under the key "product", which onCreate reads
	 * back.
	 */
	public static void start(BubblyActivity act, Product product) {
		Bundle args = new Bundle();
		args.putSerializable("product", product);
		start(act, new PlayPurchaseFragment(), args, PHONE_FRAGMENT_ID, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		product = (Product) getArguments().getSerializable("product");
		Logger.d(this, "Paywall for "+product);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		mHelper = new IabHelper(activity, base64EncodedPublicKey);
		// Setup finishes asynchronously, so the callback rechecks that the activity is still valid
		// before touching the UI.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				BubblyActivity activity = getBubblyActivity();
				if (activity == null || !activity.isValid()) 
					return;
				
				// The process dialog is dismissed whichever way setup ended, with the dismissal
				// posted to the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dismissProcessDialog();
					}
				});
				if (!result.isSuccess()) {
					new AlertDialog.Builder(getBubblyActivity()).
							setMessage(R.string.play_market_error).
							setTitle(R.string.alert_dialog_title).
							setPositiveButton(R.string.ok, 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Without billing the paywall cannot work, so
											// acknowledging the error closes the host activity.
											getActivity().finish();
										}
									}).
									create().show();
				} else {
					Logger.d(PlayPurchaseFragment.this, "IAB setup completed successfully");
					// onDestroy sets mHelper to null, so the fragment may already be destroyed by
					// the time setup reports success.
					if (mHelper == null) 
						return;
					List<String> skus = new ArrayList<String>();
					skus.add(getSKU());
					mHelper.queryInventoryAsync(true, skus, iabListener);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.play_store_paywall, container, false);
		ButterKnife.inject(this, layout);
		String url = product.getImageUrl();
		Logger.d(this, "Url for image:"+url);
		if (!Utils.isNullOrEmpty(url)) {
			mImageView.setVisibility(View.VISIBLE);
			NuImageDownloadManager.setImage(url, mImageView, 0,
					NuImageDownloadManager.Transform.NONE);
		}
		mBubblyActivity.setTitleText(product.getTitle());
		// The subscription text, icon and pay button stay hidden until a successful inventory
		// query makes them visible.
		mPaySubscription.setVisibility(View.GONE);
		mIcon.setVisibility(View.GONE);
		mPayButton.setVisibility(View.GONE);
		updateStatus();
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the stored expiry date each time the fragment returns to the foreground.
		updateStatus();
	}
	
	public boolean handlePlayStoreActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns true only when the helper recognises the result as part of its purchase flow;
		// otherwise the activity can try other handlers.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return false;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mHelper != null) {
			// A failure while disposing is only logged, and mHelper is cleared either way so later
			// callbacks see null.
			try {
				mHelper.dispose();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		mHelper = null;
	}

	@InjectView(R.id.payWallHeader)
	ImageView mImageView;

	@InjectView(R.id.payButton)
	Button mPayButton;

	@InjectView(R.id.paywall_subscription)
	TextView mPaySubscription;

	@InjectView(R.id.statusTextView)
	TextView mSubStatusView;

	@InjectView(R.id.paywall_image)
	ImageView mIcon;

	/**
	 * Styles and words the status text from the stored expiry date. A null, empty or "EXPIRED"
	 * value leaves daysremaining at 0, which shows the expired message; any other value is counted
	 * in days from today. For example, 5 days gives the red style with the expires plural for 5; 0
	 * or fewer gives expired; 14 or more gives the green style.
	 */
	protected void updateStatus() {
		String expire = ApplicationSessionStore.getSubscriptionExpireDate();
		int daysremaining = 0;
		do {
			if (expire == null) {
				break;
			}

			if (expire.equals(""))
				break;

			if (expire.equals("EXPIRED")) {
				break;
			}

			daysremaining = Utils.numberOfDaysFromToday(expire);
		} while (false);
		
		if (daysremaining < 14 && daysremaining > 0) {
			mSubStatusView.setTextAppearance(getActivity(),
					R.style.SubscriptionRedAlert);
			mSubStatusView
					.setText(getResources().getQuantityString(R.plurals.purchase_status_expires, daysremaining, daysremaining));
		} else if (daysremaining <= 0) {
			mSubStatusView.setTextAppearance(getActivity(),
					R.style.SubscriptionRedAlert);
			mSubStatusView.setText(R.string.purchase_status_expired);
		} else {
			// plenty of days left
			mSubStatusView.setTextAppearance(getActivity(),
					R.style.SubscriptionGreenAlert);
			mSubStatusView
					.setText(getResources().getQuantityString(R.plurals.purchase_status_expires, daysremaining, daysremaining));
		}
	}

	/**
	 * Pay button text, with the store price substituted
	 */
	protected String mButton_subText = "";

	/**
	 * Google Play Store Integration
	 */
	private IabHelper mHelper;
	/**
	 * One listener instance receives the inventory, purchase and consume callbacks.
	 */
	private IabListener iabListener = new IabListener();
	/**
	 * Holds a purchase the server has not yet accepted. It is set from the inventory or from a
	 * finished purchase, and cleared only after the server reports success.
	 */
	private Purchase mPendingPurchase;

	/**
	 * Request code for the purchase flow; its activity result returns through the host activity to
	 * handlePlayStoreActivityResult.
	 */
	static private final int RC_REQUEST = 10001;

	/**
	 * Replaces the bracketed part of the text with the price; returns the
	 * price when the text is null, or valueIfNotFound when it has no '['.
	 */
	private static String substitutePrice(String sub, String on,
			String valueIfNotFound) {
		String value = on;
		if (sub != null) {
			// Everything from the first '[' to the last ']' is replaced. For example, sub "Buy for
			// [price] now" with on "$1.99" gives start 8 and end 14, so the result is "Buy for " +
			// "$1.99" + " now". Without a closing ']', end becomes the last index, so the whole
			// rest of the text from '[' onward is replaced.
			int start = sub.indexOf('[');
			if (start >= 0) {
				int end = sub.lastIndexOf(']');
				if (end < 0) {
					end = sub.length() - 1;
				}
				value = sub.substring(0, start) + on + sub.substring(end + 1);
			} else {
				value = valueIfNotFound;
			}
		}
		return value;
	}

	/**
	 * Listener for all purchase callbacks
	 */
	private class IabListener implements IabHelper.QueryInventoryFinishedListener,
			IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (result.isFailure()) {
				Logger.logException(new Throwable(
						"Failed to query Play Store inventory: " + result));
			} else {
				SkuDetails skuDetails = inventory.getSkuDetails(getSKU());
				if (skuDetails != null) {
					Logger.d(this, "SKU: " + skuDetails);
					// The button falls back to the bare price when the product's price text is
					// null or has no brackets. The description becomes the price when null and
					// stays unchanged when it has no brackets.
					mButton_subText = substitutePrice(product.getPrice(), skuDetails.getPrice(), skuDetails.getPrice());
					mPaySubscription.setText(substitutePrice(product.getDescription(), skuDetails.getPrice(), product.getDescription()));
				}

				if (inventory.hasPurchase(getSKU())) {
					// already bought
					mPendingPurchase = inventory.getPurchase(getSKU());
					Logger.i(this,
							"Pending purchase: "
									+ String.valueOf(mPendingPurchase));
					mPayButton
							.setText(R.string.purchase_status_retry);
					mPayButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							purchaseAsync();
						}
					});

				} else {
					// An unowned SKU that Play does not know cannot be bought, so the screen
					// closes.
					if (skuDetails == null) {
						Logger.logException(new RuntimeException(
								"Could not find SKU '" + product.getProductId() + "' on Play Store"));
						Toaster.toast(R.string.empty_string_error1);
						getActivity().finish();
						return;
					}
					mPayButton.setText(mButton_subText);
					mPayButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							launchPurchaseFlow();
						}
					});
				}
				// Reached on every successful query except the early return above, so the controls
				// appear only once prices or an owned purchase are known.
				mPaySubscription.setVisibility(View.VISIBLE);
				mPayButton.setVisibility(View.VISIBLE);
				mIcon.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Logger.logException(new RuntimeException(
						"Error purchasing: " + result));
				return;
			}
			
			Logger.i(PlayPurchaseFragment.this,
					"Finished Purchase: " + purchase);
			// possible authentic purchases
			String[] purchaseValid = { "android1months01",
					"android6months01", "android.test.purchased" };

			// A purchase of any SKU outside this list is not sent to the server.
			for (String productId : purchaseValid) {
				// successful purchase
				if (productId.equals(purchase.getSku())) {
					mPendingPurchase = purchase;
					purchaseAsync();
					return;
				}
			}
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isFailure()) {
				Logger.logException(new Throwable("Error while consuming: "
						+ result));
				return;
			}
		}
	};

	/**
	 * In debug builds, a dialog lets the tester pick any SKU from testPayOptions and passes the
	 * current user id as payload. Otherwise the flow starts for getSKU with no payload. Either way
	 * the result arrives in onIabPurchaseFinished.
	 */
	private void launchPurchaseFlow() {
		/**
		 * dev only
		 */
		if (BubblyApplication.getInstance().isDebug()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select Product ID to test");
			builder.setItems(testPayOptions,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String sku = testPayOptions[which];
							String payload = mBubblyApplication.getCurrentUserId();
							mHelper.launchPurchaseFlow(getActivity(), sku,
									RC_REQUEST, iabListener, payload);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		} else {
			mHelper.launchPurchaseFlow(getActivity(), getSKU(), RC_REQUEST, iabListener, null);
		}
	}

	private final String[] testPayOptions = { 
			"android.test.purchased",
			"android.test.canceled", 
			"android.test.item_unavailable",
			"android1months01",
			"android6months01"
		};

	/**
	 * Sends the pending purchase's SKU, signature and original JSON to the server;
	 * mPendingPurchase must be set before this is called.
	 */
	protected void purchaseAsync() {
		PurchaseRequest request = new PurchaseRequest(
				mPendingPurchase.getSku(), mPendingPurchase.getSignature(),
				mPendingPurchase.getOriginalJson());
		RequestBuilder.request(request).
				parsedBy(new LoginResponseParser()).
				notifying(new PurchaseCompleteListener()).
				within(this).
				go();
	}

	private class PurchaseCompleteListener extends SimpleParseCompletedListener {
		@Override
		public void onError(Context context, int error) {
			// mPendingPurchase is kept, so the retry button sends the same purchase again.
			super.onError(context, error);
			// allow to retry
			mPayButton
					.setText(R.string.purchase_status_retry);
			mPayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					purchaseAsync();
				}
			});
		}

		/**
		 * Consumes the confirmed purchase so the SKU can be bought again; consumeAsync receives
		 * mPendingPurchase before it is cleared below.
		 */
		@Override
		public void onSuccess(Context context) {
			/**
			 * consume
			 */
			mHelper.consumeAsync(mPendingPurchase, iabListener);

			// allow to buy again for another subscription
			mPayButton.setText(mButton_subText);
			mPayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchPurchaseFlow();
				}
			});
			mPendingPurchase = null;
			updateStatus();	
		}
	}
}
