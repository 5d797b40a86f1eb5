/*
 * Holds one receiver's delivery and read times for a message, filled by Gson or Cupboard and
 * exposed only through getters. Message.setMessageStatus counts these rows per message, treating a
 * non-null read time as read.
 */
package com.garvelin.model.conversations;

import com.google.gson.annotations.Expose;

public class MessageStatus
{
	@Expose
	private String delivered_time;

	@Expose
	private String read_time;

	@Expose
	private String message_id;

	@Expose
	private String receiver_id;




	@Expose
	private String sender_id;


	public String getConversation_id()
	{
		return conversation_id;
	}


	@Expose
	private String conversation_id;

	public String getDelivered_time()
	{
		return delivered_time;
	}

	public String getRead_time()
	{
		return read_time;
	}

	public String getMessage_id()
	{
		return message_id;
	}

	public String getReceiver_id()
	{
		return receiver_id;
	}

	public String getSender_id()
	{
		return sender_id;
	}


}
