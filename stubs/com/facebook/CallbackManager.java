// Stand-in for the Facebook Android SDK's CallbackManager.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	/**
	 * The stand-in starts no Facebook activity, so no activity result belongs to it: the login
	 * result reaches the registered callback from LoginManager directly. Always false.
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
