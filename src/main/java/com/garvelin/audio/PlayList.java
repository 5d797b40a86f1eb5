/*
 * Wraps one audio URL; the two static lists start empty and are shared by every instance.
 */
package com.garvelin.audio;

import java.util.ArrayList;
import java.util.List;

public class PlayList {
	public static List<PlayList> playLists = new ArrayList<PlayList>();
	public static List<String> playListsURL = new ArrayList<String>();
	private String audioURL;

	PlayList(String currentURL) {
		this.audioURL = currentURL;
	}

	String getAudioURL() {
		return audioURL;
	}
}
