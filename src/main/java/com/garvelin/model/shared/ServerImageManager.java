/*
 * Picks which server-side image size to request and which stored image URL to use.
 * assignPhotoSizes must run first: it snaps the screen width and an 80dp profile size down to the
 * nearest available size and stores them in static fields. The static getters turn those sizes
 * into request strings or file name suffixes. ServerImages holds one URL per size variant, keyed
 * by JSON names, and its getters ask for a size that falls back to smaller variants.
 */
package com.garvelin.model.shared;

import com.garvelin.utils.ContextUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerImageManager {

    /**
     * Both sizes stay -1 until assignPhotoSizes runs; before that, getPostImageSizes returns "-1".
     */
    private static int screenWidth = -1;
    private static int profileImageSize = -1;

    /**
     * Listed from largest to smallest, which normalizeSizes relies on to pick the largest size
     * that fits.
     */
    private static final int[] availableSizes = new int[] {640, 320, 160, 80};

    /**
     * ServerImages is a non-static inner class, so creating one needs a manager instance; only its
     * 1024 URL is set here.
     */
    public ServerImages createServerImage(String url) {
        return new ServerImages( url);
    }

    public static void assignPhotoSizes() {
        screenWidth = normalizeSizes(ContextUtils.getScreenWidth());
        profileImageSize = normalizeSizes(ContextUtils.convertDpToPixel(null, 80));
    }

    /**
     * Returns the first listed size that is not above the input, so 700 gives 640 and 200 gives
     * 160. Inputs below 80, such as 50, get the smallest size, 80.
     */
    private static int normalizeSizes(int size) {
        for (int nextSize : availableSizes) {
            if (size >= nextSize) {
                return nextSize;
            }
        }

        return availableSizes[availableSizes.length - 1];
    }

    public static String getPostImageSizes() {
        return String.valueOf(screenWidth);
    }

    /**
     * Always asks for the 640 size plus the profile size and its half: 160 gives "640,160,80",
     * while 640 gives "640,320" so that 640 is not repeated.
     */
    public static String getProfileImageSizes() {
        if (profileImageSize == 640) {
            return profileImageSize + "," + profileImageSize / 2;
        } else {
            return 640 + "," + profileImageSize + "," + profileImageSize / 2;
        }
    }

    public static String getMessageImageSizes(String mediaUrl) {
        // A profile size under 100, in practice 80, selects the "_thumb" variant; otherwise
        // "_small" is used. Every ".jpg" in the URL is replaced, not only the extension.
        return profileImageSize < 100 ? mediaUrl.replace(".jpg", "_thumb.jpg") : mediaUrl.replace(".jpg", "_small.jpg");
    }

    public class ServerImages {
        @Expose
        @SerializedName("s_1024_2048")
        private String s1024Url = null;
        @Expose
        @SerializedName("s_512_1024")
        private String s512Url = null;
        @Expose
        @SerializedName("s_256_512")
        private String s256Url = null;
        @Expose
        @SerializedName("s_128_256")
        private String s128Url = null;
        @Expose
        @SerializedName("s_640_640")
        private String s640Url = null;
        @Expose
        @SerializedName("s_320_320")
        private String s320Url = null;
        @Expose
        @SerializedName("s_160_160")
        private String s160Url = null;
        @Expose
        @SerializedName("s_80_80")
        private String s80Url = null;
        @Expose
        @SerializedName("s_40_40")
        private String s40Url = null;


        ServerImages(String s1024Url) {
            this.s1024Url = s1024Url;
        }

        /**
         * Half the profile size, so 160 asks for 80 and 80 asks for 40. If assignPhotoSizes has
         * not run, -1/2 is 0, which matches no case and gives null.
         */
        public String getCommentImageUrl() {
            return  getPhotoUrlForSize(profileImageSize / 2);
        }

        public String getProfileImageUrl() {
            return getPhotoUrlForSize(profileImageSize);
        }

        public String getMessageListImageUrl() {
            return getPhotoUrlForSize(128);
        }

        public String getMessageImageUrl() {
            return getPhotoUrlForSize(1024);
        }

        /**
         * Returns the 640 URL directly, with no fallback to other sizes.
         */
        public String getFullImageUrl() {
            return  s640Url;
        }

        // A missing URL falls through to the next case listed below
        private String getPhotoUrlForSize(int size) {
            // After 128 the chain continues into the square sizes, so size 128 with no s128Url
            // returns s640Url if it is set. Sizes not listed, such as 0 or -1, go straight to
            // default and return null.
            switch (size) {
                case 1024:
                    if (s1024Url != null) {
                        return s1024Url;
                    }
                case 512:
                    if (s512Url != null) {
                        return s512Url;
                    }
                case 256:
                    if (s256Url != null) {
                        return s256Url;
                    }
                case 128:
                    if (s128Url != null) {
                        return s128Url;
                    }

                case 640:
                    if (s640Url!= null) {
                        return s640Url;
                    }
                case 320:
                    if (s320Url != null) {
                        return s320Url;
                    }
                case 160:
                    if (s160Url != null) {
                        return s160Url;
                    }
                case 80:
                    if (s80Url != null) {
                        return s80Url;
                    }
                case 40:
                    if (s40Url != null) {
                        return s40Url;
                    }
                default:
                    return null;
            }
        }
    }
}
