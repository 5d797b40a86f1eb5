/*
 * Describes a follow or unfollow of a user, choosing the HTTP method from the user's follow state
 * at construction time: followed gives DELETE, not followed gives POST.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.model.user.User;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class FollowUserRequest extends RequestImpl {

    private User userProfile;

    public FollowUserRequest(User userProf) {

        userProfile = userProf;

        if(userProfile.isFollowed() == true) {
            setHttpMethod(RequestMethod.DELETE);
        }
        else {
            setHttpMethod(RequestMethod.POST);
        }
    }

    @Override
    public String getURL() {

        return BubblyApi.getFollowOrUnfollowUser(userProfile.getId());
    }


}
