/*
 * Holds a user profile read from JSON through Gson annotations: identity, follow counts, theme
 * colours, enterprise names, media and image URLs. getUserType and getPremiumSubsType turn raw
 * server strings into enum constants, and getProfileImage picks a size variant from
 * ServerImageManager.ServerImages to satisfy ProfileImage. Helpers shorten count strings, build an
 * AtOrHashtagRecord from the name and image fields, and match search text against the user and
 * display names. The inner UserArray holds a list of users with an after_id string and can sort
 * that list by display name.
 */
package com.garvelin.model.user;

import com.garvelin.interfaces.AtOrHashtagRecord;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.model.shared.Product;
import com.garvelin.model.shared.ServerImageManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class User implements ProfileImage {
    @Expose
    private String TabColor;
    @Expose
    private String ActionBarColor;
    @Expose
    @SerializedName("error_color")
    private String Error_color;
    @Expose
    private String email;
    @Expose
    @SerializedName("follower_count")
    private String followerCount;
    @Expose
    @SerializedName("following_count")
    private String followingCount;
    @Expose
    private boolean followed;
    @Expose
    private boolean blocked;
    @Expose
    private String id;
    @Expose
    private String msisdn;
    /**
     * The default "blogger" makes getUserType return USER_TYPE_BLOGGER while no other value
     * replaces it.
     */
    @Expose
    @SerializedName("user_type")
    private String userType = "blogger";
    @Expose
    @SerializedName("premium_subs_type")
    private String premiumSubsType;
    @Expose
    @SerializedName("country_code")
    private String countryCode;
    @Expose
    private int duration;
    @Expose
    @SerializedName("media_url")
    private String mediaUrl;
    @Expose
    private String locale;
    @Expose
    @SerializedName("display_name")
    private String displayName;
    @Expose
    @SerializedName("user_name")
    private String userName;
    /**
     * Filled from the "enterprise_name" key; the field below is filled from "univ_shortname".
     */
    @Expose
    @SerializedName("enterprise_name")
    private String university_name;
    @Expose
    @SerializedName("univ_shortname")
    private String shot_name_uni;
    @Expose
    private Product product;
    @Expose
    @SerializedName("image_url")
    private ServerImageManager.ServerImages profileImage;
    @Expose
    @SerializedName("ribbon_url")
    private String ribbonImage;
    @Expose
    @SerializedName("background_image_url")
    private String profileBackground;
    @Expose
    @SerializedName("intro_audio_url")
    private String introAudioUrl;
    @Expose
    private String description;
    @Expose
    @SerializedName("current_location")
    private String currentLocation;
    @Expose
    private String splash;
    @Expose
    @SerializedName("friend_name")
    private String friendName;
    /**
     * Filled from the "eid" key.
     */
    @Expose
    @SerializedName("eid")
    private String close_group;

    private String recommendReason = "";

    /**
     * Indexed by the number of extra three-digit groups stripped in getTrimValue: 0 gives K, 1
     * gives M, 2 gives B and 3 gives T.
     */
    private static char[] suffixes = { 'K', 'M', 'B', 'T' };

    public String getShot_name_uni() {
        return shot_name_uni;
    }

    public String getError_color() {
        return Error_color;
    }

    public String getUniversity_name() {
        return university_name;
    }


    public String getActionBarColor(){ return ActionBarColor; }

    public String getTabColor(){ return TabColor; }

    // Shortens a numeric count string, e.g. "12345" becomes "12K+"
    public static String getTrimValue(String count) {
        // Each pass drops the last three characters; "1234567" becomes "1234" with i 0, then "1"
        // with i 1, giving "1M+". There is no rounding, so "1999" gives "1K+", and strings of
        // three characters or fewer come back unchanged. count must be non-null, and more than 15
        // characters would push i past the last suffix.
        int i = -1;
        while ( count.length() > 3 ) {
            count = count.substring( 0 , count.length() - 3 );
            i++;
        }
        if ( i >= 0 ) {
            count += suffixes[i] + "+";
        }
        return count;
    }

    public String getClose_group() {
        return close_group;
    }

    public String getSplash() {
        return splash;
    }

    public int getDuration() {
        return duration;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public enum UserType {
        USER_TYPE_UNKNOWN,
        USER_TYPE_PREMIUM,
        USER_TYPE_BLOGGER,
        USER_TYPE_TOPHUNDRED,
        USER_TYPE_MORE_USERS
    }

    public enum PremiumSubsType {
        PREMIUM_SUBS_TYPE_NOT_APPLICABLE,
        PREMIUM_SUBS_TYPE_PAID,
        PREMIUM_SUBS_TYPE_FREE
    }

    /**
     * Returns null only when the field is null; "paid" and "free" match ignoring case, and any
     * other string gives PREMIUM_SUBS_TYPE_NOT_APPLICABLE.
     */
    public PremiumSubsType getPremiumSubsType() {
        return premiumSubsType != null ? premiumSubsType.equalsIgnoreCase("paid") ? PremiumSubsType.PREMIUM_SUBS_TYPE_PAID
                : premiumSubsType.equalsIgnoreCase("free") ? PremiumSubsType.PREMIUM_SUBS_TYPE_FREE
                : PremiumSubsType.PREMIUM_SUBS_TYPE_NOT_APPLICABLE
                : null;
    }

    public String getFollowerCount() {
        return followerCount;
    }

    public String getFollowingCount() {
        return followingCount;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean isBlocked) {
        blocked = isBlocked;
    }

    public boolean isFollowed() {
        return followed;
    }

    /**
     * Flips only this object's flag.
     */
    public void toggleFollowed() {
        followed = !followed;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * getUserId, getId and toString all return the same id field.
     */
    @Override
    public String getUserId() {
        return id;
    }

    /**
     * Matching ignores case; a null or unrecognised string gives USER_TYPE_UNKNOWN, so this method
     * never returns null, and USER_TYPE_MORE_USERS is never produced here.
     */
    public UserType getUserType() {
        if (userType != null) {
            if (userType.equalsIgnoreCase("premium")) {
                return UserType.USER_TYPE_PREMIUM;
            }

            if (userType.equalsIgnoreCase("tophundreduser")) {
                return UserType.USER_TYPE_TOPHUNDRED;
            }

            if (userType.equalsIgnoreCase("blogger")) {
                return UserType.USER_TYPE_BLOGGER;
            }

        }

        return UserType.USER_TYPE_UNKNOWN;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLocale() {
        return locale;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFriendName() {
        return friendName;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns null when no image set was supplied; any ImageType other than the profile and
     * comment sizes falls through to the full-size URL.
     */
    @Override
    public String getProfileImage(ImageType imageType) {
        return this.profileImage == null ? null : imageType == ImageType.PROFILE_IMAGE_SIZE ? this.profileImage.getProfileImageUrl()
                : imageType == ImageType.COMMENT_IMAGE_SIZE ? this.profileImage.getCommentImageUrl()
                : this.profileImage.getFullImageUrl();
    }

    public void setProfileImage(ServerImageManager.ServerImages profileImage) {
        this.profileImage = profileImage;
    }

    @Override
    public String getRibbonImage() {
        return ribbonImage;
    }

    public String getBackgroundUrl() {
        return profileBackground;
    }

    public String getIntroAudioUrl() {
        return introAudioUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRecommendReason() {
        return recommendReason;
    }

    public void setRecommendReason(String recommendReason) {
        this.recommendReason = recommendReason;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public Product getProduct() {
        return product;
    }

    /**
     * The record uses the comment-size image together with the user name, ribbon and display name.
     */
    public AtOrHashtagRecord createAtOrHashtag() {
        AtOrHashtagRecord atOrHashtag = new AtOrHashtagRecord(getUserName(), getProfileImage(ImageType.COMMENT_IMAGE_SIZE), getRibbonImage(),
                getDisplayName());

        return atOrHashtag;
    }

    @Override
    public String toString() {
        return this.id;
    }

    /**
     * Both names and the query are lowercased with the default locale, and nulls become "". A null
     * or empty query therefore matches every user, and "ann" matches the display name "Joanna".
     */
    public boolean containsSearchQuery(String searchQuery) {
        Locale locale = Locale.getDefault();
        String userNameAllLowercase = this.userName == null ? "" : this.userName.toLowerCase(locale);
        String displayNameAllLowercase = this.displayName == null ? "" : this.displayName.toLowerCase(locale);
        String searchQueryAllLowercase = searchQuery == null ? "" : searchQuery.toLowerCase(locale);
        return userNameAllLowercase.contains(searchQueryAllLowercase) || displayNameAllLowercase.contains(searchQueryAllLowercase);
    }

    public class UserArray {
        @SerializedName("items")
        @Expose
        private List<User> users = new ArrayList<>();

        @SerializedName("after_id")
        @Expose
        private String afterId = null;

        public List<User> getUsers() {
            return users;
        }

        public String getAfterId() {
            return afterId;
        }

        /**
         * Sorts the list in place, treating null display names as "", which places them first.
         * String.compareTo compares UTF-16 code units and is case-sensitive, so "Zed" sorts before
         * "amy".
         */
        public void SortWithDisplayName() {
            Collections.sort(users, new Comparator<User>() {
                @Override
                public int compare(User u1, User u2) {
                    String n1 = u1.getDisplayName() == null ? "" : u1.getDisplayName();
                    String n2 = u2.getDisplayName() == null ? "" : u2.getDisplayName();
                    return n1.compareTo(n2);
                }
            });
        }
    }
}
