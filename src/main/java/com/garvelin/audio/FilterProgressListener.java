/*
 * Callbacks reporting applied filters out of a total, then completion.
 */
package com.garvelin.audio;

public interface FilterProgressListener {
	public void updateFilterProgress(int totalFilters, int appliedFilters);
	public void finished();
}
