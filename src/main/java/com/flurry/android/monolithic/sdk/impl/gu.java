/*
 * Implements fs by passing all four arguments unchanged to a static method on gr.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;

final class gu implements fs {

	@Override
	public void a(fq fq, fr fr, gx gx,
			HashMap<String, Object> map) throws Exception {
		gr.access$4900(fq, fr, gx, map);
	}

}
