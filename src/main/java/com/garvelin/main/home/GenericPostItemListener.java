/*
 * Handles taps on post rows on top of BasePostItemListenerImpl, which supplies mBubblyFragment. A
 * post tap acts only on a non-null id whose post is in the memory cache and is not an
 * UploadBlogPost. A photo tap just toggles the row's expand/collapse.
 */
package com.garvelin.main.home;

import com.garvelin.api.post.PostSeenRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.posts.PostFragment;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.model.post.UploadBlogPost;
import com.garvelin.net.RequestBuilder;

public class GenericPostItemListener extends BasePostItemListenerImpl {

	public GenericPostItemListener(GenericPostAdapter genericPostAdapter, BubblyFragment pBubblyFragment) {
		super(genericPostAdapter, pBubblyFragment);
	}

	@Override
	public void postClick(String postId, PostItemListener.CommentType pCommentType) {
		if (postId != null) {
			BlogPost nuBlogPost = ObjectLruCache.getPostFromMemCache(postId);
			if (nuBlogPost != null && !(nuBlogPost instanceof UploadBlogPost)) {
				BubblyActivity activity = mBubblyFragment.getBubblyActivity();

				// The paywall check comes first, so a paywalled celebrity post opens the author's
				// profile even when subscribed. A subscribed post opens PostFragment and reports
				// the post seen, and anything else opens the premium purchase screen.
				if (nuBlogPost.isCelebrityPaywalled()) {
					ProfileFragment.startByUser(activity, nuBlogPost.getUser());
				} else if (nuBlogPost.isSubscribed()){
					PostFragment.start(activity, nuBlogPost.getId(), true, pCommentType);
					RequestBuilder.request(new PostSeenRequest(postId)).within(activity).go();
				} else {
					PremiumPurchaseActivity.start(activity);
				}
			}
		}
	}
	
	@Override
	public void photoClick(String postId, boolean hasAudio, PostItemView nuPostItemView) {
		nuPostItemView.animateExpandCollapse(postId);
	}


}
