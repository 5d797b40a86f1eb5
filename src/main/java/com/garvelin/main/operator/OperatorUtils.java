/*
 * Starts operator billing for a product and keeps an in-memory set of product ids whose purchase
 * request the server accepted. purchase shows a progress dialog and sends the request tied to the
 * fragment. On success the listener records the id, shows a toast and finishes the activity; on
 * error it shows a failure toast; in both cases it then dismisses the dialog. The set is a static
 * field, so it lasts for the life of the process and is shared by every caller.
 */
package com.garvelin.main.operator;

import android.content.Context;

import com.garvelin.R;
import com.garvelin.api.purchase.OperatorPurchaseRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.model.shared.Product;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;

import java.util.HashSet;
import java.util.Set;

public class OperatorUtils {

    /**
     * Holds product ids only; adding the same id twice keeps one entry.
     */
    private static Set<String> mOutstandingPurchases = new HashSet<String>();

    public static void addPurchaseInProcess(Product product) {
        mOutstandingPurchases.add(product.getProductId());
    }

    public static boolean isBeingPurchased(Product product) {
        // A null product counts as not being purchased.
        return product == null ? false : mOutstandingPurchases.contains(product.getProductId());
    }

    public static boolean isBeingPurchased(String productId) {
        return mOutstandingPurchases.contains(productId);
    }

    public static void purchase(BubblyFragment fragment, Product product) {
        final BubblyActivity activity = fragment.getBubblyActivity();
        activity.getProcessDialog().setMessage(R.string.purchasing, true).show();


        Logger.d(fragment, "About to purchase " + product);
        RequestBuilder.request(new OperatorPurchaseRequest(product))
                .notifying(new PurchaseCompleteListener(fragment, product))
                .within(fragment)
                .go();
    }

    private static class PurchaseCompleteListener extends SimpleParseCompletedListener {

        private BubblyFragment fragment;
        private Product product;

        private PurchaseCompleteListener(BubblyFragment fragment, Product product) {
            this.fragment = fragment;
            this.product = product;
        }

        @Override
        public void onError(Context context, int errorCode) {
            // Error 583 is also logged as an exception before the usual error handling.
            if (errorCode == 583) {
                // Missing phone number: report it as an exception
                Logger.logException(new RuntimeException("Operator Purchase failed with 583: Missing phone number"));
            }

            Toaster.toast(R.string.purchase_failed);
            super.onError(context, errorCode);
        }

        @Override
        public void onSuccess(Context context) {
            Toaster.toast(R.string.operator_paywall_sms_sent);
            // The id is recorded only after the server accepts the request.
            OperatorUtils.addPurchaseInProcess(product);
            // Finishes the activity unless it is already finishing.
            if (!fragment.getActivity().isFinishing())
                fragment.getActivity().finish();
        }

        @Override
        public void onFinally(Context context) {
            fragment.dismissProcessDialog();
        }
    }
}
