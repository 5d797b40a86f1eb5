package com.garvelin.api;

import com.garvelin.api.user.FollowAllGetRequest;
import com.loopj.android.http.RequestParams;

import java.util.List;

/**
 * The follow-all POST of FollowAllGetRequest, naming the users of a suggestion card. The ids go as
 * one comma-separated "user_ids" value.
 */
public class FollowAllRequest extends FollowAllGetRequest {

    private List<String> mUserIds;

    public FollowAllRequest(List<String> userIds) {
        super();
        mUserIds = userIds;
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();

        StringBuilder userIds = new StringBuilder();
        for (String userId : mUserIds) {
            if (userIds.length() > 0) {
                userIds.append(',');
            }
            userIds.append(userId);
        }
        params.put("user_ids", userIds.toString());

        return params;
    }
}
