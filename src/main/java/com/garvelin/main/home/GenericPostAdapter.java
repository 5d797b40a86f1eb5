/*
 * List adapter over post id strings that binds each row to a PostItemView, reusing views through a
 * holder kept in the view tag. Content comes from the in-memory post cache, then a post request
 * followed by cacheOnly and a second cache read. Failing both, an empty BlogPost is used, so
 * setContent always receives an object. setAutoPlayTopPost arms a one-shot autoplay flag.
 */
package com.garvelin.main.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garvelin.api.post.PostGenericParser;
import com.garvelin.api.post.PostGetRequest;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.post.BlogPost;
import com.garvelin.net.CachedResponseHandler;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.Utils;

import java.util.ArrayList;

public class GenericPostAdapter extends ArrayAdapter<String> {

	protected final ArrayList<String> mDataItems;
	protected boolean showDistance = false;
	protected PostItemListener mPostItemListener;
	protected boolean mAutoplayTopItem = false;

	public GenericPostAdapter(Context context, int resource,
			ArrayList<String> objects) {
		super(context, resource, objects);

		mDataItems = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getPostView(position, convertView, parent,
				PostItemView.PostFeature.NORMAL, false);
	}

	/**
	 * pPostFeature and pAutoPlay take effect only when a new view is built, and a recycled view
	 * keeps the values from its creation.
	 */
	protected View getPostView(int position, View convertView, ViewGroup parent, PostItemView.PostFeature pPostFeature, Boolean pAutoPlay) {
		PostViewHolder postViewHolder;

		if (convertView == null) {
			postViewHolder = new PostViewHolder();
			postViewHolder.nuPostItemView = new PostItemView(getContext(),
					pPostFeature, pAutoPlay);
			convertView = postViewHolder.nuPostItemView;
			convertView.setTag(postViewHolder);
		} else {
			postViewHolder = (PostViewHolder) convertView.getTag();
		}

		setPostViewContent(postViewHolder.nuPostItemView, position);
		return convertView;
	}

	private PostItemView setPostViewContent(PostItemView pItemView, int pPosition) {
		String id = mDataItems.get(pPosition);
		BlogPost blogPost = getBlogPostFromCache(id);
		
		pItemView.setContent(blogPost, showDistance, mPostItemListener);
		// The flag is not tied to position 0. It fires on the first row bound whose post has an
		// audio URL, then stays off until set again.
		if (!Utils.isNullOrEmpty(blogPost.getAudioUrl()) && mAutoplayTopItem) {
			pItemView.autoplay(blogPost);
			mAutoplayTopItem = false;
		}
		
		return pItemView;
	}
	
	private BlogPost getBlogPostFromCache(String id) {
		BlogPost blogPost = ObjectLruCache.getPostFromMemCache(id);
		if (blogPost == null) {
			CachedResponseHandler responseHandler = 
				RequestBuilder.request(new PostGetRequest(id)).
					parsedBy(new PostGenericParser())
					.go();
			
			responseHandler.cacheOnly();
			
			// This read finds the post only if the response is in the cache by the time cacheOnly
			// returns; otherwise the empty fallback below applies.
			blogPost = ObjectLruCache.getPostFromMemCache(id);
		} 
		
		if (blogPost == null) {
			blogPost = new BlogPost();
		}
		
		return blogPost;
	}
	
	public void setShowDistance(boolean pDistance) {
		showDistance = pDistance;
	}
	
	public void setPostItemListener(PostItemListener pListener) {
		mPostItemListener = pListener;
	}
	
	public void setAutoPlayTopPost() {
		this.mAutoplayTopItem = true;
	}

	static class PostViewHolder {
		private PostItemView nuPostItemView;
	}
}
