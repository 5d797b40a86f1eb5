/*
 * Listener a Client notifies through notifyBusy and notifyFree, registered with
 * addAsynchronousActivityListener.
 */
package com.garvelin.interfaces;

public interface AsynchronousActivity
{
	void notifyBusy();
	void notifyFree();
}
