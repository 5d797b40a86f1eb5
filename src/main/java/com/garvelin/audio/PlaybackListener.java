/*
 * Adds duration, playing, disconnect and error notifications to the preparing and stopped
 * callbacks.
 */
package com.garvelin.audio;

public interface PlaybackListener extends PlayerStateListener{
	public void updateDuration(String url, int duration, float progress);
	public void playing(String url, float progress);
	public void disconnect();
	public void error();
}
