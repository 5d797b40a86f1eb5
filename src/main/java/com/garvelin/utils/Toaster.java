package com.garvelin.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.garvelin.framework.R;
import com.garvelin.interfaces.BubblyApplication;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * @category Utilities
 * <h1>Toaster: Android toast message manager.</h1>
 *
 * Utility class for toasts. This takes care of the following for you:
 * <li>Works from non-UI threads
 * <li>Take care of toast duration and gravity
 * <li>Prevents repeated flooding of generic network errors
 * <li>Provides the ability to supply String-resource Ids directly
 * <li>Provides the ability to supply String messages directly
 *
 */
public class Toaster {
    private static final String TOASTER = "Toaster";
    private static BubblyApplication application;
    private static Style croutonStyle = null;

    /**
     * Sets the current application context
     */
    public static void setApplicationContext(BubblyApplication appContext) {application = appContext;}

    /**
     * Get application context for this session
     */
    private static BubblyApplication getApplicationContext() {
        // Falls back lazily to the application singleton when setApplicationContext was never
        // called.
        if (application == null) application = BubblyApplication.getInstance();
        return application;
    }

    /**
     * Get the string value for a resource ID
     */
    private static String getString(int resourceId) {
        Resources res = getApplicationContext().getResources();

        String msg;
        try {
            msg = res.getString(resourceId);
        } catch (RuntimeException e) {
            Logger.e(TOASTER, "Exception retrieving resource id "+resourceId+": "+e.getMessage());
            // The fallback resource must exist, or this lookup throws to the caller.
            msg = res.getString(R.string.empty_string_error1);
        }

        return msg;
    }

    //#region Public methods
    public static void toast(int resId) {
        toast(getString(resId), Toast.LENGTH_SHORT, null);
    }
    /**
     * The int gravity is boxed to Integer; the overloads that pass null keep the default toast
     * gravity.
     */
    public static void toast(int resId, int gravity) {
        toast(getString(resId), Toast.LENGTH_SHORT, gravity);
    }
    public static void toastLong(int resId) {
        toast(getString(resId), Toast.LENGTH_LONG, null);
    }
    public static void toast(String toastMessage) {
        toast(toastMessage, Toast.LENGTH_SHORT, null);
    }
    public static void toast(int resId, int duration, int gravity) {
    	// Suppress floods of the generic network error message.
    	if (resId == R.string.network_error) {
    		// While the window is open, repeated network_error toasts are dropped silently.
    		if (System.currentTimeMillis() < genericErrorTime) {
        		if (Logger.DETAILED_FRAMEWORK) Logger.d(TOASTER, "Suppressing repeated generic network error");
        		return;
    		} else {
        		if (Logger.DETAILED_FRAMEWORK) Logger.d(TOASTER, "Suppressing generic network error for "+duration+"ms");
    			// The suppression window matches the platform's display time for the toast length.
    			genericErrorTime = System.currentTimeMillis() + (duration == Toast.LENGTH_LONG ? 3500 : 2000);
    		}
    	}
        toast(getString(resId), duration, gravity);
    }
    //#endregion

    //#region Helpers
    private static long genericErrorTime = 0;
    public static void toast(final String message, final int duration, final Integer gravity) {
        // Debugging
        Logger.i(TOASTER, "Showing toast: " + message);

        try {
            // Toasts are shown directly only on the main thread; other threads post through the
            // current activity.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Can show toasts right away if and only if this is the main thread
                showToast(message, duration, gravity);
            } else {
                // Grab the current activity so we can ensure we're running on the UI thread.
                Activity currentActivity = getApplicationContext().getCurrentActivity();
                // Off the main thread with no current activity, the message is only logged.
                if (currentActivity == null) {
                    // Tried to toast when the activity was unavailable, so just report it in the logs
                    Logger.w(TOASTER, "Can't find the current activity to show the toast: "+message);
                } else {
                    // Can only toast on UI thread. We need to coerce this into the UI thread
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(message, duration, gravity);
                        }
                    });
                }
            }
        } catch (RuntimeException e) {
            // Can't even log the exception as a toast :-(
            Logger.e(TOASTER, "Failed to show toast '"+message+
                    "'\nException "+e.getClass()+": "+e.getMessage());
        }
    }

    /**
     * Helper to show a toast with the specified message, duration and location.
     */
    private static void showToast(String message, int duration, Integer gravity) {
        // Uses the application context, so the toast does not depend on any activity.
        Toast toast = Toast.makeText(getApplicationContext(),
                message, duration);
        if (gravity != null) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }

    public static void crouton(Activity activity, int resId) {
        crouton(activity, getString(resId));
    }

    public static void crouton(Activity activity, String message) {
        // Built once and shared by every later crouton.
        if (croutonStyle == null) {
            croutonStyle = new Style.Builder()
                    .setImageResource(R.drawable.error_exclaim)
                    .setTextSize(16)
                    .setBackgroundColorValue(0xFFff4444)
                    .setPaddingDimensionResId(R.dimen.multipane_three_quarter_padding)
                    .build();
        }

        Logger.i(TOASTER, "Showing Crouton: " + message);
        final Crouton crouton = Crouton.makeText(activity, message, croutonStyle);
        crouton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Tapping the crouton dismisses it.
                    crouton.cancel();
                }
        }).show();
    }
    //#endregion
}
