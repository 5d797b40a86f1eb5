// Stand-in for the Play in-app billing v3 helper's Inventory: what the user owns, and the store's item details.
package com.garvelin.components.market;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	/** The stand-in store's one price: every item it lists sells at it. */
	private static final String PRICE = "$0.99";

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> listings = new HashMap<String, SkuDetails>();

	Inventory(Iterable<String> ownedSkus, Iterable<String> listedSkus) {
		for (String sku : ownedSkus) {
			purchases.put(sku, new Purchase(sku));
		}
		for (String sku : listedSkus) {
			listings.put(sku, new SkuDetails(sku, PRICE));
		}
	}

	/** The store's listing of an item the inventory query asked about, or null. */
	public SkuDetails getSkuDetails(String sku) {
		return listings.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
