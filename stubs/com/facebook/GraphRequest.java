// Stand-in for the Facebook Android SDK's GraphRequest: answers without reaching Facebook.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
			HttpMethod httpMethod, Callback callback) {
		this.callback = callback;
	}

	/**
	 * The stand-in's user administers no pages, so every list asked for comes back empty:
	 * {"data":[]}. The callback runs on the main thread, as the SDK's does.
	 */
	public void executeAsync() {
		final JSONObject body = new JSONObject();
		try {
			body.put("data", new JSONArray());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(new GraphResponse(body));
			}
		});
	}
}
