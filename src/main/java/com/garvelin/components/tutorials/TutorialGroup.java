package com.garvelin.components.tutorials;

import com.garvelin.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named group of tutorials. With a session store key, the group is marked as
 * completed in preferences once all its tutorials have been shown.
 */
public class TutorialGroup {
	
	private String name;
	
	private List<Tutorial> tutorials = new ArrayList<Tutorial>();
	
	private String sessionStoreKey;
	
	private PreferencesHelper helper = new PreferencesHelper("bubblyPreference");
	
	/**
	 * 
	 * @param name
	 * @param sessionStoreKey			The key of the store in your preference store that holds the value, or null
	 */
	public TutorialGroup(String name, String sessionStoreKey) {
		this.name = name;
		this.sessionStoreKey = sessionStoreKey;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Tutorials that cannot show are dropped at once, so a group of already-shown tutorials stays
	 * empty.
	 */
	public void addTutorial(Tutorial tutorial) {
		if (tutorial.canShow()) {
			tutorials.add(tutorial);
		}
	}
	
	/**
	 * Prunes tutorials that can no longer show and returns the first showable one in insertion
	 * order.
	 */
	public Tutorial getNextTutorial() {
		if (!canShow()) {
			return null;
		}
		
		Iterator<Tutorial> i = tutorials.iterator();
		while (i.hasNext()) {
			Tutorial tutorial = i.next();
			if (tutorial.canShow()) {
				return tutorial;
			}
			
			i.remove();
		}
		return null;
	}
	
	/**
	 * If the last tutorial is removed, the group is marked complete in preferences when it has a
	 * store key.
	 */
	public void notifyShown(Tutorial tutorial) {
		tutorial.notifyShown();
		// Remove if it cannot show again
		if (!tutorial.canShow()) {
			tutorials.remove(tutorial);
		}
		
		// If it is empty, store in preferences
		if (tutorials.isEmpty() && sessionStoreKey != null) {
			helper.storeBoolean(sessionStoreKey, true);
		}
	}
	
	/**
	 * An empty group, or one whose store key is set true, never shows.
	 */
	public boolean canShow() {
		if (tutorials.isEmpty()) {
			return false;
		}
		
		if (sessionStoreKey != null) {
			boolean isShown = helper.getBoolean(sessionStoreKey);
			if (isShown) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public String toString() {
		return "TutorialGroup " + name + " ToShow=" + tutorials;
	}
	
}
