/*
 * Checked exception built from a message, a cause, or both, each passed straight to Exception's
 * matching constructor.
 */
package com.garvelin.audio;

public class IncompatibleLibraryException extends Exception {

	public IncompatibleLibraryException(String detailMessage) {
		super(detailMessage);
	}

	public IncompatibleLibraryException(Throwable throwable) {
		super(throwable);
	}

	public IncompatibleLibraryException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
