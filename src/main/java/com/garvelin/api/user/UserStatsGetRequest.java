/*
 * Reuses the user request's target setters and parameters but points at the stats URL for that
 * user.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;

public class UserStatsGetRequest extends UserGetRequest {

    @Override
    public String getURL() {
        return BubblyApi.getUserStats(user);
    }
}
