package com.tooltip.exception;

/**
 * Runtime exception thrown when the title View was not found.
 */
public class NoTitleViewRuntimeException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it; the message is fixed.
	 */
	public NoTitleViewRuntimeException() {
		super("No title View found. Are you sure it exists?");
	}
}
