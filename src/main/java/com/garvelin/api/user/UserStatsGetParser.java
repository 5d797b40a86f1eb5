/*
 * Logs the raw response at info level, then maps it with Gson onto a UserStats object stored under
 * "stats".
 */
package com.garvelin.api.user;

import android.util.Log;

import com.garvelin.model.UserStats;
import com.garvelin.net.BaseJSONParserImpl;

public class UserStatsGetParser extends BaseJSONParserImpl {

    @Override
    protected void processJSONInternal(final String json) {
        Log.i("UserStatsGetParser", "JSON PARSE STATS - " + json);
        UserStats userStats = gsonBuilder.fromJson(json, UserStats.class);
        putParam("stats",userStats);
    }
}
