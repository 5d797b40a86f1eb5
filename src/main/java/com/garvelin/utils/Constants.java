/*
 * Shared keys, sizes, limits and permission-name lists used across the app, all fixed static
 * values with nothing computed at runtime.
 */
package com.garvelin.utils;

import java.util.Arrays;
import java.util.List;

public class Constants {
    public static final String BACK_URL = "back_url";
    public static final String BADGE = "badge";
    public static final String BADGE_UPDATE_BROADCAST = "badge_update_broadcast";
    public static final String GCM_SENDER_ID = "102494909871";
    public static final int PROFILE_PICTURE_SIZE = 600;
    /**
     * The limit shown after the slash in CharacterCounter's counter label.
     */
    public static final int BLOG_POST_CHARACTER_COUNT = 1000;
    /**
     * Arrays.asList gives fixed-size lists, so adding or removing entries throws
     * UnsupportedOperationException.
     */
    public static final List<String> EMAIL_PERMISSIONS = Arrays.asList("email", "public_profile",
            "user_friends");
    public static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
    public static final List<String> MANAGE_PAGES_PERMISSIONS = Arrays.asList("manage_pages",
            "publish_pages");

}
