package com.garvelin.utils.directorycache;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Supports the creation of a persistent {@link java.util.Set} object by storing its
 * contents on the Android device.</br> This set also supports sorted iterations
 * via a {@link java.util.Comparator}, which can be set by calling
 * {@link DirectoryCacheSet#setSortOrder(java.util.Comparator)}.
 */
public class DirectoryCacheFactory {
	private static Map<String, DirectoryCacheSet> caches = new HashMap<String, DirectoryCacheSet>();

	/**
	 * Create a new {@link DirectoryCacheSet} object, which stores its contents
	 * within a subdirectory of the Android app's sandbox. The contents of the
	 * cache will be persistent over restarts.
	 * 
	 * @param <T>
	 *            The type of objects that will be stored in this set.
	 * @param context
	 *            A handle to the Android context, so we can access the file
	 *            system
	 * @param cacheName
	 *            A name that will be used for the cache (should be file system
	 *            friendly). The cache with this name is maintained as a
	 *            singleton.
	 * @param marshaller
	 *            The object that will serialise and deserialise the objects to
	 *            and from persistent storage.
	 * @return A collection of the items that are already in the cache.
	 * @throws IOException
	 *             If the cache's file system could not be created.
	 */
	@TargetApi(9)
	public static <T> DirectoryCacheSet<T> getOrCreateCache(Context context,
			String cacheName, DirectoryCacheSerializer<T> marshaller)
			throws IOException {

		DirectoryCacheSet<T> cache = caches.get(cacheName);
		if (cache != null) {
			return cache;
		}

		File filesDir = context.getFilesDir();

		File baseDirectory = new File(filesDir, cacheName);

		// Create a directory in which we keep our files
		if (!baseDirectory.isDirectory()) {
			baseDirectory.mkdirs();
		}

		// Ensure this is accessible
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			// canExecute() is not available before API 9, so only check
			// read and write permission.
			if (!baseDirectory.canRead() || !baseDirectory.canWrite()) {
				throw new IOException("Cannot access " + baseDirectory);
			}
		} else {
			if (!baseDirectory.canExecute() || !baseDirectory.canRead()
					|| !baseDirectory.canWrite()) {
				throw new IOException("Cannot access " + baseDirectory);
			}
		}

		cache = new DirectoryCacheSet<T>(cacheName, baseDirectory, marshaller);
		caches.put(cacheName, cache);
		return cache;
	}

	public static <T> void closeCache(DirectoryCacheSet<T> cache) {
		caches.remove(cache.getName());
		cache.close();
	}
}
