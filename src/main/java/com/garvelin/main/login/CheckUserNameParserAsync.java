/*
 * Parses a user-name check response with Gson into a UserNameCheck and stores it under the key
 * "user_name_check" for the listener. That object holds the echoed user name, the display name,
 * the availability flag and the suggested alternatives.
 */
package com.garvelin.main.login;

import com.garvelin.net.BaseJSONParserImpl;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CheckUserNameParserAsync extends BaseJSONParserImpl {

	@Override
	protected void processJSONInternal(String jsonString) {

		UserNameCheck userNameCheck = gsonBuilder.fromJson(jsonString, UserNameCheck.class);
		// Listeners read the result under this exact key. GetSignUpInfoParserAsync also reuses the
		// same UserNameCheck shape for its "profile" object.
		putParam("user_name_check", userNameCheck);
	}

	public class UserNameCheck {

		@Expose
		@SerializedName("user_name")
		private String userName;
		@Expose
		@SerializedName("display_name")
		private String displayName;
		@Expose
		@SerializedName("user_name_is_available")
		private String userNameAvailable;
		@Expose
		@SerializedName("suggested_user_names")
		private ArrayList<String> suggestedUserNames;

		public String getUserName() {

			return userName;
		}

		public void setUserName(String userName) {

			this.userName = userName;
		}

		public String getDisplayName() {

			return displayName;
		}

		public void setDisplayName(String displayName) {

			this.displayName = displayName;
		}

		public String getUserNameAvailable() {

			return userNameAvailable;
		}

		public void setUserNameAvailable(String userNameAvailable) {

			this.userNameAvailable = userNameAvailable;
		}

		public ArrayList<String> getSuggestedUserNames() {

			return suggestedUserNames;
		}

	}

}
