/*
 * Sells sticker packs through either operator billing or Google Play in-app billing, and keeps
 * each pack's shown price and owned state in step with the store. The constructor starts billing
 * setup asynchronously, and initialize then keeps or drops mHelper; whether mHelper is non-null
 * decides from then on whether the Play Store paths run. updatePrices queries the Play Store SKUs,
 * and its callback stores the inventory and copies prices into the packs. purchase picks a route
 * by product type, and for Play Store buys the finished-purchase listener sends the signed
 * purchase to the server, whose outcome reaches the caller's PurchaseHelperCallback. The hosting
 * activity must forward activity results to handleActivityResult and call dispose when done.
 */
package com.garvelin.main.sticker_store;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.BaseAdapter;

import com.garvelin.R;
import com.garvelin.api.purchase.PurchaseStickerPackRequest;
import com.garvelin.components.market.IabHelper;
import com.garvelin.components.market.IabResult;
import com.garvelin.components.market.Inventory;
import com.garvelin.components.market.Purchase;
import com.garvelin.components.market.SkuDetails;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.operator.GetTelcoDetailsActivity;
import com.garvelin.model.shared.Product;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.GenericParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.stickers.StickerManager;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class StickerPurchaserHelper {

    private static final int RC_REQUEST = 10001; // arbitrary code, in this case, just a number used to recognize the Intent later.
    private static final String base64EncodedPublicKey =
            "YOUR_PLAY_LICENSE_PUBLIC_KEY";
    private IabHelper mHelper;
    private BubblyActivity mActivity;
    /**
     * Null until isTelcoEnabled first runs; after that it caches the answer, so a later change to
     * the stored telco number is not seen by this helper.
     */
    private Boolean telcoEnabled;
    /**
     * A Play Store purchase already made but not yet confirmed by the server; while it is set,
     * purchase resends it instead of opening a new purchase flow.
     */
    private Purchase mPendingPurchase = null;
    /**
     * Guards the initialized and mHelper updates in initialize and the inventory read in
     * updatePriceFromInventory.
     */
    private final Object lock = new Object();
    private boolean initialized = false;
    /**
     * Inventory from the last successful query, used for prices, ownership checks and
     * already-owned purchases; null until a query succeeds.
     */
    private Inventory mInventory;

    public StickerPurchaserHelper(final BubblyActivity activity) {
        mActivity = activity;
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        try {
            // The loading dialog stays up until initialize dismisses it, whether setup succeeds,
            // fails, or throws.
            activity.getProcessDialog().setMessage(R.string.loading, false).show();
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Logger.logException(new Throwable("Problem setting up in-app billing: " + result));
                        initialize(false);
                        return;
                    }
                    // Hooray, IAB is fully set up.
                    initialize(true);
                }
            });
        }
        catch (RuntimeException e) {
            // If startSetup throws at once, setup counts as failed, so the dialog still closes and
            // Play Store billing is disabled.
            Logger.logException(new Throwable("Exception thrown in Iab", e));
            initialize(false);
        }
    }

    /**
     * Ends setup on either outcome; a failed setup sets mHelper to null, which isPlayStoreEnabled,
     * handleActivityResult and dispose test later.
     */
    private void initialize(boolean googlePlaySetupSuccessful) {
        mActivity.dismissProcessDialog();
        synchronized(lock) {
            Logger.d(this, "IAB is initialized: Using Play Store? " + googlePlaySetupSuccessful);
            if (!googlePlaySetupSuccessful)
                mHelper = null;
            initialized = true;
        }
    }

    /**
     * True for a free pack (no product), for an operator product while a telco number is known, or
     * for any product while Play Store billing is up, so operator products also count as
     * purchasable once Play Store is available.
     */
    public boolean isPurchasable(StickerPack stickerPack) {
        if (stickerPack == null) {
            return false;
        }
        final Product product = stickerPack.getProduct();
        return (product == null) ||
                ((product.isOperatorProduct()) && isTelcoEnabled()) ||
                isPlayStoreEnabled();
    }



    private boolean isTelcoEnabled() {
        if (telcoEnabled == null) {
            // Telco billing counts as enabled when the session store holds a non-empty number;
            // this is checked once, then cached.
            telcoEnabled = !Utils.isNullOrEmpty(ApplicationSessionStore.getTelcoNumber());
        }
        return telcoEnabled;
    }

    private boolean isPlayStoreEnabled() {
        return mHelper != null;
    }

    /**
     * Returns false when billing is unavailable so the activity falls back to its default
     * handling; otherwise the IabHelper decides whether the result belongs to its purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) {
            return false;
        }
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only Play Store product ids are queried; free and operator packs are skipped. The adapter is
     * refreshed at once so those packs show, and again by the inventory callback once prices
     * arrive.
     */
    public void updatePrices(Collection<StickerPack> stickerPacks, BaseAdapter adapter) {

        List<String> skus = new ArrayList<String>();
        for (StickerPack stickerPack : stickerPacks) {
            final Product product = stickerPack.getProduct();

            if (product == null) {
                Logger.d(this, "Free sticker pack: " + stickerPack);
                continue;
            }
            else if (product.isOperatorProduct()) {
                Logger.d(this, "Operator Billing: " + product);
                // Operator billing
                continue;
            }

            Logger.d(this, "Play Store: " + product);
            // Play Store billing
            skus.add(product.getProductId());
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (skus.isEmpty()) {
            // nothing to query
            return;
        }

        if (!isPlayStoreEnabled()) {
            // Play Store packs exist but billing failed to set up, so the user sees an error
            // instead of silently missing prices.
            Toaster.toast(R.string.play_market_error);
        }
        else {
            // asynch inventory call
            Logger.d(this, "Query Play Store for SKUs: " + skus);
            try {
                mHelper.queryInventoryAsync(true, skus, new InventoryFinishedImpl(stickerPacks, adapter));
            }
            catch (IllegalStateException e) {
                // With no cached inventory, the packs keep whatever price they already had.
                Logger.w(this, "Exception obtaining inventory: " + e);

                // This is not definitive, we may already have an inventory from an earlier query
                if (mInventory != null) {
                    Logger.w(this, "Updating sticker prices from previously retrieved inventory");
                    updatePricesFromInventory(stickerPacks, adapter);
                }
            }
        }
    }

    public boolean inInventory(StickerPack sp) {
        // True only after a successful inventory query that recorded a purchase for this pack's
        // item id; false before any query.
        return mInventory != null && mInventory.hasPurchase(sp.getItemId());
    }

    // Callback for when an inventory query is finished
    private class InventoryFinishedImpl implements IabHelper.QueryInventoryFinishedListener {
        private Collection<StickerPack> stickerPacks;
        private BaseAdapter adapter;

        InventoryFinishedImpl(Collection<StickerPack> stickerPacks, BaseAdapter adapter) {
            this.stickerPacks = stickerPacks;
            this.adapter = adapter;
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                // handle error
                Logger.e(this, "Failed to query inventory: " + result);
            }
            else {
                // update the UI
                mInventory = inventory;
                // In debug builds the static test purchase is consumed on every inventory load, so
                // the same test SKU can be bought again.
                if (BubblyApplication.getInstance().isDebug()) {
                    final Purchase purchase = mInventory.getPurchase("android.test.purchased");
                    consumePurchase(purchase);
                }
                updatePricesFromInventory(stickerPacks, adapter);
            }
        }
    }

    private void consumePurchase(final Purchase p) {
        // Only the test SKU is consumed; real sticker purchases are left as they are and stay in
        // the inventory as owned.
        if (p != null && p.getSku().equals("android.test.purchased")) {
            mHelper.consumeAsync(p, mConsumeFinishedListener);
        }
    }

    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Consumption failures are only logged; nothing retries them.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isFailure()) {
                Logger.logException(new Throwable("Error while consuming: " + result));
            }
        }
    };

    /**
     * The non-short-circuit |= still calls updatePriceFromInventory for every pack after the first
     * hit, and the adapter is refreshed once, only if at least one price changed.
     */
    private void updatePricesFromInventory(Collection<StickerPack> stickerPacks, BaseAdapter adapter) {
        boolean result = false;
        for (StickerPack stickerPack : stickerPacks) {
            result |= updatePriceFromInventory(stickerPack);
        }
        if (adapter != null && result)
            adapter.notifyDataSetChanged();
    }

    /**
     * Copies the store's price string into the pack. Returns false for a null pack, a null item
     * id, no inventory yet, or an id the inventory has no details for; for example, a pack whose
     * id was not among the queried SKUs returns false and keeps its old price.
     */
    public boolean updatePriceFromInventory(StickerPack stickerPack) {
        synchronized (lock) {
            if (stickerPack != null && stickerPack.getItemId() != null && mInventory!= null) {
                SkuDetails skuDetails = mInventory.getSkuDetails(stickerPack.getItemId());
                if (skuDetails != null) {
                    stickerPack.setPrice(skuDetails.getPrice());
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Order of checks: no product gives error -100; operator products go to the phone-number
     * screen before Play availability is checked; missing Play billing also gives -100; an
     * unconfirmed purchase is resent to the server; debug builds show a test-SKU picker; otherwise
     * the Play purchase flow starts, with the current user id as its last argument.
     */
    public void purchase(Context context, StickerPack stickerPack, PurchaseHelperCallback callback) {
        final Product product = stickerPack.getProduct();

        if (product == null) {
            Logger.w(this, "Cannot purchase " + stickerPack + ": No product details");
            callback.purchaseError(stickerPack, -100);
        } else if (product.isOperatorProduct()) {
            // User entering phone number
            GetTelcoDetailsActivity.startForPurchase(context, product);
        }
        else if (!isPlayStoreEnabled()) {
            Logger.w(this, "User attempted to purchase sticker pack, but no Play Store present: " + stickerPack);
            callback.purchaseError(stickerPack, -100);
        }
        else if (mPendingPurchase != null) {
            // finish the pending purchase with the server
            completePlayStorePurchaseAsync(stickerPack, mPendingPurchase, callback);
        } else if (BubblyApplication.getInstance().isDebug()) {
            selectTestPay(stickerPack, callback);
        }
        else {
            try {
                mHelper.launchPurchaseFlow(mActivity, stickerPack.getItemId(), RC_REQUEST,
                        new PlayStorePurchaseFinishedListener(stickerPack, callback), BubblyApplication.getInstance().getCurrentUserId());
            }
            catch (IllegalStateException e) {
                // The user is asked to retry, and flagEndAsync is called on the helper before the
                // next attempt.
                Toaster.toast(R.string.please_retry_purchase);
                mHelper.flagEndAsync();
            }
        }
    }

    /**
     * Debug-only picker offering three static test SKUs plus the pack's real id; the chosen SKU
     * launches with the same pack and callback, and cancelling reports purchaserFailed.
     */
    private void selectTestPay(final StickerPack stickerPack, final PurchaseHelperCallback callback) {
        final CharSequence[] testPayOptions = {"android.test.purchased", "android.test.canceled", "android.test.item_unavailable", stickerPack.getItemId()};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
        builder.setTitle("Select one to test");
        builder.setItems(testPayOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String sku = testPayOptions[which].toString();
                try {
                    mHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST, new PlayStorePurchaseFinishedListener(stickerPack, callback), null);
                }
                catch (IllegalStateException e) {
                    Toaster.toast(R.string.please_retry_purchase);
                    mHelper.flagEndAsync();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.purchaserFailed(stickerPack);
            }
        });
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void completePlayStorePurchaseAsync(StickerPack stickerPack, Purchase p, PurchaseHelperCallback callback) {
        // Sends the pack name, the purchase signature and the raw purchase JSON to the server;
        // PlayStorePurchaseCompleteListener receives the outcome.
        RequestBuilder.request(new PurchaseStickerPackRequest(stickerPack.getName(), p.getSignature(), p.getOriginalJson()))
                .parsedBy(new GenericParser())
                .notifying(new PlayStorePurchaseCompleteListener(stickerPack, callback))
                .go();
    }

    // Callback for when a purchase is finished
    private class PlayStorePurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        private StickerPack stickerPack;
        private PurchaseHelperCallback callback;

        private PlayStorePurchaseFinishedListener(StickerPack stickerPack, PurchaseHelperCallback callback) {
            this.stickerPack = stickerPack;
            this.callback = callback;
        }

        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            // Every failure ends in purchaserFailed, but two response codes are not reported as
            // exceptions.
            if (result.isFailure()) {
                // Handle error
                if (result.getResponse() != -1005 && result.getResponse() != -1003) {
                    Logger.logException(new Throwable("Error purchasing: " + result));
                }
                // item already owned: try and finish the purchase
                if (result.getResponse() == 7) {
                    // The owned purchase is looked up in the last inventory; with no inventory or
                    // no matching record nothing is resent, though purchaserFailed is still
                    // called.
                    Purchase p = mInventory != null ? mInventory.getPurchase(stickerPack.getItemId()) : null;
                    if (p != null) {
                        mPendingPurchase = p;
                        completePlayStorePurchaseAsync(stickerPack, mPendingPurchase, callback);
                    }
                }
                callback.purchaserFailed(stickerPack);
                return;
            } else {
                callback.purchaserNotified(stickerPack);
                String packsPaidFor = stickerPack.getName();
                if (packsPaidFor != null) {
                    HashMap<String, String> p = new HashMap<String, String>();
                    p.put("PACKS", packsPaidFor);
                    mActivity.logAnalyticEvent("STICKER_STORE_PAID", p);
                }
            }
            // Only a purchase whose SKU matches the pack, or the test SKU, is sent to the server;
            // any other SKU returned by the flow is dropped.
            if (purchase.getSku().equals(stickerPack.getItemId()) || purchase.getSku().equals("android.test.purchased")) {
                // Stored before the request goes out, so the next purchase call resends it rather
                // than starting a new flow.
                mPendingPurchase = purchase;
                completePlayStorePurchaseAsync(stickerPack, purchase, callback);
                consumePurchase(purchase);
            }
        }
    }

    /**
     * On a server error, the server's code is passed to purchaseError. On success, it logs a
     * download event, hands the pack to StickerManager and then reports purchaseCompleted.
     */
    private class PlayStorePurchaseCompleteListener extends SimpleParseCompletedListener {
        private StickerPack stickerPack;
        private PurchaseHelperCallback callback;

        private PlayStorePurchaseCompleteListener(StickerPack stickerPack, PurchaseHelperCallback callback) {
            this.stickerPack = stickerPack;
            this.callback = callback;
        }

        @Override
        public void onError(Context context, int errorCode) {
            super.onError(context, errorCode);
            callback.purchaseError(stickerPack, errorCode);
        }

        @Override
        public void onSuccess(Context context) {
            String packsPaidFor = stickerPack.getName();
            if (packsPaidFor != null) {
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("PACKS", packsPaidFor);
                BubblyApplication.getInstance().logAnalyticEvent("STICKER_STORE_DOWNLOAD", p);
            }
            StickerManager.getInstance().addDownload(stickerPack);
            Logger.d("stickerdownload", "finished");
            callback.purchaseCompleted(stickerPack);
        }
    }

    /**
     * After this, mHelper is null, so Play Store paths report billing as unavailable and a second
     * call does nothing.
     */
    public void dispose() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
}
