/*
 * Keeps a static registry of named TutorialGroups and a single slot for the group being shown.
 * addSingleTutorial wraps one tutorial in a group of its own, and addTutorialGroup registers only
 * groups that can still show. propose takes a group by name and claims the slot under lock;
 * ShowTutorialGroup.show then takes the next tutorial, runs beforeShowing and marks it shown.
 * Groups that can no longer show are removed, and once none remain the map is set to null, which
 * makes later proposals return at once.
 */
package com.garvelin.components.tutorials;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.garvelin.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class Tutorials {

	private static final String TAG = "Tutorials";

	/**
	 * Read and written under lock. It becomes null once every group is finished, and
	 * addTutorialGroup creates it again.
	 */
	private static Map<String, TutorialGroup> groups = new HashMap<String, TutorialGroup>();
	
	private static Object lock = new Object();
	
	private static ShowTutorialGroup show;
	
	public static void addSingleTutorial(String name, String sessionKey, Tutorial tutorial) {
		if (tutorial.canShow()) {
			// The sessionKey becomes the group's store key, which is separate from any key the
			// tutorial itself holds.
			TutorialGroup tutorials = new TutorialGroup(name, sessionKey);
			tutorials.addTutorial(tutorial);
			
			addTutorialGroup(tutorials);
		} else {
			if (Logger.DETAILED_FRAMEWORK) {
				Logger.d(TAG, "Ignoring tutorial - it has already been shown: " + tutorial);
			}
		}
	}
	
	public static void addTutorialGroup(TutorialGroup tutorials) {
		if (tutorials.canShow()) {
			synchronized (lock) {
				// After all groups have finished, a new registration starts a fresh map instead of
				// being rejected.
				if (groups == null) {
					groups = new HashMap<String, TutorialGroup>();
				} else if (groups.containsKey(tutorials.getName())) {
					// A name that is still registered cannot be reused, even by a different group.
					throw new IllegalStateException("Already have a TutorialGroup with name '" + tutorials.getName() + "': " + groups.get(tutorials.getName()));
				}
				
				groups.put(tutorials.getName(), tutorials);
			}
		} else {
			if (Logger.DETAILED_FRAMEWORK) {
				Logger.d(TAG, "Ignoring tutorial - it has already been shown: " + tutorials);
			}
		}
	}
	
	/**
	 * 
	 * @param name					The name of the tutorial, it is looked up in a map
	 * @param activity
	 * @param screen
	 */
	public static void propose(String name, Activity activity, View screen) {
		if (Logger.DETAILED_FRAMEWORK) {
			Logger.d(TAG, activity.getClass().getSimpleName() + " proposes tutorial " + name);
		}
		
		synchronized (lock) {
			if (groups == null) {
				// There are no more tutorials to show
				return;
			}
			
			// Only one group shows at a time; the slot stays taken from here until show() returns.
			if (show != null) {
				Logger.w(TAG, "A tutorial is currently being displayed");
				return;
			}
			
			if (screen == null || activity == null) {
				Logger.w(TAG, "No screen or Activity to show tutorial in");
				return;
			}
			
			TutorialGroup group = groups.get(name);
			if (group == null) {
				if (Logger.DETAILED_FRAMEWORK) {
					Logger.d(TAG, "Probably already shown. No tutorials for " + name);
				}
				return;
			}
			
			// The slot is set inside the lock so a concurrent propose sees it as taken; the show
			// call itself runs outside the lock.
			show = new ShowTutorialGroup(group, activity, screen);
		}
		
		show.show();
	}
	
	private static void stopShowing() {
		synchronized (lock) {
			show = null;
		}
	}
	
	static class ShowTutorialGroup {
		
		TutorialGroup group;
		
		Activity activity;
		
		View screen;
		
		Tutorial tutorial;
		
	    ShowTutorialGroup(TutorialGroup group, Activity activity, View screen) {
				if (Logger.DETAILED_FRAMEWORK) {
					Logger.d(this, "Showing tutorials from " + group);
				}
	    	this.group = group;
	    	this.activity = activity;
	    	this.screen = screen;
	    }
	    
	    	public void show() {
	    		// Every return below, and a throw, frees the slot through the finally block.
	    		try {
	    			
		    		synchronized (lock) {
		    			if (Tutorials.groups == null) {
		    				Logger.i(this, "Completed tutorials from " + group.getName() + " [and no more stored]");
		    				return;
		    			}
		    			
		    			// getNextTutorial also drops tutorials that can no longer show, so an
		    			// emptied group returns null here.
		    			tutorial = group.getNextTutorial();
		    			if (tutorial == null) {
		    				Logger.i(this, "Completed tutorials from " + group.getName());
		    				groups.remove(group.getName());
		    				return;
		    			}
		    		}
		    		
					Context context = screen.getContext();
					if (context == null) {
						Logger.w(this, "Proposed showing tutorial from " + group.getName() + " on an invalid view " + screen);
						return;
					}
					
					Logger.d(this, "Showing " + tutorial + ": " + tutorial.getScreen().getTitle(activity.getResources()));
					tutorial.beforeShowing(activity, screen);
					
					synchronized (lock) {
						// This records the tutorial as shown, and stores its id if it has a
						// session key. It also removes the tutorial from the group, and once the
						// group is empty, its completion flag may be written.
						group.notifyShown(tutorial);
						if (!group.canShow()) {
							groups.remove(group.getName());
						}
						
						// For example, when the last group is removed, groups becomes null and
						// propose returns at its first check.
						if (groups.isEmpty()) {
							groups = null;
						}
					}
					
				} finally {
					stopShowing();
				}
	    	}
	    
	}
	
}
