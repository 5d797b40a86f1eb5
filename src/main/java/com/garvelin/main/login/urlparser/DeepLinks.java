/*
 * Builds a static tree of ElementParser nodes and walks it with the path segments of a stored
 * deep-link URI. storeUri keeps the URI, and each moveDeeper call parses it against the calling
 * activity. Handlers in the tree open screens, and the result decides whether the URI is discarded
 * or kept for a later call. The same routes hang both directly under the top node and under a
 * bubbly-link node.
 */
package com.garvelin.main.login.urlparser;

import android.net.Uri;

import com.garvelin.framework.BubblyActivity;
import com.garvelin.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Intended to parse deep linking URIs and go to the corresponding page.
 * 
 */
public class DeepLinks {

    public static final String TAG = "DeepLinks";

    public static final String BASE = "deeplinks.example/bubbly-link/";

    public static final String BUBBLY_LINK = "bubbly-link";
    public static final String CONVERSATIONS = "conversations";
    public static final String PM = "pm";
    public static final String PROFILES = "profiles";
    public static final String COMMENTS = "comments";
    public static final String POSTS = "posts";
    public static final String SEARCH = "search";
    public static final String SEARCH_POSTS = "posts";
    public static final String SEARCH_USERS = "users";
    public static final String TRENDING = "trending";
    public static final String DISCOVER = "discover";
    public static final String TOP_USERS = "top-users";
    public static final String COUNTRY_CODE = "country_code";
    public static final String STICKERS = "stickers";

    /**
     * This pending link is shared by all activities. storeUri sets it, and moveDeeper clears it
     * once it is handled or found invalid.
     */
    public static Uri deeplinkUri;
    /**
     * moveDeeper hands this node the first path segment without calling its canReceive, so that
     * segment is consumed whatever its value.
     */
    private static ElementParser deep = new ConstantElementParser("/");

    static {
        // For bubbly-link/posts/abc, deep consumes bubbly-link and matches posts among its own
        // children. For x/bubbly-link/posts/abc, the second segment reaches this node instead.
        ElementParser bubblyLink = new ConstantElementParser(BUBBLY_LINK);

        deep.addChild(bubblyLink);

        initChildTree(bubblyLink);
        initChildTree(deep);
    }

    /**
     * Ties all allowed deep links (processable by Bubbly)
     */
    private static void initChildTree(ElementParser root) {
        // Each call creates fresh nodes, so the two subtrees share no instances, but within one
        // call postPermalink is reachable from both posts and conversations.
        ElementParser privateMessage = new PrivateMessagesElement();
        ElementParser pmList = new ConversationsElement();

        ElementParser postPermalink = new ViewPostElement();
        ElementParser comments = new ConstantElementParser(COMMENTS);
        postPermalink.addChild(comments);
        comments.addChild(new CreateCommentElement());
        ElementParser posts = new ConstantElementParser(POSTS);
        // Children are tried in insertion order, so the literal new reaches CreatePostElement
        // before the ViewPostElement pattern, which would also match it.
        posts.addChild(new CreatePostElement());
        posts.addChild(postPermalink);
        privateMessage.addChild(new CreatePostElement());
        privateMessage.addChild(postPermalink);
        pmList.addChild(new ViewPostElement());
        
        ElementParser profiles = new ConstantElementParser(PROFILES);
        profiles.addChild(new ViewProfileElement());
        ElementParser search = new ConstantElementParser(SEARCH);
        search.addChild(new SearchPostsElement());
        search.addChild(new SearchUsersElement());
        ElementParser stickers = new StickerStoreElement();
        stickers.addChild(new StickerPackElement());
        
        root.addChild(privateMessage);
        root.addChild(pmList);
        root.addChild(profiles);
        root.addChild(posts);
        root.addChild(new CelebsElement());
        root.addChild(new DiscoverElement());
        root.addChild(search);
        root.addChild(stickers);
        root.addChild(new TopUsersElement());
        root.addChild(new TrendingElement());
        root.addChild(new ViewProfileElement());
    }

    public static Uri getUri() {
        return deeplinkUri;
    }

    public static void storeUri(Uri deeplinkUri) {
        // A null argument is ignored and never clears a pending link.
        if (deeplinkUri != null) {
            DeepLinks.deeplinkUri = deeplinkUri;
            Logger.i(TAG, "Starting Bubbly with URI: " + DeepLinks.deeplinkUri);
        }
    }

    /**
     * If needed, moves {@link DeepLinks} beyond the currently open page.
     */
    public static synchronized void moveDeeper(BubblyActivity activity) {
        try {
            if (deeplinkUri != null) {
                Logger.i(TAG, "About to process URI: " + deeplinkUri);

                ParseState state = new ParseState(activity, deeplinkUri);

                // Tree traversal.
                List<String> wholeTree = new ArrayList<String>(deeplinkUri.getPathSegments());
                String root = "";
                // An empty path gives a root of "" and no remainder, so the top node's default
                // handle returns false and the link is kept as REQUIRES_SESSION.
                if (wholeTree.size() > 0) {
                    root = wholeTree.remove(0);
                }
                DeepLinkResult result = deep.parse(state, root, wholeTree);

                switch (result) {
                    case INVALID_URI:
                        Logger.w(TAG, "URI is invalid. Ignoring: " + deeplinkUri);
                        deeplinkUri = null;
                        break;
                    // The URI is kept, so a later moveDeeper call, from this or another activity,
                    // parses it again.
                    case REQUIRES_SESSION:
                        Logger.w(TAG, "URI is valid, but user is not logged in");
                        break;
                    case HANDLED:
                        Logger.i(TAG, "URI processed successfully");
                        deeplinkUri = null;
                        break;
                }

            }
        } catch (Exception e) {
            // Any exception from parsing or a handler is logged and not rethrown. Because
            // deeplinkUri is only cleared in the switch, the URI stays stored.
            Logger.logException(new RuntimeException("Failed trying to moveDeeper on " + deeplinkUri, e));
        }
    }
}
