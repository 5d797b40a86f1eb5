// Stand-in for the Play in-app billing v3 helper's IabResult: the outcome of a billing call.
package com.garvelin.components.market;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/** 0 is success; positive codes are Play's billing responses, negative ones the helper's own. */
	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
