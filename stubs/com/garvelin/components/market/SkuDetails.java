// Stand-in for the Play in-app billing v3 helper's SkuDetails: an item's store listing.
package com.garvelin.components.market;

public class SkuDetails {

	private final String sku;
	private final String price;

	SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + sku + " " + price;
	}
}
