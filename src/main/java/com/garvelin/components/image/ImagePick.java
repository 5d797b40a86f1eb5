/*
 * Runs an image-picking flow that offers the camera, a folder gallery, viewing or removal. The
 * host's onActivityResult must call onCallBackResult, which dispatches on the request code. A
 * camera content URI, or a picked path known to the media store, goes to doPicCrop. doPicCrop
 * either launches a system crop activity or crops in-process, and both lead to the
 * RECEIVE_CROPPED_IMAGE branch. That branch recompresses the shared crop file, copies it to a
 * type-specific cache name and calls imageCropped. Other results go to imageToBeRegistered and are
 * registered with the media store. The type and cameraFile fields carry state between launching
 * another activity and handling its result.
 */
package com.garvelin.components.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;

import com.garvelin.components.image.FolderGallery.FolderGalleryActivity;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.framework.R;
import com.garvelin.utils.BitmapUtils;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.MediaStoreUtilities;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImagePick implements Serializable
{

    public static final String PROFILE_BACKGROUND_FILE_NAME = "profile_bg.jpg";

    public static final String PROFILE_IMAGE_FILE_NAME = "profile.jpg";

    /**
     * Prefix only; getDestinationFileName appends the current milliseconds and ".jpg".
     */
    private static final String UPLOAD_PHOTO_IMAGE_FILE_NAME = "upload";

    public static final String MESSAGE_IMAGE_FILE_NAME = "message";

    private static final String CROP_IMAGE_FILE_NAME = "crop.jpg";

    /**
     * Request codes passed to startActivityForResult; onCallBackResult tells results apart by
     * these values, so they must stay distinct.
     */
    public static final int PICK_FROM_CAMERA = 1456;

    public static final int PICK_FROM_FILE = 1458;

    public static final int RECEIVE_CROPPED_IMAGE = 1459;

    public static final int RECEIVE_MEDIA_URI = 1460;

    public enum PickType
    {
        BACKGROUND, PROFILE, UPLOAD, MESSAGE;

        /**
         * Cached because values() builds a new array on every call.
         */
        private static PickType[] allValues = values();

        /**
         * An n outside 0 to 3 throws ArrayIndexOutOfBoundsException.
         */
        public static PickType fromOrdinal(int n)
        {
            return allValues[n];
        }
    }

    /**
     * Stored as an ordinal. getCameraFile switches on raw 0 to 3 in the enum's declaration order,
     * so reordering PickType changes the file prefixes.
     */
    private int type;

    /**
     * Absolute path of the file the camera was asked to write. It stays null until a camera launch
     * and is read back in getImageFromCamera.
     */
    private String cameraFile;

    /**
     * URI string of the current image, opened by the dialog's view option.
     */
    private String path;

    public ImagePick(PickType type, String path)
    {
        this.type = type.ordinal();
        cameraFile = null;
        this.path = path;
    }

    public PickType getPickType()
    {
        return PickType.fromOrdinal(type);
    }

    /**
     * Climbs getParentFragment until it reaches the outermost fragment. A fragment with no parent
     * is returned as is.
     */
    private Fragment getTopmostFragment(Fragment fragment)
    {
        Fragment topmost = fragment;
        Fragment parent = topmost.getParentFragment();
        while (parent != null)
        {
            topmost = parent;
            parent = topmost.getParentFragment();
        }
        return topmost;
    }

    
    
    // ================ Select an Image ====================== //

    public void showPictureSelectOptions(final Activity mActivity, final PictureCallBackInterface callBack,
            final Intent viewIntent, final boolean showDelete)
    {
        // A null fragment makes every launch go through the activity, so results reach the
        // activity's onActivityResult.
        showPictureSelectOptions(mActivity, null, callBack, viewIntent, showDelete);
    }

    public void showPictureSelectOptions(final Fragment mFragment, final PictureCallBackInterface callBack,
            final Intent viewIntent, final boolean showDelete)
    {
        // The outermost fragment supplies the activity and also receives the results.
        Fragment topmost = getTopmostFragment(mFragment);
        showPictureSelectOptions(topmost.getActivity(), topmost, callBack, viewIntent, showDelete);
    }

    /**
     * Opens the camera activity, which writes the photo to a new file in the
     * public pictures directory. The result is delivered through
     * {@link #onCallBackResult(Fragment, PictureCallBackInterface, int, Intent)}.
     */
    public void openCamera(final BubblyFragment mFragment, final PictureCallBackInterface pictureCallback,
            final Object extra, boolean showDelete)
    {
        Fragment topmost = getTopmostFragment(mFragment);
        // startActivityForResult resolves the topmost fragment again, so passing mFragment there
        // reaches the same fragment as mFrag.
        final Fragment mFrag = topmost;
        try
        {
            File outputFile = getCameraFile();
            // Saved before launching so the result handler can find the photo when the camera
            // returns no content URI.
            cameraFile = outputFile.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Asks the camera to write the full-size image to this file URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
            startActivityForResult(mFrag.getActivity(), mFragment, intent, ImagePick.PICK_FROM_CAMERA);
        } catch (ActivityNotFoundException e)
        {
            Logger.logException(e);
            Toaster.toast(R.string.no_camera);
        }
    }

    /**
     * Opens the folder gallery to pick a photo. The result is delivered
     * through
     * {@link #onCallBackResult(Fragment, PictureCallBackInterface, int, Intent)}.
     */
    public void selectPhoto(final BubblyFragment mFragment, final PictureCallBackInterface pictureCallback,
            final Object extra, boolean showDelete)
    {
        Fragment topmost = getTopmostFragment(mFragment);
        final Fragment mFrag = topmost;

        Intent intent = new Intent(mFrag.getActivity(), FolderGalleryActivity.class);
        startActivityForResult(mFrag.getActivity(), mFragment, intent, ImagePick.PICK_FROM_FILE);
    }

    /**
     * No fragment is involved, so the gallery result comes back to this activity.
     */
    public void selectPhoto(BubblyActivity bubblyActivity)
    {
        Intent intent = new Intent(bubblyActivity, FolderGalleryActivity.class);
        startActivityForResult(bubblyActivity, null, intent, ImagePick.PICK_FROM_FILE);
    }

    /**
     * Generates dialog that shows different image options to the user.
     * 
     * @param mActivity
     *            Activity calling.
     * @param mFragment
     *            Fragment that receives the activity result, or null to use
     *            the activity.
     * @param callBack
     *            {@link PictureCallBackInterface} interface that is notified
     *            when the image is to be removed.
     * @param viewIntent
     *            - If not null, a "view image" option is shown and this intent
     *            is used to display the image
     * @param showDelete
     *            - If true a "remove image" option is shown
     */
    private void showPictureSelectOptions(final Activity mActivity, final Fragment mFragment,
            final PictureCallBackInterface callBack, final Intent viewIntent, final boolean showDelete)
    {
        // init dialog
        final ArrayList<String> items = new ArrayList<String>();
        Resources res = mActivity.getResources();
        // Item order fixes the positions onClick switches on: camera 0, gallery 1, view 2 if
        // present, then remove.
        items.add(res.getString(R.string.take_from_camera));
        items.add(res.getString(R.string.select_from_gallery));
        if (viewIntent != null)
        {
            items.add(res.getString(R.string.view_image));
        }
        if (showDelete)
        {
            items.add(res.getString(R.string.remove_image));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.select_image);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                if (Logger.DETAILED_FRAMEWORK) Logger.d(ImagePick.this, "onClick - item=" + item);
                // With no view intent but showDelete set, remove sits at position 2 and reaches
                // case 3 by falling through.
                switch (item)
                {
                case 0: // Take photo from camera
                    try
                    {
                        File outputFile = getCameraFile();
                        cameraFile = outputFile.getAbsolutePath();
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
                        startActivityForResult(mActivity, mFragment, intent, ImagePick.PICK_FROM_CAMERA);
                    } catch (ActivityNotFoundException e)
                    {
                        Logger.logException(e);
                        Toaster.toast(R.string.no_camera);
                    }
                    break;
                case 1: // Select from gallery
                    Intent intent = new Intent(mActivity, FolderGalleryActivity.class);
                    startActivityForResult(mActivity, mFragment, intent, ImagePick.PICK_FROM_FILE);
                    break;
                case 2:
                    // View; without a view option this entry is the delete option
                    if (viewIntent != null)
                    {
                        // With an empty path the view choice just closes the dialog; the break
                        // below keeps it from falling into delete.
                        if (!Utils.isNullOrEmpty(path))
                        {
                            viewIntent.setData(Uri.parse(path));
                            mActivity.startActivity(viewIntent);
                        }
                        break;
                    }
                case 3: // Delete
                    if (showDelete)
                    {
                        // callBack must be non-null whenever showDelete is true, or this throws.
                        callBack.removeImage(ImagePick.this);
                    }
                    break;
                default:
                    break; // Will never get here
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * This should be called in the onActivityResult() of the class calling
     * {@link ImagePick().showPictureSelectOptions}, or any displayed fragment
     * using it.
     * 
     * @param mActivity
     *            Activity let on.
     * @param requestCode
     *            Request code handed over by onActivityResult method.
     * @param data
     *            Returned data handed over by onActivityResult method.
     * @param callBack
     *            {@link PictureCallBackInterface} interface that will be called
     *            once the image is ready.
     */
    public void onCallBackResult(final Activity mActivity, final PictureCallBackInterface callBack, int requestCode,
            Intent data)
    {
        onCallBackResult(mActivity, null, callBack, requestCode, data);
    }

    public void onCallBackResult(final Fragment mFragment, final PictureCallBackInterface callBack, int requestCode,
            Intent data)
    {
        // Resolving the topmost fragment here matches the fragment that launched the request in
        // the fragment overload of showPictureSelectOptions.
        Fragment topmost = getTopmostFragment(mFragment);
        onCallBackResult(topmost.getActivity(), topmost, callBack, requestCode, data);
    }

    private void onCallBackResult(final Activity mActivity, final Fragment mFragment,
            final PictureCallBackInterface callBack, int requestCode, Intent intent)
    {
        Logger.d(this, "onCallBackResult is called on " + mActivity + ", fragment=" + mFragment + ": requestCode="
                + requestCode + ", Intent=" + intent);
        switch (requestCode)
        {
        case PICK_FROM_CAMERA:
            getImageFromCamera(mActivity, mFragment, callBack, intent);
            break;

        case PICK_FROM_FILE: // Pick an image from the photo picker
            getImageFromPicker(mActivity, mFragment, callBack, intent);
            break;

        case RECEIVE_CROPPED_IMAGE:
            // Fixed file shared with doPicCrop, which names it as the crop output; every crop
            // overwrites it.
            File cropImage = new File(FileUtils.getImageCacheDir(), CROP_IMAGE_FILE_NAME);
            if (cropImage.exists())
            {
                // Decoded with sampling bounded by the screen size, so a large crop does not load
                // at full resolution.
                Bitmap bmpPic = BitmapUtils.decodeSampledBitmapFromFile(cropImage.getPath(),
                        ContextUtils.getScreenWidth(), ContextUtils.getScreenHeight());
                if (bmpPic == null)
                {
                    // Try one more time
                    bmpPic = BitmapUtils.decodeSampledBitmapFromFile(cropImage.getPath(),
                            ContextUtils.getScreenWidth(), ContextUtils.getScreenHeight());
                }
                if (bmpPic != null)
                {
                    double ratio = (1024.0 * 1024) / (bmpPic.getWidth() * bmpPic.getHeight());
                    double scale = Math.sqrt(ratio);

                    boolean saved = false;
                    FileOutputStream bmpFile = null;
                    try
                    {
                        // Overwrites the crop file with a quality-50 JPEG. A failed write is
                        // logged and shown to the user, and nothing is copied.
                        bmpFile = new FileOutputStream(cropImage.getAbsolutePath());
                        // Rewrites the crop file in place as a JPEG at quality 50.
                        bmpPic.compress(Bitmap.CompressFormat.JPEG, 50, bmpFile);
                        bmpFile.flush();
                        bmpFile.close();
                        // Set only after the flush and close succeed, so any failure leaves it
                        // false.
                        saved = true;
                    } catch (Exception e)
                    {
                        Logger.e("Save", "Error on saving file");
                    } finally
                    {
                        // Runs on both paths; a second close after a successful one has no effect
                        // on a FileOutputStream.
                        if (bmpFile != null)
                        {
                            try
                            {
                                bmpFile.close();
                            } catch (IOException e)
                            {
                                Logger.logException(e);
                            }
                        }
                    }
                    // The bitmap is not used after the write, so its pixel memory is released
                    // here.
                    bmpPic.recycle();
                    if (!saved)
                    {
                        // Deleting the failed file stops a later result from finding a partial
                        // crop in the exists() check.
                        FileUtils.delete(cropImage);
                        Toaster.toast(R.string.empty_string_error1);
                        break;
                    }

                    String destinationFileName = getDestinationFileName(mActivity);

                    // Deleting the crop file after the copy means the next RECEIVE_CROPPED_IMAGE
                    // only sees a freshly written crop.
                    FileUtils.copyFile(cropImage.getAbsolutePath(), destinationFileName);
                    if (callBack != null)
                    {
                        callBack.imageCropped(this, destinationFileName);
                    }
                    FileUtils.delete(cropImage);
                }
            } else
            {
                // When no crop file was written, only this log line results and no callback runs.
                Logger.i(this, "Did not find temporary crop file " + cropImage);
            }
            break;

                    case RECEIVE_MEDIA_URI:
                        // This branch requires a non-null intent.
                        Uri imageMediaUri = intent.getData();
                        doPicCrop(mActivity, mFragment, imageMediaUri, callBack);
                        break;

        }

    }

    private File getCameraFile()
    {
        // Photos go to a "Bubbly" folder under the public pictures directory, which mkdirs creates
        // if absent.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File outputDirectory = new File(path, "Bubbly");
        outputDirectory.mkdirs();
        // Second resolution with ASCII digits via Locale.US. Two shots of the same type within one
        // second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String filePrefix = "";
        switch (type)
        {
        case 0:
            filePrefix = "Background_";
            break;
        case 1:
            filePrefix = "Profile_";
            break;
        case 2:
            filePrefix = "Post_";
            break;
        case 3:
            filePrefix = "Message_";
            break;
        }
        // A PROFILE pick gives "Profile_" plus the timestamp plus ".jpg".
        String cameraFileName = filePrefix + timeStamp + ".jpg";
        return new File(outputDirectory, cameraFileName);
    }

    private String getDestinationFileName(Context context)
    {

        // Every destination lies in the image cache directory.
        String destinationFileName = FileUtils.getImageCacheDir() + File.separator;

        switch (getPickType())
        {
        case UPLOAD:
            // At 12345 ms this gives "upload12345.jpg", so each upload gets its own file.
            // BACKGROUND and PROFILE use fixed names, so each new crop overwrites the last.
            destinationFileName += UPLOAD_PHOTO_IMAGE_FILE_NAME + String.valueOf(System.currentTimeMillis()) + ".jpg";
            break;
        case BACKGROUND:
            destinationFileName += PROFILE_BACKGROUND_FILE_NAME;
            break;
        case PROFILE:
            destinationFileName += PROFILE_IMAGE_FILE_NAME;
            break;
        case MESSAGE:
            // At 12345 ms this gives "message12345_thumb.jpg".
            destinationFileName += MESSAGE_IMAGE_FILE_NAME + String.valueOf(System.currentTimeMillis()) + "_thumb.jpg";
            break;
        }
        return destinationFileName;
    }

    /**
     * Handles the picker response: an image known to the media store is
     * cropped, any other file is handed to the callback and registered.
     */
    private void getImageFromPicker(final Activity mActivity, final Fragment mFragment,
            final PictureCallBackInterface callBack, Intent data)
    {
        // A null intent means the gallery returned nothing, and nothing is reported.
        if (data != null)
        {
            String imagePath = data.getStringExtra("GetPath");
            // A path the media store knows is cropped. Any other path goes to the callback
            // uncropped and is then registered.
            Uri mediaUri = MediaStoreUtilities.searchExternalMediaForFile(mActivity, imagePath);
            if (mediaUri != null)
            {
                Logger.d(this, "Camera returned a Media URI for the image");
                doPicCrop(mActivity, mFragment, mediaUri, callBack);
            } else {
                String path = data.getStringExtra("GetPath");
                callBack.imageToBeRegistered(this, path);
                MediaStoreUtilities.registerImage(mActivity, path);
            }
        } else
        {
            Logger.d(this, "Nothing was picked");
        }
    }

    private void getImageFromCamera(final Activity mActivity, final Fragment mFragment,
            final PictureCallBackInterface callBack, Intent data)
    {
        if (data != null)
        {
            // Only a "content" URI is cropped; anything else falls through to the saved camera
            // file.
            Uri mediaUri = data.getData();
            if ((mediaUri != null) && (mediaUri.getScheme().equals("content")))
            { // This is an image
              // that the
              // camera has captured - use Media URI
                Logger.d(this, "Camera returned a Media URI for the image");
                doPicCrop(mActivity, mFragment, mediaUri, callBack);
                return;
            }
        }
        //
        // ...otherwise just use the camera output file
        //
        if (Utils.isNullOrEmpty(cameraFile))
        {
            Logger.w(this, "ImagePick.cameraFile is null - cannot receive image from camera");
            Toaster.toast(R.string.empty_string_error1);
            return;
        }
        // The camera file is reported uncropped, then added to the media store.
        callBack.imageToBeRegistered(this, cameraFile);
        MediaStoreUtilities.registerImage(mActivity, cameraFile);
    }

    private void doPicCrop(final Activity mActivity, final Fragment mFragment, final Uri mediaUri,
            final PictureCallBackInterface callback)
    {
        if (Logger.DETAILED_FRAMEWORK) Logger.d(this, "CROP intent: data origin=" + mediaUri);
        File cropImage = new File(FileUtils.getImageCacheDir(), CROP_IMAGE_FILE_NAME);
        // "return-data" false makes the crop activity write to the "output" file rather than
        // return the image in the intent.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.setData(mediaUri);
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", false);
        intent.putExtra("output", Uri.fromFile(cropImage));

        List<ResolveInfo> list = null;
        try
        {
            // A NullPointerException here is treated the same as finding no crop activity.
            list = mActivity.getPackageManager().queryIntentActivities(intent, 0);
        } catch (NullPointerException npe)
        {
            // well.. we don't have any app to handle this
        }
        // With no crop activity, a centre square crop is written to the same crop file in-process.
        if (list == null || list.size() == 0)
        {
            try
            {
                String imagePath = MediaStoreUtilities.searchExternalMediaForUri(mActivity, mediaUri);
                Logger.i(this, "No Activity for CROP - using internal simple crop.");
                Logger.d(this, mediaUri + " -> " + imagePath);
                BitmapUtils.centreSquareCrop(imagePath, cropImage.getAbsolutePath());
                // Always return RECEIVE_CROPPED_IMAGE even if no cropping is
                // required, be aware of the
                // fact that the image the user selected might be with width =
                // height.
                onCallBackResult(mActivity, mFragment, callback, ImagePick.RECEIVE_CROPPED_IMAGE, null);
            } catch (IOException e)
            {
                Logger.logException(e);
                Toaster.toast(R.string.empty_string_error1);
            } catch (RuntimeException e)
            { // This should not be
                // necessary, but it is not
                // usually a good idea to
                // propagate exceptions up the
                // chain.
                Logger.logException(e);
                Toaster.toast(R.string.empty_string_error1);
            }
        } else
        {
            // The crop activity's result comes back through the host's onActivityResult, which
            // must call onCallBackResult.
            startActivityForResult(mActivity, mFragment, intent, ImagePick.RECEIVE_CROPPED_IMAGE);
        }
    }

    private void startActivityForResult(final Activity mActivity, final Fragment mFragment, Intent intent,
            int requestCode)
    {
        // Launching from the outermost fragment makes its onActivityResult receive the result;
        // otherwise the activity receives it.
        if (mFragment != null)
        {
            Fragment topFragment = getTopmostFragment(mFragment);
            topFragment.startActivityForResult(intent, requestCode);
        } else
        {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public String toString()
    {
        // Shows the pick type and pending camera file, for log lines such as onClick's.
        return "ImagePick [Type=" + getPickType() + ", CameraFile=" + cameraFile + "]";
    }

}
