/*
 * Result of CommunicationManager.renewSession: success, or failure with one of the reason codes
 * below.
 */
package com.garvelin.interfaces;

public interface SessionRenewalCompleteCallback
{
	static final int NO_USER = -10;
	static final int LOGOUT = -11;
	static final int NETWORK_ERROR = -12;

	public abstract void sessionRenewed();

	public abstract void sessionRenewalFailed(int reason);
}
