/*
 * Package-private hook taking byte buffers with a length, then finish().
 */
package com.garvelin.audio;

interface PostProcessor {

	public void finish();

	public void process(byte[] buf, int length);

}
