/*
 * Unchecked exception, optionally with a message, so callers need not declare it.
 */
package com.garvelin.interfaces;

public class NoSessionException extends RuntimeException
{
	public NoSessionException() {
		super();
	}

	public NoSessionException(String msg)
	{
		super(msg);
	}

}
