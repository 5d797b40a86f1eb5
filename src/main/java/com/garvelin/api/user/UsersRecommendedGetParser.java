/*
 * Turns a recommended-users response into a list of user ids stored under "items", keeping the
 * "items" order. For each entry it builds a localized reason text from reason_code and
 * reason_data. It then passes the entry's user JSON and that text to getUserData, which returns
 * the user's id, and puts the cached user for that id back into the memory cache.
 */
package com.garvelin.api.user;

import com.garvelin.R;
import com.garvelin.api.UserAbstractParser;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.user.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersRecommendedGetParser  extends UserAbstractParser {

    @Override
    protected void processJSONInternal(String jString) throws JSONException {

        JSONObject jObject = new JSONObject(jString);
        ArrayList<String> recommendedUsers = new ArrayList<String>();

        // jObject is reused as the loop's entry variable, so the array must be read from the
        // top-level object before the loop starts.
        JSONArray jArray = jObject.getJSONArray("items");

        for (int i = 0; i < jArray.length(); i++) {

            jObject = jArray.getJSONObject(i);
            final int REASON_FOLLOWED = 1;
            final int REASON_POPULAR = 2;
            String recommendReason = "";

            // おすすめ理由を文字列に変換
            switch (jObject.getInt("reason_code")) {

            case REASON_FOLLOWED:

                final String commonUser = jObject.getJSONObject("reason_data").getString("commonUser");
                final int commonCount = jObject.getJSONObject("reason_data").getInt("commonRemainCount");

                // A count of 0 names only commonUser, and for example a count of 3 passes
                // commonUser and "3" to the "and other" string.
                switch (commonCount) {

                    case 0:
                        recommendReason = BubblyApplication.getInstance().getResources()
                                .getString(R.string.followed_by_sb, commonUser);
                        break;

                    default:
                        recommendReason = BubblyApplication.getInstance().getResources()
                                .getString(R.string.followed_by_sb_and_other, commonUser, String.valueOf(commonCount));
                        break;
                }
                
                break;
                
            case REASON_POPULAR:
            	recommendReason = BubblyApplication.getInstance().getResources()
                        .getString(R.string.is_a_popular_user);
                break;
            }

            // The user JSON is serialized back to a string because getUserData takes a string.
            String userId = getUserData(jObject.getJSONObject("user").toString(), recommendReason);
            User user = ObjectLruCache.getUserByIdFromMemCache(userId);
            ObjectLruCache.addUserToMemoryCache(user);

            recommendedUsers.add(userId);
        }
        putParam("items", recommendedUsers);
    }
}
