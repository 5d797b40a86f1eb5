package com.garvelin.model;

/**
 * Defines the basic fields expected by all POJOs stored in SQLite.
 */
public interface SQLitePOJO {
	
	/**
	 * @return
	 * 		the primary key
	 */
	Long getPK();
	
	/**
	 * make this local POJO the specified ID
	 */
	void assumeIdentity(Long id);
	
}
