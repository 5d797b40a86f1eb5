/*
 * Keeps process-wide in-memory LRU caches for posts, comments, users, conversations, activity
 * items, stickers and sticker packs, all in static fields. initialize() must run before any other
 * method, because every cache field is null until then. Adding a post or comment also caches its
 * users. Users are stored under both an id key and a name key. Lookups for the signed-in user are
 * answered from ApplicationSessionStore, which syncMe keeps updated whenever a matching user is
 * cached.
 */
package com.garvelin.model;

import android.support.v4.util.LruCache;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.post.Comment;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.model.user.ActivityItem;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.Utils;

public class ObjectLruCache {
    /**
     * Prefixes keep the id entry and the name entry of the same user apart within one cache.
     */
    private static final String USER_ID = "id:";
    private static final String TAG = "ObjectLruCache";
    private static final String USER_NAME = "name:";
    private static LruCache<String, BlogPost> mBlogPostCache;
    private static LruCache<String, Comment> mCommentCache;
    private static LruCache<String, User> mUserCache;
    private static LruCache<String, Conversation> mConversationCache;
    private static LruCache<String, ActivityItem> mActivityCache;

    private static LruCache<String, Sticker> mStickerCache;
    private static LruCache<String, StickerPack> mStickerPackCache;

    /**
     * A non-negative distance already cached for this id replaces the incoming post's distance;
     * for example, cached 2.5 with any incoming value stores the new post with 2.5. The post's
     * author and sharer are then cached too.
     */
    public static void addPostToMemoryCache(BlogPost post) {
        BlogPost cachedPost = mBlogPostCache.get(post.getId());
        if (cachedPost != null) {
            if(cachedPost.getDistance() >= 0) {
                post.setDistance(cachedPost.getDistance());
            }
        }

        synchronized (mBlogPostCache) {
            mBlogPostCache.put(post.getId(), post);
        }

        if (post.getUser() != null) {
            addUserToMemoryCache(post.getUser());
        }

        if (post.getSharedBy() != null) {
            addUserToMemoryCache(post.getSharedBy());
        }
    }

    public static void addConversationToMemoryCache(Conversation conversation) {
        synchronized (mConversationCache) {
            mConversationCache.put(conversation.getId(), conversation);
        }
    }

    public static Conversation getConversationFromMemCache(String id) {
        return mConversationCache.get(id);
    }

    /**
     * Entry limit computed by initialize(); the comment cache uses twice this value.
     */
    private static int cacheSize;
    public static int getCacheSize() {
        return cacheSize;
    }

    public static void removePostFromMemoryCache(String id) {
        synchronized (mBlogPostCache) {
            mBlogPostCache.remove(id);
        }
    }

    public static BlogPost getPostFromMemCache(String id) {
        return mBlogPostCache.get(id);
    }

    /**
     * Replaces the cached user unless the cached copy has both counts and the incoming one has
     * neither, so an object without counts does not overwrite a fuller one. For the signed-in user
     * the check runs against the session copy, since getUserByIdFromMemCache returns it.
     */
    public static void addUserToMemoryCache(User user) {
        User tempUser = getUserByIdFromMemCache(user.getId());
        if (tempUser == null || tempUser.getFollowingCount() == null
                || tempUser.getFollowerCount() == null
                || user.getFollowingCount() != null || user.getFollowerCount() != null) {
            synchronized (mUserCache) {
                syncMe(user);
                mUserCache.put(USER_ID+user.getId(), user);
                mUserCache.put(USER_NAME+user.getUserName(), user);
            }
        }
    }

    /**
     * When the user matches the signed-in user by id or by name, the session's current user is
     * replaced with this object.
     */
    private static void syncMe(User user) {
        if (user != null) {
            BubblyApplication app = BubblyApplication.getInstance();
            if (app.isUserPresent()) {
                String userId = app.getCurrentUserId();
                String userName = app.getUserName();
                if (Utils.isStringEqual(userId, user.getUserId())
                        || Utils.isStringEqual(userName, user.getUserName())) {
                    ApplicationSessionStore.setCurrentUser(user);
                }
            }
        }
    }

    /**
     * A null id skips the session check and looks up the key "id:null" through string
     * concatenation.
     */
    public static User getUserByIdFromMemCache(String id) {
        BubblyApplication bubblyApplication = BubblyApplication.getInstance();

        if (id != null && id.equals(bubblyApplication.getCurrentUserId())) {
            return ApplicationSessionStore.getCurrentUser();
        } else {
            return mUserCache.get(USER_ID + id);
        }
    }

    public static User getUserByNameFromMemCache(String userName) {
        BubblyApplication bubblyApplication = BubblyApplication.getInstance();

        if (userName != null && userName.equals(bubblyApplication.getUserName())) {
            return ApplicationSessionStore.getCurrentUser();
        } else {
            return mUserCache.get(USER_NAME+userName);
        }
    }

    public static void addCommentToMemoryCache(Comment c) {
        synchronized (mCommentCache) {
            mCommentCache.put(c.getId(), c);
        }
        if (c.getUser() != null) {
            addUserToMemoryCache(c.getUser());
        }
    }

    /**
     * The key is pack name, "$$", sticker name; lookups must build the same form.
     */
    public static void addStickerToMemoryCache(Sticker s) {
        synchronized (mStickerCache) {
            mStickerCache.put(s.getPackName() + "$$" + s.getStickerName(), s);
        }
    }

    public static Sticker getStickerFromMemCache(String id) {
        return mStickerCache.get(id);
    }

    public static void addStickerPackToMemoryCache(StickerPack c) {
        synchronized (mStickerPackCache) {
            mStickerPackCache.put(c.getName(), c);
        }
    }

    public static StickerPack getStickerPackFromMemCache(String id) {
        return mStickerPackCache.get(id);
    }

    public static void removeCommentFromMemoryCache(String id) {
        synchronized (mCommentCache) {
            mCommentCache.remove(id);
        }
    }

    public static Comment getCommentFromMemCache(String id) {
        return mCommentCache.get(id);
    }

    public static void addActivityToMemoryCache(ActivityItem activityItem) {
        synchronized (mActivityCache) {
            mActivityCache.put(activityItem.getId(), activityItem);
        }
    }

    public static ActivityItem getActivityFromMemCache(String id) {
        return mActivityCache.get(id);
    }

    public static void initialize() {
        // Heap limit in KiB. LruCache counts each entry as 1 unless sizeOf is overridden, so this
        // becomes an entry count. For example, a 64 MiB heap gives 65536 entries per cache and
        // 131072 for comments; the floor of 100 only matters for heaps under 100 KiB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        cacheSize = Math.max(100, maxMemory);

        mBlogPostCache = new LruCache<String, BlogPost>(cacheSize);
        mConversationCache = new LruCache<String, Conversation>(cacheSize);
        mUserCache = new LruCache<String, User>(cacheSize);
        mCommentCache = new LruCache<String, Comment>(cacheSize * 2);
        mActivityCache = new LruCache<String, ActivityItem>(cacheSize);

        // A limit of 1 means each of these caches keeps only its most recently used entry.
        mStickerCache = new LruCache<String, Sticker>(1);
        mStickerPackCache = new LruCache<String, StickerPack>(1);
    }
}
