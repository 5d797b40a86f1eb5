/*
 * Receives ImagePick outcomes: a raw file path to register, a cropped image path, or a request to
 * remove the image.
 */
package com.garvelin.components.image;

public interface PictureCallBackInterface
{
    void imageToBeRegistered(ImagePick imagePick, String path);

    void imageCropped(ImagePick imagePick, String path);
    
    void removeImage(ImagePick imagePick);
}
