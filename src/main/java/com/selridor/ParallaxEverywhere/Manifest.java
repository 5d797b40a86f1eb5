package com.selridor.ParallaxEverywhere;

public final class Manifest {

	public static final class permission {
		/**
		 * The app's own push permission, as AndroidManifest.xml declares it.
		 */
		public static final String C2D_MESSAGE = "com.garvelin.permission.C2D_MESSAGE";
	}
}
