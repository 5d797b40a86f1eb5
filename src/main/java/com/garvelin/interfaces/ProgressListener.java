package com.garvelin.interfaces;

/**
 * Takes a float, unlike the int progress used by BackgroundUpload.
 */
public interface ProgressListener
{
	/**
	 * Report progress. Progress is one-directional, and consists of a value which increases from zero to exactly 100.
	 * A value of 100 should be reported at completion.
	 * @param progress
	 */
	void reportProgress(float progress);
}
