/*
 * Parses the login-methods response with Gson into a LoginMethods object and stores it under
 * "login_methods". LoginMethods holds a country code and a list of method strings.
 */
package com.garvelin.main.login;

import com.garvelin.net.BaseJSONParserImpl;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetLoginMethodParser extends BaseJSONParserImpl {

	@Override
	protected void processJSONInternal(String jsonString) {

		LoginMethods loginMethods = gsonBuilder.fromJson(jsonString, LoginMethods.class);
		putParam("login_methods", loginMethods);
	}

	public class LoginMethods {

		@Expose
		@SerializedName("country_code")
		private String countryCode;
		@Expose
		private ArrayList<String> items;

		public ArrayList<String> getItems() {

			return items;
		}

		public String getCountryCode() {

			return countryCode;
		}

	}

}
