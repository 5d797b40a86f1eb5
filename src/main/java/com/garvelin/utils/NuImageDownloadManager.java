package com.garvelin.utils;

import android.content.Context;
import android.widget.ImageView;

import com.garvelin.interfaces.BubblyApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * @category Utilities
 * <h1>NuImageDownloadManager: Manage image data download and display.</h1>
 */
// This class is a wrapper around Picasso.
public class NuImageDownloadManager {

    private static final String TAG = "NuImageDownloadManager";
    /**
     * Must be set through setApplicationContext before fetchImage or setImage runs; every Picasso
     * call here passes it.
     */
    private static Context applicationContext = null;

    /**
     * Set the context for this manager
     *
     * @param context Application Context of the Bubbly Application object
     */
    public static void setApplicationContext (BubblyApplication context) {
        applicationContext = context;
    }

    /**
     * Fetch an image into the NuImageDownloadManager cache. This function does not set the image on the view.
     *
     * @param urlString of the image to fetch.
     */
    public static void fetchImage (String urlString) {
    	// Only warms Picasso's cache; no view is touched.
    	Picasso.with(applicationContext).load(urlString).fetch();
    }


    /**
     * Set / show an image on an image view given an urlString
     *
     * @param urlString preceded by http:// or https:// or file:// to be downloaded
     * @param destinationView ImageView on which the image will be set
     * @param placeHolderId ResourceId of image shown while loading
     */
    public static void setImage (String urlString, ImageView destinationView,
    		int placeHolderId, Transform transform) {
    	// An error image id of 0 means none, so the placeholder rules apply.
    	setImage(urlString, destinationView, placeHolderId, 0, transform);
    }

    /**
     * Set / show an image on an image view given an urlString
     *
     * @param urlString preceded by http:// or https:// or file:// to be downloaded
     * @param destinationView ImageView on which the image will be set
     * @param placeHolderId ResourceId of image shown while loading
     * @param errorImageId ResourceId of image set directly on the view instead of the placeholder
     */
    public static void setImage (String urlString, ImageView destinationView,
    		int placeHolderId, int errorImageId, Transform transform) {

    	RequestCreator requestCreator = null;

    	if (!Utils.isNullOrEmpty(urlString)) {

	        if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
	            requestCreator = Picasso.with(applicationContext).load(urlString);

	        } else if (urlString.startsWith("/") || urlString.startsWith("file://")) {
	            File f = new File(urlString.startsWith("file://")
	                    ? urlString.substring("file://".length())
	                    : urlString);

	            // A missing or unreadable file leaves no request, so only the placeholder or error
	            // image can show.
	            if (f.exists() && f.canRead()) {
	                requestCreator = Picasso.with(applicationContext).load(f);
	            } else {
	                Logger.w(TAG, "Cannot show image - file does not exist: " + urlString);
	            }

	        } else {
	            Logger.w(TAG, "Don't understand scheme on image URL: " + urlString);
	        }
    	}

        // A non-zero errorImageId is set on the view right away and the placeholder is ignored. A
        // valid URL request still loads over it.
        if (errorImageId != 0) {
        	destinationView.setImageResource(errorImageId);
        } else if (placeHolderId != 0) {
        	// With no usable URL, the placeholder resource itself is loaded as the image, so the
        	// transform applies to it too.
        	if (requestCreator == null) {
        		requestCreator = Picasso.with(applicationContext).load(placeHolderId);
        	} else {
        		requestCreator = requestCreator.placeholder(placeHolderId);
        	}
        }

        // With no URL and no placeholder, the view keeps whatever it showed, apart from any error
        // image set above.
        if (requestCreator != null) {
        	switch (transform) {
        	case NONE:
        		break;
        	case FIT:
        		requestCreator.fit();
        		break;
        	case CENTER_CROP:
        		requestCreator.fit().centerCrop();
        		break;
        	case CENTER_INSIDE:
        		requestCreator.fit().centerInside();
        		break;
			}
            requestCreator.into(destinationView);
        }
    }

	public enum Transform {
		NONE,
		FIT,
		CENTER_CROP,
		CENTER_INSIDE
	}
}
