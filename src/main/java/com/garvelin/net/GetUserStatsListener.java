/*
 * Success handler for a user-stats request: keeps the UserStats the parser stored under "stats" in
 * the protected stats field and logs its like counts.
 */
package com.garvelin.net;

import android.content.Context;
import android.util.Log;

import com.garvelin.model.UserStats;

import java.util.Map;

public class GetUserStatsListener extends GenericParseCompletedListener
{
    private static final String TAG = "GetUserStatsListener";
    protected UserStats stats = null;

    @Override
    public void onSuccess(Context context, Map<String, Object> headers)
    {
        // A missing "stats" entry leaves stats null and only logs.
        stats = (UserStats) headers.get("stats");
        if(stats != null)
        {
            Log.i(TAG, "Post Likes - " + stats.getPostLikes() + " Comment Likes - " + stats.getCommentLikes());
        }
        else
        {
            Log.i(TAG, "BAD RESPONSE");
        }
    }
}
