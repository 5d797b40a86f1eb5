package com.garvelin.framework;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Generated name of the app's custom permission.
		 */
		public static final String C2D_MESSAGE="com.garvelin.permission.C2D_MESSAGE";
	}
}
