/*
 * Turns fixed path strings into full URLs by plain concatenation: each public method hands a path,
 * sometimes with a caller's id spliced in, to api() or web(), or appends a suffix to another
 * public method's result, so nested resources share one prefix. The base comes through
 * BubblyApplication.getInstance() and its net client, so that client must exist before any URL is
 * asked for; GarvelinApplication creates it in onCreate. No result is cached and the class holds
 * no state. Ids are inserted as given, without encoding, and a null id becomes the text "null".
 */
package com.garvelin.api;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.NetworkConfig;

/**
 * Every server URL the requests use. Each is built on the API base URL of the network config in
 * use at call time, so a changed config applies to the next request. The URLs carry no query
 * string: the request parameters are added to them.
 */
public class BubblyApi {

    /**
     * Shared by api() and web(); both read the config again for each URL instead of keeping it in
     * a field.
     */
    private static NetworkConfig getNetworkConfig() {
        return BubblyApplication.getInstance().getNetClient().getNetworkConfig();
    }

    /**
     * Plain concatenation, so each path starts with '/' and the base must not end with one: a base
     * B and "/feed" give B + "/feed", while a base ending in '/' would give a double slash.
     */
    private static String api(String path) {
        return getNetworkConfig().getApiBaseUrl() + path;
    }

    /**
     * Uses the web base URL instead of the API one; in this class only getConversationUrl and
     * getHelpFAQUrl go through it, for pages rather than API calls.
     */
    private static String web(String path) {
        return getNetworkConfig().getWebBaseUrl() + path;
    }

    // Session and sign-in

    public static String getDiffieHellman() {
        return api("/key_exchange");
    }

    public static String getLogin() {
        return api("/login");
    }

    public static String getLoginFacebook() {
        return api("/login/facebook");
    }

    public static String getLoginGoogle() {
        return api("/login/google");
    }

    public static String getLoginYahoo() {
        return api("/login/yahoo");
    }

    public static String getLoginTwitter() {
        return api("/login/twitter");
    }

    public static String getLoginQuick() {
        return api("/login/quick");
    }

    public static String getLoginAndSetPassword() {
        return api("/login/set_password");
    }

    public static String getloginMethods() {
        return api("/login/methods");
    }

    public static String getLogout() {
        return api("/logout");
    }

    public static String getSignUpInfo() {
        return api("/signup/info");
    }

    public static String getCheckUserName() {
        return api("/check/user_name");
    }

    public static String checkEmail() {
        return api("/check/email");
    }

    public static String getMSISDNSendCode() {
        return api("/msisdn/send_code");
    }

    public static String getRequestPasswordReset() {
        return api("/password/reset");
    }

    // Users

    public static String getCreateUser() {
        // The collection path for users; getUser adds "/" and an id to the same prefix.
        return api("/users");
    }

    /**
     * user is an id, a user name or "me". UserUpdateRequest appends "/display_name",
     * "/settings/msisdn" etc. to getUser("me").
     */
    public static String getUser(String user) {
        return api("/users/" + user);
    }

    public static String getUserStats(String user) {
        // Built on getUser, so getUserStats("42") gives the API base + "/users/42/stats"; a change
        // to getUser's path moves every per-user URL below with it.
        return getUser(user) + "/stats";
    }

    public static String getUserSettings() {
        // Fixed to "me", so settings, password, email, mobile number, follow-all, activities and
        // badges always address the signed-in user and take no id.
        return getUser("me") + "/settings";
    }

    public static String setPassword() {
        return getUser("me") + "/password";
    }

    public static String getRequestEmailChange() {
        return getUser("me") + "/email";
    }

    public static String getMobileNumberUpdate() {
        return getUser("me") + "/mobile_number";
    }

    public static String getUpdateUserName(String oldUserName) {
        // The path names the user by the name being replaced: getUpdateUserName("old") gives base
        // + "/users/old/user_name".
        return getUser(oldUserName) + "/user_name";
    }

    public static String getFollowers(String userId) {
        return getUser(userId) + "/followers";
    }

    public static String getFollowing(String userId) {
        return getUser(userId) + "/following";
    }

    public static String getFollowOrUnfollowUser(String userId) {
        return getUser(userId) + "/follow";
    }

    public static String getAddOrRemoveBlock(String userId) {
        return getUser(userId) + "/block";
    }

    public static String getReport(String userId) {
        return getUser(userId) + "/report";
    }

    public static String getAlsoFollowed(String userId) {
        return getUser(userId) + "/also_followed";
    }

    public static String getFollowAll() {
        return getUser("me") + "/follow_all";
    }

    public static String getFollowerFollowing() {
        return getUser("me") + "/follower_following";
    }

    public static String getActivitiesUrl() {
        return getUser("me") + "/activities";
    }

    public static String getBadge() {
        return getUser("me") + "/badges";
    }

    public static String resetBadge() {
        // Repeats the "/badges" segment rather than calling getBadge, so both must be kept in step
        // if that segment changes.
        return getUser("me") + "/badges/reset";
    }

    public static String getRecommendedUsers() {
        return api("/recommendations/users");
    }

    public static String getSearchUsers() {
        return api("/search/users");
    }

    public static String getTopBloggers() {
        return api("/top/bloggers");
    }

    public static String getTopUserCountry() {
        return api("/top/countries");
    }

    public static String getBloggers() {
        return api("/bloggers");
    }

    public static String getCelebCountry() {
        return api("/bloggers/countries");
    }

    public static String getCategories() {
        return api("/categories");
    }

    public static String getOnlineUsers() {
        return api("/online_users");
    }

    public static String getFindFriends() {
        return api("/find_friends");
    }

    public static String getInviteSms() {
        return api("/invite/sms");
    }

    public static String getDropDownListdetail() {
        return api("/enterprises");
    }

    public static String getUniversityObject() {
        return api("/university");
    }

    // Posts and comments

    public static String getFeedUrl() {
        return api("/feed");
    }

    public static String getOrCreatePost() {
        return api("/posts");
    }

    public static String getOrDeletePost(String postId) {
        // Base of every per-post URL below (like, likes, listen, seen, share, also_liked), so
        // editing this path moves all six.
        return api("/posts/" + postId);
    }

    public static String getPopularPosts() {
        return api("/posts/popular");
    }

    public static String getPostsNear() {
        return api("/posts/near");
    }

    public static String getSearchPosts() {
        return api("/search/posts");
    }

    public static String getLikeOrUnlikePost(String postId) {
        return getOrDeletePost(postId) + "/like";
    }

    public static String getLikes(String postId) {
        return getOrDeletePost(postId) + "/likes";
    }

    public static String getPostListen(String postId) {
        return getOrDeletePost(postId) + "/listen";
    }

    public static String getPostSeen(String postId) {
        return getOrDeletePost(postId) + "/seen";
    }

    public static String getShare(String postId) {
        return getOrDeletePost(postId) + "/share";
    }

    public static String getAlsoLiked(String postId) {
        return getOrDeletePost(postId) + "/also_liked";
    }

    public static String getComments() {
        return api("/comments");
    }

    public static String deleteComment(String commentId) {
        // Also the per-comment base for the like and listen URLs: getLikeOrUnlikeComment("7")
        // gives base + "/comments/7/like".
        return api("/comments/" + commentId);
    }

    public static String getLikeOrUnlikeComment(String commentId) {
        return deleteComment(commentId) + "/like";
    }

    public static String getCommentListen(String commentId) {
        return deleteComment(commentId) + "/listen";
    }

    public static String getHashTagInfo() {
        return api("/hashtags");
    }

    public static String getTopHashTags() {
        return api("/top/hashtags");
    }

    // Conversations

    public static String getOrCreateConversation() {
        return api("/conversations");
    }

    public static String getOrDeleteConversation(String conversationId) {
        // Per-conversation base for addUser and setGroupInfo, e.g. addUser("c1") gives base +
        // "/conversations/c1/users".
        return api("/conversations/" + conversationId);
    }

    public static String addUser(String conversationId) {
        return getOrDeleteConversation(conversationId) + "/users";
    }

    public static String setGroupInfo(String conversationId) {
        return getOrDeleteConversation(conversationId) + "/group";
    }

    public static String getSyncConversations() {
        return api("/sync/conversations");
    }

    public static String getSyncMessages() {
        return api("/sync/messages");
    }

    public static String getConversationMessages() {
        return api("/messages");
    }

    public static String deleteMessage() {
        // A fixed path with no message id in it, unlike posts and comments, so the messages to
        // delete can only be named by the request parameters.
        return api("/messages/delete");
    }

    public static String getShortUrl() {
        return api("/short_urls");
    }

    /**
     * A web page, not an API call: its short form is sent by SMS or e-mail to a participant.
     */
    public static String getConversationUrl(String conversationId, String userId) {
        // Built on the web base, so it follows getWebBaseUrl, not getApiBaseUrl; ids "c1" and "u2"
        // give the web base + "/conversations/c1/users/u2".
        return web("/conversations/" + conversationId + "/users/" + userId);
    }

    // Notifications

    public static String getAddNotification() {
        return api("/notifications/register");
    }

    public static String getRemoveNotifications() {
        return api("/notifications/unregister");
    }

    // Stickers and purchases

    public static String getStickers() {
        return api("/sticker_packs");
    }

    public static String getRecommendedStickerPack() {
        return api("/recommendations/sticker_packs");
    }

    public static String getPurchaseStickerPack(String packName) {
        // Uses getStickers as its prefix: pack "p" gives base + "/sticker_packs/p/purchase"; a
        // name with spaces or '/' goes into the path unchanged.
        return getStickers() + "/" + packName + "/purchase";
    }

    public static String getAppSubscription() {
        return api("/subscription");
    }

    public static String getPurchase(String sku) {
        // The SKU becomes the last path segment: "s1" gives base + "/purchases/s1".
        return api("/purchases/" + sku);
    }

    public static String getSubscribePackDetail() {
        return api("/operator/subscribe");
    }

    public static String getUnSubscribePackDetail() {
        return api("/operator/unsubscribe");
    }

    // Campaigns

    public static String getCampaignCallback() {
        return api("/campaigns/callback");
    }

    public static String getEngageCampaignCallback() {
        return api("/campaigns/engage_callback");
    }

    // Web pages

    public static String getHelpFAQUrl() {
        // A page on the web base, like getConversationUrl, not an API endpoint.
        return web("/faq");
    }
}
