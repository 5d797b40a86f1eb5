package com.garvelin.application;

import android.content.Context;

import com.garvelin.api.shared.GetTopHashTagsParser;
import com.garvelin.api.shared.TopHashTagsGetRequest;
import com.garvelin.api.user.FollowerFollowingGetRequest;
import com.garvelin.api.user.UsersGenericParser;
import com.garvelin.interfaces.AtOrHashtagRecord;
import com.garvelin.interfaces.SocialLinks;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.user.User;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The suggestions offered while writing: the users the signed-in user can @-mention (followers
 * and following), the popular hashtags from the server, and the hashtags the user wrote during
 * this session. Each hashtag keeps its '#'.
 */
public class SocialLinksImpl implements SocialLinks {

    /**
     * The "type" sent with TopHashTagsGetRequest for loadPopularHashTag.
     */
    private static final String POPULAR = "popular";

    private Set<AtOrHashtagRecord> atList = new LinkedHashSet<AtOrHashtagRecord>();
    private Set<String> topHashTags = new LinkedHashSet<String>();
    private Set<String> recentHashTags = new LinkedHashSet<String>();

    @Override
    public Set<AtOrHashtagRecord> getAtList() {
        return atList;
    }

    /**
     * Replaces the at-list with the user's followers and following once the server answers.
     */
    @Override
    public void loadAtList() {
        RequestBuilder.request(new FollowerFollowingGetRequest())
                .parsedBy(new UsersGenericParser())
                .singleThreaded("SocialLinks.loadAtList")
                .notifying(new AtListListener())
                .go();
    }

    /**
     * Recent hashtags first, then the popular ones.
     */
    @Override
    public Set<String> getHashTags() {
        Set<String> hashTags = new LinkedHashSet<String>(recentHashTags);
        hashTags.addAll(topHashTags);
        return hashTags;
    }

    /**
     * Replaces the popular hashtags once the server answers.
     */
    @Override
    public void loadPopularHashTag() {
        RequestBuilder.request(new TopHashTagsGetRequest(POPULAR))
                .parsedBy(new GetTopHashTagsParser())
                .singleThreaded("SocialLinks.loadPopularHashTag")
                .notifying(new TopHashTagsListener())
                .go();
    }

    /**
     * Forgets everything learned for the signed-in user.
     */
    @Override
    public void reset() {
        atList = new LinkedHashSet<AtOrHashtagRecord>();
        topHashTags = new LinkedHashSet<String>();
        recentHashTags = new LinkedHashSet<String>();
    }

    /**
     * Keeps a hashtag the user has written, as given.
     */
    @Override
    public void addTag(String offset) {
        recentHashTags.add(offset);
    }

    @Override
    public Set<String> getTopHashTagsList() {
        return topHashTags;
    }

    @Override
    public Set<String> getRecentHashTags() {
        return recentHashTags;
    }

    /**
     * The parser caches each user and hands over their ids under "items".
     */
    private class AtListListener extends SingleObjectParseCompletedListener<ArrayList<String>> {

        AtListListener() {
            super("items");
        }

        @Override
        public void onReceived(Context context, ArrayList<String> userIds) {
            if (userIds == null) {
                return;
            }
            Set<AtOrHashtagRecord> records = new LinkedHashSet<AtOrHashtagRecord>();
            for (String userId : userIds) {
                User user = ObjectLruCache.getUserByIdFromMemCache(userId);
                if (user != null) {
                    records.add(user.createAtOrHashtag());
                }
            }
            atList = records;
        }
    }

    private class TopHashTagsListener extends SingleObjectParseCompletedListener<ArrayList<String>> {

        TopHashTagsListener() {
            super("hashtags");
        }

        @Override
        public void onReceived(Context context, ArrayList<String> hashTags) {
            if (hashTags == null) {
                return;
            }
            topHashTags = new LinkedHashSet<String>(hashTags);
        }
    }
}
