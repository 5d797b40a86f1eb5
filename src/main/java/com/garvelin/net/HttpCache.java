package com.garvelin.net;

import android.os.Environment;

import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.jakewharton.disklrucache.DiskLruCache;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Implementation of an caching and reading cached http request:
 * 
 */
public class HttpCache
{
    // The location on the DiskLruCache where the ms of the long is stored
    private static final int CACHE_MILLIS_LOCATION = 0;
    // The location on the DiskLruCache where the JSON data is, as bytes
    public static final int CACHE_JSON_LOCATION = 1;

    public static final String HTTP_CACHE = Environment.getExternalStorageDirectory() + "/data/bubbly/.http/";

    private static HttpCache mInstance = null;
    private DiskLruCache mDiskCache = null;

    private HttpCache()
    {
        try
        {
            mDiskCache = DiskLruCache.open(new File(HTTP_CACHE.toString()), 1, 2, 1024 * 1024);
        }
        catch (IOException e)
        {
            Logger.logException(e);
        }
    }

    /**
     * Singleton
     * 
     * @return the shared instance
     */
    public static HttpCache getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new HttpCache();
        }

        return mInstance;
    }

    /**
     * Builds the disk cache key for a request
     * 
     * @param url
     * @param requestParams
     * @return the cache key
     */
    private String sanitizeURL(final String url, final RequestParams requestParams)
    {
        String keyString = url + requestParams.toString();
        keyString = keyString.replaceAll("session_token=(.*?)($|&)", ""); // Remove session token
        keyString = keyString.replaceAll("https://api.service.example/6/", "");  // Remove remote index
        keyString = keyString.replaceAll("[^a-zA-Z0-9_-]", ""); // Remove all non characters and non numbers for extra safety during [split] cache
        return keyString;
    }

    /**
     * <pre>
     * This reads a cache of a requested json request from disk via the LRU cache. 
     * This is called after an HTTP request has been constructed, as the cache is
     * determined by the URL request parameters for the HTTP request.
     * </pre>
     * 
     * @param url
     *            The full URI of the HTTP request
     * @param requestParams
     *            the full HTTP request parameters
     * 
     * @param cacheLocation
     *            The location to read from on the LRU cache
     * @return cached
     */
    public String getFromHttpDiskCache(final String url, final RequestParams requestParams, final int cacheLocation)
    {
        String cached = null;
        final String keyString = sanitizeURL(url, requestParams);
        DiskLruCache.Snapshot snapshot = null;

        try
        {
            snapshot = mDiskCache.get(keyString);
            if (snapshot == null)
            {
                if (Logger.DETAILED_FRAMEWORK)
                {
                    Logger.d("DiskLruCache", "MISS: url=" + keyString);
                }
                return cached;
            }

            final InputStream in = snapshot.getInputStream(cacheLocation);
            if (in == null)
            {
                return cached;
            }

            final StringBuilder sb = new StringBuilder();
            final char[] b = new char[4 * 1024];
            final InputStreamReader reader = new InputStreamReader(in);
            try
            {
                int n;
                while ((n = reader.read(b)) != -1)
                {
                    sb.append(b, 0, n);
                }
            }
            catch (OutOfMemoryError e)
            {
                Logger.w("DiskLruCache", "OutOfMemoryError - Http response body may not be completed");
                return sb.toString();
            }

            if (Logger.DETAILED_FRAMEWORK)
            {
                Logger.d("DiskLruCache", "HIT: url=" + keyString + " Response=" + sb.toString());
            }
            return sb.toString();
        }
        catch (IOException e)
        {
            Logger.d("DiskLruCache", "IOException in getFromHttpDiskCache, url:" + keyString);
            return cached;
        }
        catch (Exception e)
        {
            // Not worried about any other exception here
        }
        finally
        {
            if (snapshot != null)
            {
                snapshot.close();
            }
        }
        return cached;
    }
    /**
     * 
     * Caches a json http request to the disk LRU cache 
     * 
     * @param url
     *                  the http request URL
     * @param requestParams
     *                  the http request parameters constructed for this request 
     * @param json
     *                  the actual json to cache
     */
    public void putJsonInHttpDiskCache(final String url, final RequestParams requestParams, final String json)
    {
        final String keyString = sanitizeURL(url, requestParams);

        DiskLruCache.Editor editor = null;
        PrintStream out = null;
        try
        {
            editor = mDiskCache.edit(keyString);
            if (editor == null)
            {
                return;
            }
            final String curMillis = String.valueOf(System.currentTimeMillis());

            out = new PrintStream(editor.newOutputStream(CACHE_MILLIS_LOCATION));
            out.print(curMillis);
            FileUtils.closeSafely(out);

            out = new PrintStream(editor.newOutputStream(CACHE_JSON_LOCATION));
            out.print(json);
            editor.commit();
            mDiskCache.flush();

            if (Logger.DETAILED_FRAMEWORK)
            {
                Logger.d("DiskLruCache", "Cached: url=" + keyString);
            }
        }
        catch (IOException e)
        {
            Logger.w("DiskLruCache", "IOException in putInHttpDiskCache: url=" + keyString);
            if (editor != null)
            {
                try
                {
                    editor.abort();
                }
                catch (Exception e2)
                {
                    // Don't worry about exceptions here
                }
            }
        }
        catch(Exception e)
        {
            // Other failures are ignored
        }
        finally
        {
            FileUtils.closeSafely(out);
        }
    }
    /**
     * Removes cached requests 
     */
    public void eraseHttpCache()
    {
        Logger.i(this, "Clearing JSON HTTP cache: " + HTTP_CACHE);
        try
        {
            mDiskCache.delete();
            mDiskCache = DiskLruCache.open(new File(HTTP_CACHE), 1, 2, 1024 * 1024);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Removes a cached request 
     * 
     * @param url
     *            the http request url
     * @param requestParams
     *            the http request parameters
     */
    public void removeFromHttpCache(final String url, final RequestParams requestParams)
    {
        String keyString = sanitizeURL(url, requestParams);
        try
        {
            mDiskCache.remove(keyString);
        }
        catch (Exception e)
        {
            // Don't worry too much about exceptions delete
        }
    }
}
