/*
 * Models one analytics event and the string ids that name every event kind. The constructor stamps
 * the creation time, copies the caller's user id, event id and parameter map, and derives the
 * timed flag from the event id. isFiksu and isLeanPlum classify an event by looking its id up in
 * class-wide sets on each call, so callers can route the event by those answers. The instance
 * fields carry Gson annotations for JSON. Equality and hashing rest only on event id, start time
 * and user id. The static sets and the single shared date formatter are state common to all
 * instances.
 */
package com.garvelin.analytics;

import android.annotation.SuppressLint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents an Analytic event to register
 */
public final class AnalyticEvent
{
    /**
     * Formats the current time with the shared formatter. SimpleDateFormat keeps mutable state and
     * is not thread-safe, so the method is synchronized on the class to keep concurrent
     * constructors from corrupting each other's timestamps.
     */
    private static synchronized String getTimestamp()
    {
        return formatter.format( new Date() );
    }

    /**
     * Timed events
     */
    private static final Set<String> TIMED_EVENTS = new HashSet<String>();

    /**
     * FIKSU events
     */
    private static final Set<String> FIKSU_IDS = new HashSet<String>();

    /**
     * These literals duplicate C2D_MESSAGE_RECEIVED and UPLOAD_REGISTRATION_EVENT. If either
     * constant's value changes, this set must change with it, or isFiksu stops matching that id.
     */
    static
    {
        FIKSU_IDS.add( "c2dMessageReceived" );
        FIKSU_IDS.add( "uploadRegistrationEvent" );
    }

    /**
     * LeanPlum events
     */
    private static final Set<String> LEANPLUM_IDS = new HashSet<String>();

    /**
     * Lookups use exact, case-sensitive string matches, spaces included. So "IM: Tab View" matches
     * IM_TAB_VIEW, but "FOLLOW" does not match STASH_FOLLOW, whose value is "follow". The literals
     * repeat the constant values and must be kept in step with them.
     */
    static
    {
        LEANPLUM_IDS.add( "LIKE" );
        LEANPLUM_IDS.add( "PLAY" );
        LEANPLUM_IDS.add( "COMMENT" );
        LEANPLUM_IDS.add( "FOLLOW" );
        LEANPLUM_IDS.add( "RECORD_POST" );
        LEANPLUM_IDS.add( "RELATED USER CARD VIEW" );
        LEANPLUM_IDS.add( "RELATED USER CARD TAP" );
        LEANPLUM_IDS.add( "RELATED POST CARD VIEW" );
        LEANPLUM_IDS.add( "RELATED POST CARD TAP" );
        LEANPLUM_IDS.add( "IM: Tab View" );
        LEANPLUM_IDS.add( "IM: + Button Tap" );
        LEANPLUM_IDS.add( "IM: Popup View" );
        LEANPLUM_IDS.add( "IM: Popup button tap" );
        LEANPLUM_IDS.add( "IM: Private Message Success" );
    }

    /*
     * FIKSU
     */
    public static final String C2D_MESSAGE_RECEIVED = "c2dMessageReceived";

    public static final String UPLOAD_REGISTRATION_EVENT = "uploadRegistrationEvent";

    /**
     * Events
     */
    public static final String NAV_TAP_HOME = "NAV_TAP_HOME";

    public static final String NAV_TAP_DISCOVER = "NAV_TAP_DISCOVER";

    public static final String NAV_TAP_ACTIVITY = "NAV_TAP_ACTIVITY";

    public static final String NAV_TAP_SEARCH = "NAV_TAP_SEARCH";

    public static final String NAV_TAP_ME = "NAV_TAP_ME";

    public static final String PROFILE_TAP = "PROFILE_TAP";

    public static final String PROFILE_PUBLICTAB_TAP = "PROFILE_PUBLICTAB_TAP";

    public static final String PROFILE_PRIVATETAB_TAP = "PROFILE_PRIVATETAB_TAP";

    /**
     * The values of this constant and of DISCOVER_CATEGORY and DISCOVER_FOLLOW are fragments
     * rather than whole ids. Joining DISCOVER_CATEGORY, a key "x" and DISCOVER_TAP gives
     * "DISCOVER_CATEGORY_x_TAP".
     */
    public static final String DISCOVER_TAP = "_TAP";

    public static final String DISCOVER_CATEGORY = "DISCOVER_CATEGORY_";

    public static final String DISCOVER_FOLLOW = "_FOLLOW";

    public static final String DISCOVER_VIEW = "DISCOVER_VIEW";

    public static final String DISCOVER_TOP_USERS_TAP = "DISCOVER_TOP_USERS_TAP";

    public static final String DISCOVER_TOP_USERS_FOLLOW = "DISCOVER_TOP_USERS_FOLLOW";

    public static final String DISCOVER_TRENDING_TAP = "DISCOVER_TRENDING_TAP";

    public static final String DISCOVER_TRENDING_FOLLOW = "DISCOVER_TRENDING_FOLLOW";

    public static final String DISCOVER_CELEBRITIES_TAP = "DISCOVER_CELEBRITIES_TAP";

    public static final String DISCOVER_CELEBRITIES_FOLLOW = "DISCOVER_CELEBRITIES_FOLLOW";

    public static final String DISCOVER_FINDFRIENDS_TAP = "DISCOVER_FINDFRIENDS_TAP";

    public static final String DISCOVER_FINDFRIENDS_VIEW = "DISCOVER_FINDFRIENDS_VIEW";

    public static final String DISCOVER_FINDFRIENDS_FACEBOOK_TAP = "DISCOVER_FINDFRIENDS_FACEBOOK_TAP";

    public static final String DISCOVER_FINDFRIENDS_FACEBOOK_FOLLOW = "DISCOVER_FINDFRIENDS_FACEBOOK_FOLLOW";

    public static final String DISCOVER_FINDFRIENDS_FACEBOOKINVITEBUTTON_TAP = "DISCOVER_FINDFRIENDS_FACEBOOKINVITEBUTTON_TAP";

    public static final String DISCOVER_FINDFRIENDS_CONTACTS_TAP = "DISCOVER_FINDFRIENDS_CONTACTS_TAP";

    public static final String DISCOVER_FINDFRIENDS_CONTACTS_FOLLOW = "DISCOVER_FINDFRIENDS_CONTACTS_FOLLOW";

    public static final String DISCOVER_FINDFRIENDS_CONTACTSINVITEBUTTON_TAP = "DISCOVER_FINDFRIENDS_CONTACTSINVITEBUTTON_TAP";

    public static final String DISCOVER_FINDFRIENDS_RECOMMENDED_TAP = "DISCOVER_FINDFRIENDS_RECOMMENDED_TAP";

    public static final String DISCOVER_FINDFRIENDS_RECOMMENDED_FOLLOW = "DISCOVER_FINDFRIENDS_RECOMMENDED_FOLLOW";

    public static final String DISCOVER_FINDFRIENDS_TWITTER_TAP = "DISCOVER_FINDFRIENDS_TWITTER_TAP";

    public static final String DISCOVER_FINDFRIENDS_TWITTER_FOLLOW = "DISCOVER_FINDFRIENDS_TWITTER_FOLLOW";

    public static final String POST_VIEW = "POST_VIEW";

    public static final String PLAY_POST = "PLAY_POST";

    public static final String PLAY_AUDIO_INTRO = "PLAY_AUDIO_INTRO";

    public static final String RECORD_SCREEN1_VIEW = "RECORD_SCREEN1_VIEW";

    public static final String RECORD_SCREEN1_CANCEL_TAP = "RECORD_SCREEN1_CANCEL_TAP";

    public static final String RECORD_SCREEN2_VIEW = "RECORD_SCREEN2_VIEW";

    public static final String RECORD_SCREEN2_MUSIC_TAP = "RECORD_SCREEN2_MUSIC_TAP";

    public static final String RECORD_SCREEN2_FILTERS_TAP = "RECORD_SCREEN2_FILTERS_TAP";

    public static final String RECORD_SCREEN3_VIEW = "RECORD_SCREEN3_VIEW";

    public static final String LIKE_POST = "LIKE_POST";

    public static final String UNLIKE_POST = "UNLIKE_POST";

    public static final String EXPAND_LIKECOUNT = "EXPAND_LIKECOUNT";

    public static final String EXPAND_POSTPHOTO = "EXPAND_POSTPHOTO";

    public static final String RECORD_POST = "RECORD_POST";

    /**
     * The logged value puts the words in a different order from the constant name: it is
     * "MAIN_RECORD_BUTTON_TAP".
     */
    public static final String RECORD_MAIN_BUTTON_TAP = "MAIN_RECORD_BUTTON_TAP";

    public static final String SHARE_POST = "SHARE_POST";

    public static final String PLAY_COMMENT = "PLAY_COMMENT";

    public static final String PLAY_PRIVATECOMMENT = "PLAY_PRIVATECOMMENT";

    public static final String PUBLISH_COMMENT = "PUBLISH_COMMENT";

    public static final String LIKE_COMMENT = "LIKE_COMMENT";

    public static final String UNLIKE_COMMENT = "UNLIKE_COMMENT";

    public static final String COMMENT = "COMMENT";

    public static final String LIKE = "LIKE";

    public static final String PLAY = "PLAY";

    public static final String COMMENTBAR_TEXT_TAP = "COMMENTBAR_TEXT_TAP";

    public static final String COMMENTBAR_VOICE_TAP = "COMMENTBAR_VOICE_TAP";

    public static final String COMMENTBAR_STICKER_TAP = "COMMENTBAR_STICKER_TAP";

    public static final String STICKER_PANE_PLUS = "STICKER_PANE_PLUS";

    /**
     * This prefix and the suffixes that follow are joined around a sticker key. For example,
     * STICKERCOMMENT + "k" + STICKERCOMMENT_PUBLISH gives "STICKERCOMMENT_k_PUBLISH".
     */
    public static final String STICKERCOMMENT = "STICKERCOMMENT_";

    public static final String STICKERCOMMENT_PUBLISH = "_PUBLISH";

    public static final String STICKERCOMMENT_TAP = "_TAP";

    public static final String STICKERCOMMENT_PREVIEWPANE = "_PREVIEWPANE_PLAY";

    public static final String FOLLOW = "FOLLOW";

    public static final String PHONE_NUMBER_SUBMITTED = "PHONE_NUMBER_SUBMITTED";

    public static final String VERIFICATION_CODE_SUBMITTED = "VERIFICATION_CODE_SUBMITTED";

    public static final String SIGNUP_EMAIL_SCREEN_VIEW = "SIGNUP_EMAIL_SCREEN_VIEW";

    public static final String SIGNUP_EMAIL_SCREEN_EXISTINGACCOUNT_TAP = "SIGNUP_EMAIL_SCREEN_EXISTINGACCOUNT_TAP";

    public static final String SIGNUP_EMAIL_BUTTON_TAP = "SIGNUP_EMAIL_BUTTON_TAP";

    public static final String SIGNUP_EMAIL_SUCCESS = "SIGNUP_EMAIL_SUCCESS";

    public static final String SIGNUP_QUICK_BUTTON_TAP = "SIGNUP_QUICK_BUTTON_TAP";

    public static final String SIGNUP_FACEBOOK_BUTTON_TAP = "SIGNUP_FACEBOOK_BUTTON_TAP";

    public static final String SIGNUP_FACEBOOK_SUCCESS = "SIGNUP_FACEBOOK_SUCCESS";

    public static final String SIGNUP_FACEBOOK_INVITE_PRESSED = "SIGNUP_FACEBOOK_INVITE_PRESSED";

    public static final String SIGNUP_PHONE_BUTTON_TAP = "SIGNUP_PHONE_BUTTON_TAP";

    public static final String SIGNUP_PHONE_SUCCESS = "SIGNUP_PHONE_SUCCESS";

    public static final String SIGNUP_TWITTER_BUTTON_TAP = "SIGNUP_TWITTER_BUTTON_TAP";

    public static final String SIGNUP_TWITTER_SUCCESS = "SIGNUP_TWITTER_SUCCESS";

    public static final String SIGNUP_TWITTER_INVITE_PRESSED = "SIGNUP_TWITTER_INVITE_PRESSED";

    /**
     * The logged values of the G+ sign-up ids contain a plus sign, not the letters GP.
     */
    public static final String SIGNUP_GP_BUTTON_TAP = "SIGNUP_G+_BUTTON_TAP";

    public static final String SIGNUP_GP_SUCCESS = "SIGNUP_G+_SUCCESS";

    public static final String SIGNUP_YAHOO_BUTTON_TAP = "SIGNUP_YAHOO_BUTTON_TAP";

    public static final String SIGNUP_YAHOO_SUCCESS = "SIGNUP_YAHOO_SUCCESS";

    public static final String SIGNUP_GET_SUGGESTED_USERNAMES = "SIGNUP_GET_SUGGESTED_USERNAMES";

    public static final String SIGNUP_NEW_SOCIAL_USER_CREATED = "SIGNUP_NEW_SOCIAL_USER_CREATED";

    public static final String SIGNIN_EXISTING_USER = "SIGNIN_EXISTING_USER";

    public static final String PROFILE_SETTINGS_EDITPROFILE_TAP = "PROFILE_SETTINGS_EDITPROFILE_TAP";

    public static final String PROFILE_FOLLOWERS_TAP = "PROFILE_FOLLOWERS_TAP";

    public static final String PROFILE_FOLLOWING_TAP = "PROFILE_FOLLOWING_TAP";

    public static final String PROFILE_BACKGROUNDPHOTO_TAP = "PROFILE_BACKGROUNDPHOTO_TAP";

    public static final String PROFILE_BACKGROUNDPHOTO_UPLOAD = "PROFILE_BACKGROUNDPHOTO_UPLOAD";

    public static final String NAV_SETTINGS_TAP = "NAV_SETTINGS_TAP";

    public static final String NAV_SEARCH_USER_FOLLOW = "NAV_SEARCH_USER_FOLLOW";

    public static final String PROFILE_RECORDINTRO = "PROFILE_RECORDINTRO";

    public static final String PROFILE_DELETEINTRO = "PROFILE_DELETEINTRO";

    public static final String STICKER_STORE = "STICKER_STORE";

    /**
     * A prefix with a trailing underscore, meant to have a tab key appended.
     */
    public static final String STICKERCOMMENT_TAB = "STICKERCOMMENT_TAB_";

    public static final String STICKER_STORE_MYSTICKERS = "STICKER_STORE_MYSTICKERS";

    public static final String STICKER_STORE_MYSTICKERS_DELETE = "STICKER_STORE_MYSTICKERS_DELETE";

    public static final String STICKER_STORE_DOWNLOAD = "STICKER_STORE_DOWNLOAD";

    /**
     * Lowercase value, so it is a different id from FOLLOW and is not in the LeanPlum set.
     */
    public static final String STASH_FOLLOW = "follow";

    public static final String STICKER_STORE_PAID = "STICKER_STORE_PAID";

    public static final String FACEBOOK_ERROR = "FACEBOOK_ERROR";

    public static final String TWITTER_ERROR = "TWITTER_ERROR";

    public static final String NEW_USER = "NEW USER";

    public static final String RETURNING_USER = "RETURNING USER";

    public static final String APPIRATOR_CANCEL = "APPIRATOR: CANCEL BUTTON PRESSED";

    public static final String APPIRATOR_LATER = "APPIRATOR: RATE LATER PRESSED";

    public static final String APPIRATOR_RATE = "APPIRATOR: RATE BUTTON PRESSED";

    public static final String RELATED_USER_CARD_VIEW = "RELATED USER CARD VIEW";

    public static final String RELATED_USER_CARD_TAP = "RELATED USER CARD TAP";

    public static final String RELATED_POST_CARD_VIEW = "RELATED POST CARD VIEW";

    public static final String RELATED_POST_CARD_TAP = "RELATED POST CARD TAP";

    public static final String IM_TAB_VIEW = "IM: Tab View";

    public static final String IM_BUTTON_TAP = "IM: + Button Tap";

    public static final String IM_POPUP_VIEW = "IM: Popup View";

    public static final String IM_POPUP_BUTTON_TAP = "IM: Popup button tap";

    public static final String IM_PRIVATE_MESSAGE_SUCCESS = "IM: Private Message Success";

    /**
     * Parameter key that holds a single value
     */
    static final String SINGLE_PARAMETER_NAME = "message";

    /**
     * The pattern gives month-day-two-digit-year and 24-hour time down to milliseconds. The start
     * field is this text, so it orders and compares as a string, not as a time value.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat formatter = new SimpleDateFormat( "MM-dd-yy HH:mm:ss.SSS" );

    /**
     * Serialized as "user_id". The other exposed fields keep their field names in JSON, except
     * endTimed, which is written as "end_timed".
     */
    @Expose
    @SerializedName( "user_id" )
    protected String userId;

    @Expose
    protected String id;

    /**
     * Set once at construction from getTimestamp. Together with id and userId it defines equality,
     * so two events with the same id and user created in the same millisecond are equal.
     */
    @Expose
    protected String start;

    @Expose
    protected boolean timed;

    /**
     * The map is stored as passed in, not copied, so later changes the caller makes to it show up
     * in this event. getSingleValue and hasSingleValue expect it to be non-null.
     */
    @Expose
    protected Map<String, String> params;

    @Expose
    @SerializedName( "end_timed" )
    protected boolean endTimed;

    /**
     * Leaves every reference field null and both flags false. equals, hashCode's callers and the
     * single-value accessors expect id, start and params to have been filled in some other way.
     */
    public AnalyticEvent()
    {}

    /**
     * Fields are assigned before the check, and timed comes from TIMED_EVENTS, not from the
     * caller. Passing endTimed true for an id outside that set throws IllegalStateException naming
     * the id. With endTimed false any id is accepted.
     */
    public AnalyticEvent( String userId, String id, Map<String, String> params, boolean endTimed )
    {
        start = getTimestamp();
        this.userId = userId;
        this.id = id;
        timed = TIMED_EVENTS.contains( id );
        this.params = params;
        this.endTimed = endTimed;
        if ( !timed && this.endTimed ) throw new IllegalStateException( id + " is not a timed event" );
    }

    public String getId()
    {
        return id;
    }

    public boolean isTimed()
    {
        return timed;
    }

    public boolean isEndTimed()
    {
        return endTimed;
    }

    /**
     * Recomputed from id on every call rather than stored. A null id gives false, because
     * HashSet.contains accepts null.
     */
    public boolean isFiksu()
    {
        return FIKSU_IDS.contains( id );
    }

    public boolean isLeanPlum()
    {
        return LEANPLUM_IDS.contains( id );
    }

    public Map<String, String> getParameters()
    {
        return params;
    }

    /**
     * Reads the "message" entry. It returns null both when the key is absent and when it maps to
     * null, so use hasSingleValue to tell the two apart.
     */
    public String getSingleValue()
    {
        return params.get( SINGLE_PARAMETER_NAME );
    }

    public boolean hasSingleValue()
    {
        return params.containsKey( SINGLE_PARAMETER_NAME );
    }

    @Override
    public boolean equals( Object obj )
    {
        boolean result = false;
        // Any non-AnalyticEvent argument, including null, leaves result false. params and the
        // timed flags are deliberately not compared.
        if ( obj != null && obj instanceof AnalyticEvent )
        {
            AnalyticEvent other = (AnalyticEvent) obj;
            // Throws NullPointerException if this event's id or start is null. A null on the other
            // side just gives false through String.equals.
            result = id.equals( other.id ) && start.equals( other.start );
            if ( result )
            {
                // Two null user ids count as equal, so anonymous events can still match each
                // other.
                if ( userId == null )
                {
                    result = other.userId == null;
                }
                else
                {
                    result = userId.equals( other.userId );
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        StringBuilder builder = new StringBuilder();
        // Uses the same three values as equals, so equal events always hash alike. A null userId
        // appears as the text "null". For example, id "LIKE", start s and no user give
        // "LIKE:s:null".
        builder.append( id ).append( ':' ).append( start ).append( ":" ).append( userId );
        return builder.toString().hashCode();
    }

    @Override
    public String toString()
    {
        // Prints params under the label "arguments" and userId as "user_id". start is left out, so
        // two events that print the same may still be unequal.
        return "AnalyticEvent [id=" + id + ", user_id=" + userId + ", arguments=" + params + ", timed=" + timed
               + ", endTimed=" + endTimed + "]";
    }
}
