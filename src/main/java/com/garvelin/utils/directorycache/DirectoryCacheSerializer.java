package com.garvelin.utils.directorycache;

public interface DirectoryCacheSerializer<T> {

	/**
	 * @param obj
	 * @return A string that can represent the object
	 */
	public abstract String serializeObject(T obj);

	/**
	 * @param encoded
	 * @return The object serialised in the encoded string
	 */
	public abstract T deserializeObject(String encoded);

}
