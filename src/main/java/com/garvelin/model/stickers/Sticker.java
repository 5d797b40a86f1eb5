/*
 * Describes one sticker read by Gson, finds its downloaded files on disk and downloads the ones
 * that are missing. The name holds both the pack name and the sticker name, and together they
 * choose a folder under the sticker directory. getStickerPath rejects any folder that resolves
 * outside that directory. downloadSticker fetches the assets into the folder through downloadFile,
 * then calls isComplete, which scans the folder to fill the local paths and caches a true result.
 */
package com.garvelin.model.stickers;

import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sticker object
 *
 */

public class Sticker {

    @Expose
    private String name;

    @SerializedName("image_url")
    @Expose
    private String imageUrl;

    @SerializedName("audio_url")
    @Expose
    private String audioUrl;

    // animated gif url
    @SerializedName("animated_gif_url")
    @Expose
    private String animatedGifUrl;

    @SerializedName("animated_png_url")
    @Expose
    private String animatedPngUrl;

    /**
     * Absolute paths of the local files, filled by the folder scan in isComplete; each stays null
     * until a matching file is found.
     */
    private String iconPath;
    private String gifPath;
    private String audioPath;
    /**
     * Caches a true isComplete result so later calls skip the disk scan; it never goes back to
     * false.
     */
    private boolean wasComplete = false;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setName(String name) {
    	this.name = name;
    }

    public String getName() {
        return name;
    }

    // name is encoded as [pack name]: [sticker name]
    public String getStickerName() {
        // The name must contain ": ". For "Animals: Cat" this returns "Cat". Without the
        // separator, split gives one element and index 1 throws. With "A: B: C" only "B" is
        // returned.
        return name.split(": ")[1];
    }

    public String getPackName() { return name.split(": ")[0]; }

    public String getAnimatedPngUrl() {
        return animatedPngUrl;
    }

    public String getAudioUrl() { return audioUrl; }

    public String getAnimatedGifUrl() {
        return animatedGifUrl;
    }

    public String getIconPath() { return iconPath; }

    public String getGifPath() { return gifPath; }

    public String getAudioPath() {
        return audioPath;
    }

    private File getStickerPath() {
        File baseDir = new File(FileUtils.getStickerDir(), ".");
        // Both parts come from the name, so a part such as ".." can point outside the sticker
        // directory; the isWithin check then returns null, and callers treat null as failure.
        File stickerPath = new File(new File(FileUtils.getStickerDir(), getPackName()), getStickerName());
        return isWithin(baseDir, stickerPath) ? stickerPath : null;
    }

    private static boolean isWithin(File baseDir, File path) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = path.getCanonicalPath();
            // The trailing separator makes the prefix test match whole folder names: with base
            // /data/stickers, the path /data/stickers2/x does not start with /data/stickers/ and
            // is rejected. Any I/O error counts as outside.
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isComplete() {
        if (!wasComplete) {
            if (audioPath == null || gifPath == null || iconPath == null) {
                File stickerFolder = getStickerPath();
                if (stickerFolder == null || !stickerFolder.exists())
                    return false;

                File[] stickerAssets = stickerFolder.listFiles();
                if (stickerAssets == null)
                    return false;

                // Each match overwrites the one before, so with two .gif files the last one listed
                // wins; .m4a and .mp3 both count as audio, and other files are ignored.
                for (File oneAsset : stickerAssets) {
                    if (oneAsset.getName().endsWith(".gif"))
                        gifPath = oneAsset.getAbsolutePath();
                    else if (oneAsset.getName().endsWith(".m4a") || oneAsset.getName().endsWith(".mp3"))
                        audioPath = oneAsset.getAbsolutePath();
                    else if (oneAsset.getName().endsWith(".png"))
                        iconPath = oneAsset.getAbsolutePath();
                }
            }
            wasComplete =
                (!Utils.isNullOrEmpty(gifPath) &&
                !Utils.isNullOrEmpty(audioPath) &&
                !Utils.isNullOrEmpty(iconPath));
        }

        return wasComplete;
    }


    public boolean downloadSticker() {

        Logger.d(this, "Downloading: " + name);

        File dir = getStickerPath();
        if (dir == null) return false;
        if (!dir.exists()) dir.mkdirs();

        // download audio
        if (audioPath == null && !Utils.isNullOrEmpty(audioUrl))
            downloadFile(dir, audioUrl);

        // download image
        if (iconPath == null && !Utils.isNullOrEmpty(imageUrl))
            downloadFile(dir, imageUrl);

        // download animated gif
        if (gifPath == null && !Utils.isNullOrEmpty(animatedGifUrl))
            downloadFile(dir, animatedGifUrl);

        // The download results are not checked here; isComplete rescans the folder and decides
        // from the files that are actually there.
        return isComplete();
    }

    private boolean downloadFile(File dir, String fileUrl) {

        HttpURLConnection httpConnection = null;
        InputStream input = null;
        OutputStream output = null;
        boolean bWasSuccessful = true;

        try {
            URL url = new URL(fileUrl);
            // The first connection is read only so that redirects resolve; getURL then gives the
            // final address, which the second connection opens.
            URLConnection connection = url.openConnection();
            connection.connect();
            FileUtils.closeSafely(connection.getInputStream());

            // follow-on
            String location = connection.getURL().toString();
            url = new URL(location);
            httpConnection = (HttpURLConnection)(url.openConnection());
            httpConnection.connect();
            // open a fresh buffered stream on the resolved url
            input = new BufferedInputStream(url.openStream());

            // open the output file and stream it
            File fileLocation = new File(dir, fileUrl.substring(fileUrl.lastIndexOf("/") + 1));
            // The file takes the last segment of the original URL, so .../cat.gif becomes cat.gif.
            // A name that lands outside dir returns false, and finally still closes the open
            // input.
            if (!isWithin(dir, fileLocation)) return false;
            if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "Downloading to: " + fileLocation.getAbsolutePath());
            output = new FileOutputStream(fileLocation, false);

            byte data[] = new byte[102400];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();

        } catch (FileNotFoundException e) {
            // A missing remote or local file fails without logging; any other error is logged.
            // Both cases return false.
            bWasSuccessful = false;
        } catch (Exception e) {
            Logger.logException(e);
            bWasSuccessful = false;

        } finally {
            FileUtils.closeSafely(output);
            FileUtils.closeSafely(input);
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        return bWasSuccessful;
    }
	

    @Override
    public String toString() {
        return name;
    }


    @Override
    public boolean equals(Object o)
    {
        boolean bEquals;
        // Equality and the hash use only the name, so stickers with the same name but different
        // URLs are equal; a null name makes both throw.
        if (o instanceof Sticker) {
            Sticker rvo = (Sticker) o;
            bEquals = name.equals(rvo.getName());
        } else {
            bEquals = super.equals(o);
        }
        return bEquals;
    }


    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
