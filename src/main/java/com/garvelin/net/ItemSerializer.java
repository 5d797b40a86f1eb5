/*
 * Converts queued BackgroundUpload items to and from text for a directory cache. The concrete
 * class name goes on the first line and a Gson JSON body of its @Expose fields follows, so the
 * exact subclass can be rebuilt by reflection.
 */
package com.garvelin.net;

import com.garvelin.interfaces.BackgroundUpload;
import com.garvelin.utils.Logger;
import com.garvelin.utils.directorycache.DirectoryCacheSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

class ItemSerializer implements DirectoryCacheSerializer<BackgroundUpload>
{
    private static final Gson gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Override
    public String serializeObject(BackgroundUpload object)
    {
        String className = object.getClass().getName();
        // Serializing with the runtime class rather than the interface type includes the
        // subclass's exposed fields.
        return className + "\n" + gsonBuilder.toJson(object, object.getClass());
    }

    @Override
    public BackgroundUpload deserializeObject(String persisted)
    {
        // Everything before the first newline is the class name written by serializeObject, and
        // the rest is the JSON.
        int i = persisted.indexOf('\n');
        String className = persisted.substring(0, i);
        String json = persisted.substring(i + 1);
        if (Logger.DETAILED_FRAMEWORK)
        {
            Logger.d(this, "Deserialising an instance of " + className + " from: " + json);
        }
        BackgroundUpload upload;
        try
        {
            // An unknown class name, or a class that is not a BackgroundUpload, is logged and
            // yields null, so callers must handle a null item.
            Class<?> clazz = Class.forName(className);
            upload = (BackgroundUpload) gsonBuilder.fromJson(json, clazz);
        }
        catch (ClassNotFoundException e)
        {
            Logger.logException(e);
            upload = null;
        }
        catch (ClassCastException e)
        {
            Logger.logException(e);
            upload = null;
        }
        return upload;
    }
}
