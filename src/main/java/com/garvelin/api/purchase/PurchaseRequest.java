/*
 * Posts a store purchase for one SKU, sending the receipt and signature given at construction, the
 * fixed channel value and this installation's device id. The SKU picks the URL, except in debug
 * builds, where the store's test-success SKU is swapped for a subscription product chosen by
 * country code.
 */
package com.garvelin.api.purchase;

import com.garvelin.api.BubblyApi;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Installation;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class PurchaseRequest extends RequestImpl {
	/**
	 * These are the reserved test product IDs of Android in-app billing; only the success ID is
	 * treated specially in getURL.
	 */
	public static final String PRODUCT_ID_TEST_CANCELED = "android.test.canceled";
	public static final String PRODUCT_ID_TEST_SUCCESS = "android.test.purchased";
	public static final String PRODUCT_ID_TEST_REFUNDED = "android.test.refunded";
	public static final String PRODUCT_ID_TEST_UNAVAILABLE = "android.test.item_unavailable";

	public static final String PRODUCT_ID_6_MONTHS = "android6months01";
	public static final String PRODUCT_ID_1_MONTH = "android1months01";

	private String mSku;
	private String mSignature;
	private String mReceipt;

	public PurchaseRequest(String sku, String signature, String receipt) {
		setHttpMethod(RequestMethod.POST);
		mSku = sku;
		mSignature = signature;
		mReceipt = receipt;
	}

	@Override
	public String getURL() {
			// In debug builds the test SKU is mapped to a real product
			if ((BubblyApplication.getInstance().isDebug())
					&& (mSku.equals(PRODUCT_ID_TEST_SUCCESS))) {
				// A null country code falls to the else branch. For example, "SA" posts to the
				// one-month product, and any other code, or no code, posts to the six-month one.
				if (ContextUtils.getCountryCode()!=null&&ContextUtils.getCountryCode().equals("SA"))
					return BubblyApi.getPurchase(PRODUCT_ID_1_MONTH);
				else
					return BubblyApi.getPurchase(PRODUCT_ID_6_MONTHS);
			} else {
				return BubblyApi.getPurchase(mSku);
			}
		
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params = super.getRequestParams();
		params.put("channel", "26");
		params.put("receipt", mReceipt);
		params.put("signature", mSignature);
		params.put("device_id", Installation.id());

		return params;
	}
}
