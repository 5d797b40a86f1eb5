/*
 * Maps the response with Gson onto HashTagArray and stores its list of HashTags, each holding a
 * name and a url, under "items".
 */
package com.garvelin.api.shared;

import com.garvelin.net.BaseJSONParserImpl;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class GetHashTagInfoParser extends BaseJSONParserImpl {

	@Override
	protected void processJSONInternal(String response) {
		putParam("items",gsonBuilder.fromJson(response, HashTagArray.class).getItems());

	}
	
	
	public class HashTags{
		@Expose
		private String name;

		@Expose
		private String url;

		public String getName() {
			// The display form adds a leading "#" while toString returns the bare name; a tag
			// named "news" gives "#news" here but "news" from toString.
			return "#"+name;
		}

		public String getUrl() {
			return url;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	public class HashTagArray{
		@Expose
		private ArrayList<HashTags> items;

		public ArrayList<HashTags> getItems() {
			return items;
		}
		
		
		
	}
}
