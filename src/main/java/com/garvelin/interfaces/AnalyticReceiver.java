package com.garvelin.interfaces;

import java.util.Map;

/**
 * Sink for analytics events named by plain strings. The overloads differ only in what goes with
 * the event: a value, a parameter map or a Throwable. Timed events are closed with endTimedEvent
 * under the same name. BubblyApplication implements this and uses the Throwable form to report
 * duplicate instantiation.
 */
public interface AnalyticReceiver {
	/**
	 * Logs an analytics event of the specified type
	 * 
	 * @param event - Event type to log
	 */
	public abstract void logAnalyticEvent(String event);

	/**
	 * Logs an analytics event of the specified type with the supplied value
	 * 
	 * @param event
	 *            - Event type to log
	 * @param value
	 *            - Value of event
	 */
	public abstract void logAnalyticEvent(String event, String value);

	/**
	 * Ends a timed event
	 * 
	 * @param event
	 *            The event to end
	 */
	public abstract void endTimedEvent(String event);

	/**
	 * Ends a timed event, supplied with a value
	 * 
	 * @param event
	 *            The event to end
	 * @param value
	 *            The Value of the event
	 */
	public abstract void endTimedEvent(String event, String value);

	/**
	 * Logs an event with the supplied parameters
	 * 
	 * @param event
	 *            The event to log
	 * @param params
	 *            A map of parameters
	 */
	public abstract void logAnalyticEvent(String event, Map<String, String> params);

	/**
	 * Ends a timed event with a set of parameters
	 * 
	 * @param event
	 *            The event to end
	 * @param params
	 *            A map of parameters
	 */
	public abstract void endTimedEvent(String event, Map<String, String> params);

	/**
	 * Logs an analytics event of the specified type with the value of err
	 * 
	 * @param event
	 *            - Event type to log
	 * @param value
	 *            - Descriptive message to log
	 * @param err
	 *            - An extra throwable that will be logged with the message
	 */
	public abstract void logAnalyticEvent(String event, String value, Throwable err);
}
