/*
 * Callback that BubblyLayout calls when its outward bubble animation ends.
 */
package com.handmark.pulltorefresh.library.internal;

public interface AnimationFinishCallback {

	void afterDismissAni();
}
