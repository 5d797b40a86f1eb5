/*
 * Builds an unauthenticated GET to the campaign callback endpoint that reports a transaction id
 * and details about this device. The constructor gathers every value once, with a fixed offer id
 * of "12". getRequestParams later sends those stored values, so the parameters show the device
 * state at construction time, not at send time.
 */
package com.garvelin.api.campaign;

import android.content.Context;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Installation;
import com.garvelin.utils.Utils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

 public class CampaignGetRequest extends RequestImpl{
	private  String offerId = null;
	private  String transId = null;
	private  String androidId = null;
	private  String deviceId = null;
	/**
	 * Placeholder values that are sent when the lookups in the try block fail before reaching
	 * them.
	 */
	private  String Brand = "bubbly";
	private  String Release = "bubbly";
	private  String email = "bubbly";
	private  String country = "un";

	private  Context context = null;
	
	
	 public CampaignGetRequest(String generatedTransaction,Context context ) {
		setHttpMethod(RequestMethod.GET);
		this.context = context;
		this.offerId = "12";
		this.transId = generatedTransaction;	
		this.androidId = Installation.id();
		this.deviceId = Utils.getDeviceId(context);
		// The assignments run in order and any exception is swallowed. Fields set before the
		// failing call keep their new values and the rest keep their defaults. For example, if the
		// email lookup throws, brand and release are set, while email stays "bubbly" and country
		// stays "un".
		try {
			this.Brand = android.os.Build.BRAND;
			this.Release = android.os.Build.VERSION.RELEASE;
			this.email = ContextUtils.getPrimaryEmail();
			this.country = ContextUtils.getCountryCode();
		} catch (Exception e) {
		}
	}

	/**
	 * Returning false marks this request as not needing a user session.
	 */
	@Override
	public boolean requiresUserSession() {
		return false;
	}
	
	 @Override
	public String getURL() {		
		return BubblyApi.getCampaignCallback();
	}

	@Override
	public RequestParams getRequestParams() {
		RequestParams params=super.getRequestParams();
		params.put("offer_id", offerId);
	    params.put("tid", transId);
	    params.put("imei", deviceId);	    
	    params.put("android_id", androidId);
	    params.put("brand", Brand);
	    params.put("release", Release);
	    params.put("locale", country);
	    params.put("email", email);
		return params;
	}

	
}
