/*
 * Tracks known and on-screen fragments and holds pending tasks until the fragment containing a
 * task's view appears or disappears. Callers chain run(r), whenAppearing or whenDisappearing, and
 * submit; submit may run the task at once. onScreen and offScreen feed processEvent, which binds,
 * prunes and runs tasks, while onDestroy drops tasks bound to the destroyed fragment.
 */
package com.garvelin.framework;

import android.support.v4.app.Fragment;
import android.view.View;

import com.garvelin.utils.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class VisibilityTracker {
	/**
	 * Shared by all trackers and incremented once per builder, so it numbers tasks across
	 * instances.
	 */
	private static int taskCounter = 0;

	private Set<BubblyFragment> fragments = new HashSet<BubblyFragment>();
	private Set<BubblyFragment> visibleFragments = new HashSet<BubblyFragment>();
	private Set<Task> tasks = new HashSet<Task>();
	
	public VisibilityTracker() {
	}
	
	public void onCreate(BubblyFragment fragment) {
		if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "Adding " + fragment);
		fragments.add(fragment);
	}

	public void onScreen(BubblyFragment fragment) {
		if (Logger.DETAILED_FRAMEWORK) Logger.d(this, fragment + " is now on screen");
		visibleFragments.add(fragment);
		
		// Cached activity results reach the fragment through its nearest BubblyFragment ancestor
		// before any appear tasks run.
		BubblyFragment parent = getParentOf(fragment);
		if (parent != null) {
			parent.sendCachedActivityResults(fragment);
		}
		
		processEvent(fragment, true);
	}
	
	public void offScreen(BubblyFragment fragment) {
		if (Logger.DETAILED_FRAMEWORK) Logger.d(this, fragment + " is now off screen");
		// Disappear tasks run while the fragment is still counted as visible; it is removed
		// afterwards.
		processEvent(fragment, false);
		visibleFragments.remove(fragment);
	}
	
	public boolean isOnScreen(BubblyFragment fragment) {
		return visibleFragments.contains(fragment);
	}

	public void onDestroy(BubblyFragment fragment) {
		if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "Cleaning up references to " + fragment);
		
		// Removal goes through the iterator, so the set can be changed while it is walked.
		final Iterator<Task> taskIterator = tasks.iterator();
		while (taskIterator.hasNext()) {
			final Task task = taskIterator.next();
			if (task.matches(fragment)) {
				if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "Fragment destroyed - removing: " + task);
				taskIterator.remove();
			}
		}
		
		fragments.remove(fragment);
		visibleFragments.remove(fragment);
	}

	public TaskBuilder run(Runnable runnable) {
		return new TaskBuilder(runnable);
	}

	BubblyFragment getParentOf(Fragment fragment) {
		// Skips ancestors that are not BubblyFragment: with Bubbly A, plain B and child C, the
		// call for C returns A.
		do {
			fragment = fragment.getParentFragment();
			if (fragment == null) {
				return null;
			}
		} while (!(fragment instanceof BubblyFragment));
		return (BubblyFragment) fragment;
	}

	private void processEvent(BubblyFragment fragment, boolean appearing) {
		if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "Process event for " + fragment);
		
		// Iterates over a copy, so tasks may submit further tasks while they run.
		final Iterator<Task> taskIterator = new HashSet<Task>(tasks).iterator();
		while (taskIterator.hasNext()) {
			final Task task = taskIterator.next();
			// An earlier task in this same pass may already have removed this one.
			if (!tasks.contains(task)) {
				continue;
			}
			
			// Binding is tried on every event, so a task submitted before its fragment was known
			// can bind here.
			task.notify(fragment);
			
			// Staleness is checked before the direction filter, so stale tasks are dropped on any
			// event.
			if (task.isStale()) {
				if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "Task is stale: " + task);
				tasks.remove(task);
				continue;
			}

			if (task.isAppear() != appearing) {
				continue;
			}
			
			if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "Testing whether we run: " + task);
			
			// Only tasks bound to this exact fragment run, and each is removed first, so it runs
			// at most once even if its runnable starts new events.
			if (task.matches(fragment)) {
				Logger.d(this, "View has become visible - executing: " + task);
				tasks.remove(task);
				task.run();
			}
		}
	}
	
	public class TaskBuilder {
		Task task;
		private boolean sealed = false;
		
		TaskBuilder(Runnable runnable) {
			// Numbers come from the shared counter and only label the task in logs and thread
			// names.
			task = new Task(taskCounter++);
			task.runnable = runnable;
		}
		
		public TaskBuilder onSeparateThread() {
			validateSeal();
			task.longRunning = true;
			return this;
		}

		public TaskBuilder whenAppearing(View view) {
			validateSeal();
			task.view = view;
			task.appear = true;
			return this;
		}

		public TaskBuilder whenDisappearing(View view) {
			validateSeal();
			task.view = view;
			task.appear = false;
			return this;
		}

		public void submit() {
			validateSeal();
			// whenAppearing or whenDisappearing must be called before submit.
			if (task.view == null) {
				throw new IllegalStateException("No View specified");
			}
			// Sealing happens before matching, so any later call on this builder throws.
			sealed = true;
			
			// Find the parent fragment among the known fragments and notify
			// the task about it. If the parent fragment is already on screen
			// and the task waits for appearing, the task is executed right away
			for (BubblyFragment fragment : fragments) {
				if (!task.notify(fragment)) {
					continue;
				}
				
				if (task.isAppear() && fragment.isOnScreen()) {
					// If the task appears and we found the parent is in the
					// current visible fragments, then execute it
					Logger.d(this, "Parent fragment is visible. Running task now: " + task);
					task.run();
					return;
				}

				// We have found the parent fragment, jump out of the loop
				break;
			}
						
			if (Logger.DETAILED_FRAMEWORK) Logger.d(VisibilityTracker.this, "Adding task to visibility tracker: " + task);
			// Reached when no known fragment contains the view, when the parent is off screen, or
			// when the task waits for disappearing; a task run at once is never stored.
			tasks.add(task);
		}

		private void validateSeal() {
			if (sealed) {
				throw new IllegalStateException("The TaskBuilder has already submitted it's task");
			}
		}
	}
}
