/*
 * A deferred action tied to a view and to whether it should run when the fragment holding that
 * view appears or disappears. The tracker's builder fills the fields, and notify binds the task
 * once to the first fragment whose root view is the task's view or one of its ancestors. run
 * executes either inline or on a new thread named after the task number.
 */
package com.garvelin.framework;

import android.view.View;
import android.view.ViewParent;

import com.garvelin.utils.Logger;

class Task {
	Runnable runnable;
	View view;
	boolean appear = true;
	boolean longRunning = false;
	private BubblyFragment fragment;
	private int number;
	
	public Task(int number) {
		this.number = number;
	}

	boolean isAppear() {
		return appear;
	}
	
	boolean isStale() {
		// A task whose view has lost its context is dropped by the tracker instead of run.
		return view.getContext() == null;
	}

	boolean matches(BubblyFragment fragment) {
		return this.fragment == fragment;
	}
	
	void run() {
		if (longRunning) {
			if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "Spawning new thread and running " + this);
			final Thread thread = new Thread(runnable, "VisibilityTasker-task-" + number);
			thread.start();
		} else {
			if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "Executing on current thread: " + this);
			runnable.run();
		}
	}

	boolean notify(BubblyFragment fragment) {
		// Binding happens only once; later calls return false, even for the fragment already
		// bound.
		if (this.fragment == null) {
			final View fragmentView = fragment.getView();
			View v = view;
			// Starts at the task's view itself and walks up until the parent is no longer a View.
			while (v != null) {
				if (v == fragmentView) {
					this.fragment = fragment;
					if (Logger.DETAILED_FRAMEWORK) Logger.d(this, fragment + " is parent of " + this);
					return true;
				}
				
				final ViewParent parent = v.getParent();
				if (parent instanceof View) {
					v = (View)parent;
				} else {
					break;
				}
				
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "Task #" + number + " when view is " + (appear ? "appearing" : "disappearing") + " [LongRunning=" + longRunning + ", "+view+"]";
	}
}
