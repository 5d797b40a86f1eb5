// Stand-in for the Leanplum SDK's Leanplum: no Leanplum server, so variables are never synced and keep the code's defaults.
package com.leanplum;

import com.leanplum.callbacks.VariablesChangedCallback;

public class Leanplum {

	/** No values ever arrive, so the handler is never called. */
	public static void addVariablesChangedHandler(VariablesChangedCallback handler) {
	}
}
