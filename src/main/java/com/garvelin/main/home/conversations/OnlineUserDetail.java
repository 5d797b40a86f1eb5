package com.garvelin.main.home.conversations;

import com.garvelin.model.user.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON shapes of the online-users answer.
 */
public class OnlineUserDetail {

    /**
     * One page of online users: {"items":[User...], "after_id":"..."}. after_id is the cursor for
     * the next page.
     */
    public static class OnlineGroupList {
        @SerializedName("items")
        @Expose
        private List<User> groups = new ArrayList<User>();

        @SerializedName("after_id")
        @Expose
        private String afterId = null;

        public List<User> getgroups() {
            return groups;
        }

        public String getAfterId() {
            return afterId;
        }
    }
}
