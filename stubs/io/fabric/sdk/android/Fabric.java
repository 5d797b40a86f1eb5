// Stand-in for Fabric's Fabric: starts no kits and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
