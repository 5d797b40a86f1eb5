/*
 * Posts a sticker pack purchase. The pack name picks the URL through BubblyApi, and the receipt
 * and signature given at construction go in the body with the fixed channel value.
 */
package com.garvelin.api.purchase;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class PurchaseStickerPackRequest extends RequestImpl {

	private String mPackName;
	private String mSignature;
	private String mReceipt;

	public PurchaseStickerPackRequest(String packName, String signature,
			String receipt) {
		setHttpMethod(RequestMethod.POST);
		mPackName = packName;
		mSignature = signature;
		mReceipt = receipt;
	}

	@Override
	public String getURL() {
		return BubblyApi.getPurchaseStickerPack(mPackName);
	}

	@Override
	public RequestParams getRequestParams() {
		// Unlike the product purchase request, this request sends no device id.
		RequestParams params = super.getRequestParams();
		params.put("channel", "26");
		params.put("receipt", mReceipt);
		params.put("signature", mSignature);

		return params;
	}

}
