/*
 * Callbacks told the URL when playback begins preparing or stops.
 */
package com.garvelin.audio;

public interface PlayerStateListener {

	public void preparing(String url);
	public void stopped(String url);

}
