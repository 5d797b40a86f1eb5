package com.garvelin.main.explorer.FolderGallery.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one folder: its name, a cover image path and its image paths.
 */
public class GalleryModel
{
    public String folderName;
    public String folderImagePath;
	public List<String> folderImages = new ArrayList<String>();

}
