// Stand-in for the Play in-app billing v3 helper's Inventory: what the user owns, and the store's item details.
package com.garvelin.components.market;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory(Iterable<String> ownedSkus) {
		for (String sku : ownedSkus) {
			purchases.put(sku, new Purchase(sku));
		}
	}

	/** Null: the stand-in store lists no items, so it has no details or prices to give. */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
