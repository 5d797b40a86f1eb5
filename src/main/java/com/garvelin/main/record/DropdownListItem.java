/*
 * Builds an HTTP GET request to the drop-down list URL from BubblyApi. It adds the current user's
 * id as "user_id" to the parameters that RequestImpl already supplies.
 */
package com.garvelin.main.record;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class DropdownListItem extends RequestImpl
 {
	 public DropdownListItem()
	    {
		  	setHttpMethod(RequestMethod.GET);
	    }

	 @Override
	    public String getURL()
		{
	        return BubblyApi.getDropDownListdetail();
	    }
	 @Override
	    public RequestParams getRequestParams()
	 {
	        RequestParams params = super.getRequestParams();
	        // A user must be logged in; if getCurrentUser returns null, this line throws
	        // NullPointerException.
	        params.put("user_id", ApplicationSessionStore.getCurrentUser().getUserId());
	        return params;
	    }
}
