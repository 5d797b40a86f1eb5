/*
 * Posts a purchase of one Product to the address that the product itself supplies. The request
 * sends the fixed channel value plus the device's SIM operator code and locale, both read from
 * ContextUtils.
 */
package com.garvelin.api.purchase;

import com.garvelin.model.shared.Product;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class OperatorPurchaseRequest extends RequestImpl{

	private Product product;
	
	public OperatorPurchaseRequest(Product item) {
		setHttpMethod(RequestMethod.POST);
		product=item;
	}

	@Override
	public String getURL() {
		// The product passed to the constructor must not be null, because its own post URL is read
		// here on every call.
		return product.getPurchasePostUrl();
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params=super.getRequestParams();
		params.put("channel", "26");
		params.put("operator_code", ContextUtils.getSimOperator());
		params.put("locale", ContextUtils.getLocale());
		return params;
	}
	
	

}
