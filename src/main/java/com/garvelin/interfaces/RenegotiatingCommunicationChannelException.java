/*
 * Checked exception thrown by CommunicationManager.processResponse, carrying only a message.
 */
package com.garvelin.interfaces;

public class RenegotiatingCommunicationChannelException extends Exception
{
	public RenegotiatingCommunicationChannelException(String str)
	{
		super(str);
	}
}
