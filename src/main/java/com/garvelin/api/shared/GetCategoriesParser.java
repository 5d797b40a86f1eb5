/*
 * Maps the response with Gson onto Category.CategoryList and stores its categories under the key
 * "items".
 */
package com.garvelin.api.shared;

import com.garvelin.model.shared.Category;
import com.garvelin.net.BaseJSONParserImpl;

public class GetCategoriesParser extends BaseJSONParserImpl {
    @Override
    protected void processJSONInternal(String response) {
        Category.CategoryList categoryList = gsonBuilder.fromJson(response, Category.CategoryList.class);
        putParam("items", categoryList.getCategories());
    }
}
