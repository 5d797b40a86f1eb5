// Stand-in for the Play in-app billing v3 helper (IabHelper): a store that answers unpaid; nothing can be bought.
package com.garvelin.components.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	private static final int IABHELPER_USER_CANCELLED = -1005;

	/** What the store's user owns. Only setOwnedForTest adds to it; consuming removes. */
	private static final Set<String> owned = new LinkedHashSet<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** The key is not used: the stand-in makes no signatures and checks none. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: makes the store's user own sku, as if bought earlier. The purchase carries
	 * no signature (see Purchase.getSignature).
	 */
	public static synchronized void setOwnedForTest(String sku) {
		owned.add(sku);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/** Answers what the user owns and, with querySkuDetails, the store's listing of those items and of moreSkus. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory;
		synchronized (IabHelper.class) {
			List<String> listed = new ArrayList<String>();
			if (querySkuDetails) {
				listed.addAll(owned);
				if (moreSkus != null) {
					listed.addAll(moreSkus);
				}
			}
			inventory = new Inventory(new ArrayList<String>(owned), listed);
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/**
	 * No payment is ever made: the flow ends as cancelled by the user, or as "already owned" for
	 * an item the user owns. Either way no purchase is given.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final IabResult result;
		synchronized (IabHelper.class) {
			result = owned.contains(sku)
					? new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned")
					: new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	/** No purchase screen is started, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result;
		synchronized (IabHelper.class) {
			result = owned.remove(purchase.getSku())
					? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
					: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
		}
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** Every call here finishes at once, so no operation is left in progress. */
	public void flagEndAsync() {
	}

	/** Results still on their way are dropped. */
	public void dispose() {
		disposed = true;
	}

	/** Results reach the listeners on the main thread, as the helper's do. */
	private void post(final Runnable deliver) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed) {
					deliver.run();
				}
			}
		});
	}
}
