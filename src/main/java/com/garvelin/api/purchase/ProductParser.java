/*
 * Maps the JSON response onto one Product with the base class's Gson instance and stores it under
 * the key "item".
 */
package com.garvelin.api.purchase;

import com.garvelin.model.shared.Product;
import com.garvelin.net.BaseJSONParserImpl;

import org.json.JSONException;

public class ProductParser extends BaseJSONParserImpl {

	@Override
	protected void processJSONInternal(String response) throws JSONException {
		Product product=getGsonbuilder().fromJson(response, Product.class);
		putParam("item", product);
	}

}
