package com.selridor.ParallaxEverywhere;

public final class Manifest {

	public static final class permission {
		/**
		 * Permission name kept as a compile-time string constant, used as written.
		 */
		public static final String C2D_MESSAGE = "com.exampleapp.permission.C2D_MESSAGE";
	}
}
