package com.garvelin.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garvelin.framework.R;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;

import java.nio.ByteBuffer;

/**
 * Provides an interface to the SpectrumWorx Android library, for basic audio filtering and mixing functions.
 */
public class SpectrumWorx {

	private static final String LIBRARY_NAME = "spectrumworx";

	private static final String PREFERENCE_KEY_LOADED = "loaded-" + LIBRARY_NAME;
	private static final String PREFERENCE_KEY_LOADING = "loading-" + LIBRARY_NAME;
	private static final String PREFERENCE_KEY_SHOWN_WARNING = "shown_warning";

	/**
	 * Shared by all instances. Once failed is true it stays true for the life of the process, and
	 * loading is not retried.
	 */
	private static boolean failed = false;
	private static boolean loaded = false;
	private static boolean filters = false;

	/**
	 * Pointer to the native SpectrumWorx library instance
	 */
    @SuppressWarnings("unused") // Used by native code
	private ByteBuffer pointer = null;
	private int bufferSize = 0;

	/**
	 * Attempt to load the SpectrumWorx implementation library. This is a no-op if the library has
	 * already been loaded (or failed fatally in some way).
	 *
	 * @param context Context. ApplicationContext is fine.
	 */
	private synchronized static void loadLibrary(Context context) {
		// No-op if already loaded
		if (loaded || failed) return;

		// We attempt some basic tricks to detect if we might cause a crash. If we have crashed
		// previously on this version, assume we might do it again and refuse to load the library.
		SharedPreferences preferences = context.getSharedPreferences(LIBRARY_NAME, Context.MODE_PRIVATE);
		String previousSuccessVersion = preferences.getString(PREFERENCE_KEY_LOADED, null);
		String attemptedLoadVersion = preferences.getString(PREFERENCE_KEY_LOADING, null);
		String currentVersion = getPackageVersion(context);

		Log.d(LIBRARY_NAME, "My version: " + currentVersion + ", Previous success? " + previousSuccessVersion + ", Previous load attempt at version? " + attemptedLoadVersion);

		// The loading marker is removed in the finally block, so it can only still hold this
		// version if the process died while loading. Loading is refused for this version, and a
		// new version name tries again.
		if (currentVersion.equals(attemptedLoadVersion)) {
			// Marked as failed. Clean up.
			failed = true;
			Logger.logException(new LinkageError("SpectrumWorx library failed to load"));
			Log.w(LIBRARY_NAME, "Cowardly refusing to load " + LIBRARY_NAME + ": it crashed Bubbly last time on this version");
			warn(preferences);
			return;
		}

		// Check architecture first, before attempting to load the library.
		// Note that dual arch devices (using the "universal" APKs) will always report their
		// 'first' architecture as the one used - so a device with e.g. ARMv5 support first won't
		// be caught by this test.
		String arch = System.getProperty("os.arch");
		
		// With universal APKs we can get the wrong .so, don't throw an exception, and crash,
		// so the architecture check is needed.
		if (arch != null) {
			Logger.d(LIBRARY_NAME, "Your system architecture is " + arch);
			
			boolean supported = false;
			
			if (arch.startsWith("armv")) {
				// On ARM
				if (arch.length() >= 5) {
					// charAt(4) is the character after armv. armv7l gives '7' (supported, with
					// filters), armv6l gives '6' (supported, no filters), and armv5te is refused.
					int armVersion = arch.charAt(4);
					if (armVersion < '6') {
						// not supported
					} else {
						Logger.d(LIBRARY_NAME, "... And this is supported by SpectrumWorx");
						supported = true;
						
						if (armVersion >= '7') {
							// Fast!
							Logger.d(LIBRARY_NAME, "... And so are filters");
							filters = true;
						}
					}
				}
			} else if (arch.contains("aarch64")) {
				// ARM64 or AAArch64 or ARMv8 64-bit. Good enough
				supported = true;
				filters = true;
			}
			
			// Reached for x86 and any other non-ARM architecture, and for armv with no version
			// character.
			if (!supported) {
				failed = true;
				Logger.logException(new LinkageError("SpectrumWorx implementation only supports ARM architecture, and from v6"));
				Log.w(LIBRARY_NAME, "Cowardly refusing to load " + LIBRARY_NAME + ": only support ARMv6 and above");
				warn(preferences);
				return;
			}
		}

		// Advertise that we're attempting to load the library this version. We do this before we
		// load, rather than after, so that a crash during loading is detected on the next run.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_KEY_LOADING, currentVersion);
		// commit() writes synchronously, so the marker is stored before a native crash can happen.
		editor.commit();

		try {
			Log.d(LIBRARY_NAME, "About to load");
			failed = true; // Reset only once loading has succeeded
			System.loadLibrary(LIBRARY_NAME);
			failed = false; // OK, we succeeded
			loaded = true;
			Log.i(LIBRARY_NAME, "Loaded " + LIBRARY_NAME + " successfully");

			// Signal that we've finished loading successfully
			editor = preferences.edit();
			editor.putString(PREFERENCE_KEY_LOADED, currentVersion);
			editor.commit();
		} catch (RuntimeException e) {
			Log.e(LIBRARY_NAME, "RuntimeException received loading library '" + LIBRARY_NAME + " ': " + e);
			Log.e(LIBRARY_NAME, Log.getStackTraceString(e));
			// failed is already true;
		} catch (Error e) {
			Log.e(LIBRARY_NAME, "Link error received loading library '" + LIBRARY_NAME + " ': " + e);
			Log.e(LIBRARY_NAME, Log.getStackTraceString(e));
			// failed is already true;
		} finally {
			// Unset that we're loading
			editor = preferences.edit();
			// Runs after a caught failure too, so only a crash that ends the process leaves the
			// marker behind.
			editor.remove(PREFERENCE_KEY_LOADING);
			editor.commit();
			Log.d(LIBRARY_NAME, "Exiting load");
		}
	}

	private static void warn(SharedPreferences preferences) {
		// Display a warning (once)
		if (!preferences.getBoolean(PREFERENCE_KEY_SHOWN_WARNING, false)) {
			Toaster.toastLong(R.string.filter_load_warning);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(PREFERENCE_KEY_SHOWN_WARNING, true);
			editor.commit();
		}
	}

	/**
	 * Get the package's version number as a string
	 *
	 * @param context Context to access for package manager access
	 * @return Package version
	 */
	private static String getPackageVersion(Context context) {
		String version;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(LIBRARY_NAME, "Error retrieving package name");
			// Every lookup failure gives the same version name, so crash markers are shared across
			// all such builds.
			version = "developer";
		}
		return version;
	}

	/**
	 * Test if SpectrumWorx is supported on this device. This should be used to control the
	 * availability of filter components in the UI.
	 *
	 * @param context Context. ApplicationContext is fine.
	 * @return true if the implementation library can be loaded, and we have never crashed on this
	 *              version of the app before.
	 */
	public static boolean isSupported(Context context) {
		loadLibrary(context); // Ensure we've tried to load it
		return ! failed;
	}

	/**
	 * Test whether the loaded library implementation supports (sufficiently fast) filters. This
	 * will be false for older devices, which can only process audio data from our other elements.
	 *
	 * @param context Context. ApplicationContext is fine.
	 * @return true if the implementation has strong enough optimisations to support filters; false
	 * 	            otherwise.
	 */
	public static boolean areFiltersSupported(Context context) {
		loadLibrary(context); // Ensure we've tried to load it
		// filters is set by the architecture check before loading, and is not cleared if loading
		// fails, so it counts only together with loaded.
		return filters && loaded;
	}

	/**
	 * Create a bufferProcessor, using the given audio effect type, at the given sample rate.
	 * 
	 * @param sampleRate Sample rate, in Hz (typically 44100)
	 * @param filter The filter to apply.
	 * @param gain The gain to apply.
	 * @param blend The blend setting for mixing.
	 */
	public SpectrumWorx(Context context, int sampleRate, int filter, float gain, int blend) {
		loadLibrary(context); // Ensure library is loaded

		// If the library did not load, the instance keeps a buffer size of 0 and processBuffer
		// passes audio through unchanged.
		if (loaded) {
			long bufferSize = setup(sampleRate, filter, gain, blend);
			// Only sizes from 1 to Integer.MAX_VALUE fit the int field, and anything else is
			// treated as a setup failure.
			if (bufferSize > 0 && bufferSize <= Integer.MAX_VALUE) {
				this.bufferSize  = (int) bufferSize;
			} else {
				// Something is seriously wrong
				throw new RuntimeException("Failed to initialise SpectrumWorx audio filter library");
			}
		}
	}

	/**
	 * Create the native instance of this class.
	 * 
	 * @param sampleRate Sample rate.
	 * @param filter Filter.
	 * @param gain Gain.
	 * @param blend Blend.
	 * @return buffer size in bytes for the filter to allocate into
	 */
	private native long setup(int sampleRate, int filter, float gain, int blend);
	
	/**
	 * Process the given buffer in-place.
	 * 
	 * @param frames Number of frames to process.
	 * @param audioBuffer The main data buffer to be processed.
	 * @param blendBuffer A secondary buffer to mix in during processing.
	 */
	private native void process(int frames, byte[] audioBuffer, byte[] blendBuffer);
	
	/**
	 * If the library was loaded, convert into a call that performs buffer processing. Otherwise,
	 * leave the buffer alone.
	 *
	 * @param frames Number of frames to process.
	 * @param audioBuffer The main data buffer to be processed.
	 * @param blendBuffer A secondary buffer to mix in during processing.
	 */
	public void processBuffer(final int frames, byte[] audioBuffer, byte[] blendBuffer) {
		if (loaded) {
			process(frames, audioBuffer, blendBuffer);
		} // else, do nothing: we allow the audio through unchanged
	}

	/**
	 * Free the resources used by this instance.
	 *
	 * If <code>close()</code> is not called by the consumer, then the finalize() method of this
	 * class will be invoked by the garbage collector, and the resources freed.
	 */
	public void close() {
		// dispose() is only called when a native instance exists and the library is loaded.
		if (null != pointer && loaded) {
			dispose();
		} // else, do nothing
	}

	/**
	 * Get the buffer size needed.
	 * 
	 * @return Buffer size, in bytes. 0 if the audio filter was not available.
	 */
	public int getBufferSize() {
		return this.bufferSize;
	}
	
	/**
	 * Free the native one.
	 */
	private native void dispose();

	@Override
	protected void finalize() throws Throwable {
		if (null != pointer && loaded) {
			dispose();
		} // else, do nothing
		
		super.finalize();
	}
}
