// Stand-in for Yahoo! JAPAN YConnect's YConnectLogger.
package jp.co.yahoo.yconnect.core.util;

public final class YConnectLogger {

	public static final String DEBUG = "debug";

	private YConnectLogger() {
	}

	/** The stand-in talks to no server, so it has nothing to log. */
	public static void setLogLevel(String level) {
	}
}
