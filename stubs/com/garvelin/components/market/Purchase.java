// Stand-in for the Play in-app billing v3 helper's Purchase: an owned item, unsigned.
package com.garvelin.components.market;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String sku;
	private final String originalJson;

	Purchase(String sku) {
		this.sku = sku;
		try {
			this.originalJson = new JSONObject().put("productId", sku).put("purchaseState", 0).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	/** Empty: no key signs the stand-in's purchases, so a server checking signatures refuses them. */
	public String getSignature() {
		return "";
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
