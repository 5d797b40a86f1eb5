package com.garvelin.net;

import android.app.Activity;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.CommunicationManager;
import com.garvelin.interfaces.NoSessionException;
import com.garvelin.interfaces.Request;
import com.garvelin.interfaces.SessionRenewalCompleteCallback;
import com.garvelin.utils.Logger;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;

/**
 * Base class to manage a session.
 * Response handlers of requests that arrive while no session is established are kept in a queue of delayed requests,
 * and are resubmitted or failed once the session renewal completes.
 *
 */
abstract class AbstractSessionManager {
	/**
	 * A renewal moves the state ABSENT to NEGOTIATING, then to APPLICATION on HTTP 200 or back to
	 * ABSENT on any other result.
	 */
	public enum SessionState {ABSENT, NEGOTIATING, APPLICATION};
	private CommunicationManager manager;
	private SessionState state;
	private Queue<BasicResponseHandler> delayed = new LinkedList<BasicResponseHandler>();
	private int renegotiateCount;

	public AbstractSessionManager(CommunicationManager manager) {
		this.manager = manager;
		state = SessionState.ABSENT;
		renegotiateCount = 0;
	}

	public CommunicationManager getCommunicationManager() {
		return manager;
	}

	protected synchronized void setState(SessionState state) {
		if (this.state != state) {
			if (Logger.NETWORK_DATA) Logger.i(this, "Changing state from " + this.state + " to "+ state);
			this.state = state;
		}
	}

	public synchronized boolean isEstablished() {
		return state == SessionState.APPLICATION;
	}

	public synchronized boolean isNegotiating() {
		return state == SessionState.NEGOTIATING;
	}

	public synchronized boolean isAbsent() {
		return state == SessionState.ABSENT;
	}

	public int getRetries() {
		return renegotiateCount;
	}

	/**
	 * Called when retries are to be cleared.
	 */
	public void clearRetries() {
		// A zero count means the next renewal attempt starts without a backoff sleep.
		renegotiateCount = 0;
	}

	/**
	 * Add a delayed item.
	 * 
	 * If the session is being refreshed, then the item can be queued for later execution.
	 * 
	 * @param item the response handler
	 */
	protected synchronized void addDelayedItem(BasicResponseHandler item) {
		if (Logger.NETWORK_DATA) Logger.i(this, item.getPrefix()+" Session not established: Queuing " + item);
		delayed.add(item);
	}

	/**
	 * Called after session renewals are complete.
	 */
	private void resubmitQueue() {
		if (Logger.NETWORK_DATA) Logger.i(this, "Clearing messages delayed for session renegotiation");
		while(true) {
			BasicResponseHandler handler = null;
			//Get the handler inside a checked block and fire the request outside the checked block
			synchronized(this) {
				handler = delayed.poll();
			}

			if (handler == null) return;

			if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) Logger.d(this, "Req#"+handler.getId()+" Session renewed, resubmitting");
			handler.revalidateSession();

			if (!handler.fire()) {
				handler.notFired();
			}
		}
	}

	/**
	 * By default this does nothing.
	 */
	public void modifyResponse(BasicResponseHandler handler, HttpResponse response) {

	}

	/**
	 * Take the request object and apply with whatever logic is necessary to finalize the request details.
	 * 
	 * @param request
	 * @return the processed request
	 */
	public abstract Request processRequest(BasicResponseHandler handler, Request request);

	/**
	 * Check if the response provided indicates that we have to renew the session/tokens.
	 * 
	 * @param response
	 * @return true if the response indicates that the CP rejected the session
	 */
	public abstract boolean isSessionInvalidation(HttpResponse response);


	/**
	 * Contract for renewing the session.
	 * 
	 * @return the HTTP Response Code, i.e., 200 on success
	 */
	public abstract int renewInternal();

	/**
	 * Sometimes a request may not want to use sessions.
	 * 
	 * @param request
	 * @return true if the request requires a session
	 */
	public abstract boolean requiresSession(Request request);

	/**
	 * Get the session token.
	 * 
	 * @return session token
	 */
	public abstract String getSessionToken();


	private class SessionRenewalRunnable implements Runnable {
		private SessionRenewalCompleteCallback callback;

		private SessionRenewalRunnable(SessionRenewalCompleteCallback callbacks) {
			callback = callbacks;
		}

		@Override
		public void run() {
			// The first attempt, and any attempt after clearRetries() or a success, has a count of
			// 0 and does not sleep.
			if (renegotiateCount > 0) {
				int backoffTimeInSeconds = (renegotiateCount - 1) * (renegotiateCount - 1);
				if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) Logger.d(this, "Session renegotiation backoff. Sleeping "+backoffTimeInSeconds+"s");
				try {
					Thread.sleep(backoffTimeInSeconds*1000);
				}
				catch(InterruptedException ex) {
				}
			}
			renegotiateCount++;			
			// If renewInternal() throws, result keeps this non-200 value and the finally block
			// takes the failure branch. The exception then propagates, so the callback below is
			// skipped.
			int result = CommunicationManager.ERROR_FAILED;

			try {
				result = AbstractSessionManager.this.renewInternal();
			}
			finally {
				//Now, check if the session was established successfully
				if (result == HttpURLConnection.HTTP_OK) {
					// The state is set before draining, so isEstablished() already returns true
					// while the delayed handlers fire.
					AbstractSessionManager.this.setState(SessionState.APPLICATION);
					renegotiateCount = 0;
					AbstractSessionManager.this.resubmitQueue();
				}
				else {
					AbstractSessionManager.this.setState(SessionState.ABSENT);
					AbstractSessionManager.this.failDelayedRequests();
					AbstractSessionManager.this.reset();
				}
			}
			// The callback runs after the delayed queue has been resubmitted or failed. A null
			// callback is allowed.
			if (callback != null) {
				if (result == HttpURLConnection.HTTP_OK) 
					callback.sessionRenewed();
				else
					callback.sessionRenewalFailed(result);
			}
		}
	}

	/**
	 * If the response indicates that the session has been invalidated, then we must renew the session.
	 * 
	 * @param callback a callback to propagate the results, when the session is renewed
	 */
	public synchronized void renewSession(SessionRenewalCompleteCallback callback) {
		// Only one renewal thread runs at a time. A call made while NEGOTIATING is dropped, and
		// its callback is never invoked.
		if (isNegotiating()) {
			if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) Logger.d(this, "Ignoring renewSession(): In the process of renewing session");
			return;
		}

		if (Logger.NETWORK_DATA) Logger.d(this, "renewSession() triggered");
		// NEGOTIATING is set under this lock before the thread starts, so a second caller always
		// sees it and returns.
		setState(SessionState.NEGOTIATING);			//We have begun the session process

		Thread renewThread = new Thread(new SessionRenewalRunnable(callback), "Renew-"+getClass().getSimpleName());
		renewThread.start();
	}

	/**
	 * Cancelling calls only onFinish() on each queued handler, never onFailure().
	 */
	public void cancelDelayedRequests() {
		cancelOrFail(false);
	}

	public void failDelayedRequests() {
		Logger.w(this, "Could not re-establish a session. Failing delayed requests");
		cancelOrFail(true);
	}

	/**
	 * Cancel or fail the queued objects.
	 */
	private void cancelOrFail(final boolean fail) {
		if (Logger.NETWORK_DATA && Logger.DETAILED_FRAMEWORK) Logger.d(this, "Current delayed tasks: "+delayed);
		final Queue<BasicResponseHandler> failing;
		// The queue is swapped under the lock, so handlers queued from now on go into the new
		// queue and the old one is iterated without contention.
		synchronized(this) {
			failing = delayed;
			delayed = new LinkedList<BasicResponseHandler>();
		}
		//If there is a current activity, run in the UI thread
		Activity activity = BubblyApplication.getInstance().getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					cancelOrFailInner(fail, failing);
				}
			});
		}
		else {
			cancelOrFailInner(fail, failing);
		}
	}

	/**
	 * Exceptions are swallowed per handler, so one failing handler does not stop the rest from
	 * being notified.
	 */
	private void cancelOrFailInner(boolean fail, Queue<BasicResponseHandler> items) {
		for(BasicResponseHandler handler: items) {
			//If onFailure throws an exception, consider it as handled, but still call onFinish()
			if (fail) {
				Logger.i(this, "Failing "+handler);
				try {
					handler.onFailure(new NoSessionException(), null);
				}
				catch(RuntimeException ex) {
					//Eat this exception
				}
			}
			try {
				handler.onFinish();
			} catch(RuntimeException ex) {
				//Eat this exception
			}
		}
	}

	/**
	 * Set the state back to absent. This is not equivalent to the initial constructor.
	 */
	public synchronized void reset() {
		state = SessionState.ABSENT;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName()).append(" [State=").append(state).append("]");
		return builder.toString();
	}
}
