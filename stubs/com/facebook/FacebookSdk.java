// Stand-in for the Facebook Android SDK's FacebookSdk (no Facebook servers are reached).
package com.facebook;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	/** The stand-in sends nothing to Facebook, so there is nothing to log. */
	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
