/*
 * Hosts the premium purchase flow. onCreate requests the app subscription product from the server
 * and shows a loading dialog while the request runs. A received product is handed to
 * FragmentBillingOption.start. A null product shows an error toast and closes the activity, and a
 * request error first removes every attached fragment. onActivityResult passes billing results to
 * attached PlayPurchaseFragments so their IabHelper can complete the purchase flow.
 */
package com.garvelin.main.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.garvelin.R;
import com.garvelin.api.purchase.AppSubscriptionRequest;
import com.garvelin.api.purchase.ProductParser;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.model.shared.Product;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;

import java.util.List;

public class PremiumPurchaseActivity extends BubblyActivity {
	
	public static final String PRODUCT_ARGUMENT = "product";

	public static void start(Context c) {
		c.startActivity(new Intent(c, PremiumPurchaseActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSubscriptionRequest request = new AppSubscriptionRequest();
		RequestBuilder.request(request).
				parsedBy(new ProductParser()).
				notifying(new SetTextListener()).
				within(this).
				go();
		setContentView(R.layout.premium_purchase_empty);
		getProcessDialog().setMessage(R.string.loading, false).show();
	}
	
	public void removeAllFragments() {
		// getFragments may return null, in which case nothing is removed; otherwise all removals
		// go into a single commit.
		List<Fragment> fs = this.getSupportFragmentManager().getFragments();
		if (fs != null) {
			FragmentTransaction fts = this.getSupportFragmentManager().beginTransaction();
			for (Fragment f : fs) {
				fts.remove(f);
			}
			fts.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("Testing : PremiumPurchaseActivity", "onActivityResult");
		
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// The first PlayPurchaseFragment that reports the result as handled ends the search; if
		// none does, the result goes to the superclass.
		for (Fragment f : fragments) {
			if (!(f instanceof PlayPurchaseFragment)) {
				continue;
			}
			PlayPurchaseFragment ppf = (PlayPurchaseFragment) f;
			Logger.d(this, "Passing activity result to "+ppf);
			if (ppf.handlePlayStoreActivityResult(requestCode, resultCode, data)) {
				Logger.d(this, "... Play store handled activity result.");
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class SetTextListener extends SingleObjectParseCompletedListener<Product> {

		SetTextListener() {
			super("item");
		}

		@Override
		public void onReceived(Context context, Product subscription) {
			Logger.d("Testing", "Purchase: SetTextListener");
			if (subscription == null) {
				Toaster.toast(R.string.empty_string_error1);
				finish();
				return;
			} else {
				FragmentBillingOption.start(
						PremiumPurchaseActivity.this, subscription);
			}
		}

		@Override
		public void onError(Context context, int error) {
			// Fragments are removed before the parent listener handles the error.
			removeAllFragments();
			super.onError(context, error);
		}

		@Override
		public void onFinally(Context context) {
			getProcessDialog().dismiss();
		}
	}
}
