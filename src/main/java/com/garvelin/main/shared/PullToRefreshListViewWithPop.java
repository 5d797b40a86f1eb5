/*
 * A pull-to-refresh list that plays a pop sound when a pull resets, hides the pull indicator, and
 * manages an optional loading footer and an empty view. Every constructor calls the superclass and
 * then init, which sets up the sound listener, the GenericEmptyView helper and the footer view.
 * addLoadingFooter and removeLoadingFooter share mLoadingFooterAdded, so the footer is attached at
 * most once. All setEmtpyView overloads delegate to the four-argument form, which asks the helper
 * for a view and installs it as the list's empty view.
 */
package com.garvelin.main.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.garvelin.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;

public class PullToRefreshListViewWithPop extends PullToRefreshListView {

	private GenericEmptyView genericEmptyView;
	private View mEmptyView;
	private View mLoadingFooter;
	/**
	 * True while mLoadingFooter is attached to the inner ListView; it guards against adding the
	 * same footer twice.
	 */
	private boolean mLoadingFooterAdded;

	public PullToRefreshListViewWithPop(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PullToRefreshListViewWithPop(final Context context, final Mode mode, final PullToRefreshBase.AnimationStyle style) {
		super(context, mode, style);
		init();
	}

	public PullToRefreshListViewWithPop(final Context context, final Mode mode) {
		super(context, mode);
		init();
	}

	public PullToRefreshListViewWithPop(final Context context) {
		super(context);
		init();
	}

	private void init() {
		final SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(getContext());
		// The pop sound plays each time the pull state moves to RESET.
		soundListener.addSoundEvent(State.RESET, R.raw.pop);
		setOnPullEventListener(soundListener);

		genericEmptyView = new GenericEmptyView(getContext());
		setShowIndicator(false);
		// The footer is inflated against the ListView so it gets that parent's layout params.
		// attachToRoot is false, so it only appears once addLoadingFooter adds it.
		mLoadingFooter = LayoutInflater.from(getContext()).inflate(R.layout.list_item_footer, getRefreshableView(), false);
	}

	/**
	 * Shows the loading row below the list while another page is to come; added once.
	 */
	public void addLoadingFooter() {
		if (!mLoadingFooterAdded) {
			getRefreshableView().addFooterView(mLoadingFooter);
			mLoadingFooterAdded = true;
		}
	}

	/**
	 * Removes the footer without checking the flag, then clears the flag so a later
	 * addLoadingFooter attaches it again.
	 */
	public void removeLoadingFooter() {
		getRefreshableView().removeFooterView(mLoadingFooter);
		mLoadingFooterAdded = false;
	}

	public void setEmtpyView(DataContent currentDataContent) {
		// Passes 0 as the resource id, an empty notice and no click listener. GenericEmptyView
		// decides how to treat these defaults.
		setEmtpyView(currentDataContent, 0, "", null);
	}

	public void setEmtpyView(DataContent currentDataContent, OnClickListener listener) {
		setEmtpyView(currentDataContent, 0, "", listener);

	}

	public void setEmtpyView(DataContent currentDataContent, int resId, String notice, OnClickListener listener) {
		mEmptyView = genericEmptyView.setEmtpyView(getContext(), currentDataContent, resId, notice, listener);
		setEmptyView(mEmptyView);
	}
}
