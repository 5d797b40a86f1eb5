/*
 * Maps the response into a ShortUrl holder and stores its short_url string under "url" for the
 * caller.
 */
package com.garvelin.api.conversations;

import com.garvelin.net.BaseJSONParserImpl;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;

public class GetShortUrlParser extends BaseJSONParserImpl{
	@Override
	protected void processJSONInternal(String jsonString)
			throws JSONException {
		ShortUrl obj = gsonBuilder.fromJson(jsonString,ShortUrl.class);
		putParam("url", obj.getShortUrl());
	}

	/**
	 * Gson fills shortUrl from the "short_url" key. If the key is absent, shortUrl stays null and
	 * null is stored.
	 */
	public class ShortUrl{
		@Expose @SerializedName("short_url")
		private String shortUrl;

		public String getShortUrl() {
			return shortUrl;
		}
	}
}
