package com.garvelin.main.explorer.FolderGallery.constants;

/**
 * Defines two integer tags telling a files mode apart from a directory mode.
 */
public class Helper
{
    public static int TAG_MODE_FILES = 0 ;
    public static int TAG_MODE_DIRECTORY = 1 ;

}
