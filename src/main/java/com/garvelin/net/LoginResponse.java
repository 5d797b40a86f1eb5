/*
 * Gson model of the login reply, holding the user's university, account settings and profile. The
 * profile and university can be turned back into JSON strings, and the nested Settings carries
 * per-account flags and the session token.
 */
package com.garvelin.net;

import com.garvelin.model.cug.University;
import com.garvelin.model.user.User;
import com.garvelin.utils.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Representation of the user's local settings/profile: both available at login
 */
public class LoginResponse
{
	@Expose private University university;
	@Expose private Settings settings;
	@Expose private User profile;
	
	public University getUniversity()
    {
        return university;
    }

    /**
     * Builds the string from the parsed User object with the shared parser Gson instance rather
     * than copying it from the raw reply text.
     */
    public String getProfileJson()
    {
    	return BaseJSONParserImpl.gsonBuilder.toJson(profile, User.class);
    }
    
    public String getCugProfileJson()
    {
    	return BaseJSONParserImpl.gsonBuilder.toJson(university, University.class);
    }
	
	/**
	 * Requires a profile in the reply; a reply without one makes this throw NullPointerException.
	 */
	public String getUserId()
	{
		return profile.getUserId();
	}
	
	public User getUser()
	{
		return profile;
	}

    public Settings getSettings()
    {
        return settings;
    }

	public class Settings
	{
		@Expose private String email;
		@Expose private String msisdn;
		/**
		 * The SerializedName values are the JSON keys in the reply, which differ from the Java
		 * field names.
		 */
		@Expose @SerializedName("country_code") private String countryCode;
		@Expose @SerializedName("facebook_enabled") private boolean facebookEnabled;
		@Expose @SerializedName("facebook_username") private String facebookUserName;
		@Expose @SerializedName("twitter_enabled") private boolean twitterEnabled;
		@Expose @SerializedName("twitter_username") private String twitterUserName;
		@Expose @SerializedName("session_token") private String sessionToken;
		@Expose @SerializedName("subscription_expiration") private String subscriptionExpiration;
		@Expose @SerializedName("facebook_timeline_enabled") private boolean facebookTimelineEnabled;
		@Expose @SerializedName("subscription_required") private boolean subscriptionRequired;
		@Expose @SerializedName("app_subscription_billing") private boolean appSubscriptionBilling;
		@Expose @SerializedName("free_data_allowed") private boolean freeDataAllowed;

		public String getEmail()
		{
			return email;
		}

		public boolean isFacebookEnabled()
		{
			return facebookEnabled;
		}		

		public boolean isFacebookTimelineEnabled()
		{
			return facebookTimelineEnabled;
		}		

		public String getFacebookUserName()
		{
			return facebookUserName;
		}

		public String getCountryCode()
		{
			return countryCode;
		}

		public String getSessionToken()
		{
			return sessionToken;
		}

		public String getSubscriptionExpiration()
		{
			return subscriptionExpiration;
		}

		public boolean isSubscriptionRequired()
		{
			return subscriptionRequired;
		}

		public boolean isTwitterEnabled()
		{
			return twitterEnabled;
		}

		public String getTwitterUserName()
		{
			return twitterUserName;
		}

		/**
		 * Returns null for a null or empty msisdn and otherwise adds a leading plus when it is
		 * missing: "123" becomes "+123", while "+123" is returned unchanged.
		 */
		public String getPhoneNumber()
		{
			return Utils.isNullOrEmpty(msisdn) ? null : msisdn.startsWith("+") ? msisdn : "+" + msisdn;
		}

		public boolean getAppSubscriptionBilling()
        {
            return appSubscriptionBilling;
        }

		public boolean isFreeDataAllowed()
		{
			return freeDataAllowed;
		}		
	}
}
