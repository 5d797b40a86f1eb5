/*
 * Sends a plain GET to the celebrity country endpoint and leaves the parameters as the base class
 * builds them.
 */
package com.garvelin.api.shared;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class CelebCountriesGetRequest extends RequestImpl{

	public CelebCountriesGetRequest(){
		setHttpMethod(RequestMethod.GET);
	}
	@Override
	public String getURL() {
		return BubblyApi.getCelebCountry();
	}
}
