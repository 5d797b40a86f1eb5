/*
 * Parses a sign-up info response with Gson into a SignUpInfo and stores it under "sign_up_info".
 * SignUpInfo holds a list of users to follow and a profile that has the same shape as the
 * user-name check result.
 */
package com.garvelin.main.login;

import com.garvelin.model.user.User;
import com.garvelin.net.BaseJSONParserImpl;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetSignUpInfoParserAsync extends BaseJSONParserImpl {

	@Override
	protected void processJSONInternal(String jsonString) {

		SignUpInfo signUpInfo = gsonBuilder.fromJson(jsonString, SignUpInfo.class);
		putParam("sign_up_info", signUpInfo);
	}

	public class SignUpInfo {

		@Expose
		private ArrayList<User> followings;
		/**
		 * The JSON "profile" object is read into the UserNameCheck class from
		 * CheckUserNameParserAsync, so it exposes the same name, availability and suggestion
		 * fields.
		 */
		@Expose
		@SerializedName("profile")
		private CheckUserNameParserAsync.UserNameCheck userNameCheck;

		public ArrayList<User> getFollowings() {

			return followings;
		}

		public CheckUserNameParserAsync.UserNameCheck getUserNameCheck() {

			return userNameCheck;
		}

	}

}
