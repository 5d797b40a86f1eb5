/*
 * A list view with one footer view that it switches between loading, end-of-list, blank and
 * login-prompt states as the user scrolls. It registers itself as the real scroll listener and
 * forwards each event to any listener set through setOnScrollListener. Reaching the end calls the
 * refresh listener once, and further calls wait until onFooterRefreshComplete or refreshListView
 * clears the loading flag. The after-id acts as a paging cursor: resetAfterId clears it, re-adds
 * the footer and clears both flags, while setAfterId(null) removes the footer.
 */
package com.garvelin.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvelin.utils.Logger;

public class FooterRefreshListView extends ListView implements AbsListView.OnScrollListener
{

	private static final String TAG = "RefreshListView";

	/**
	 * Listener supplied by callers; this view stays registered with the superclass and forwards
	 * events to it.
	 */
	private OnScrollListener mOnScrollListener;
	private LinearLayout mFooterRefreshView;
	private TextView mFooterViewText;
	private ImageView mFooterArrow;
	private TextView mSneakPeakText;

	private ProgressBar mFooterViewProgress;
	private OnRefreshListener mOnRefreshListener;

	private String mAfterId = null;
	/**
	 * True from the moment the end is reached until the caller reports completion; it keeps
	 * onFooterRefresh from firing again on every scroll event.
	 */
	private boolean mFooterLoading = false;
	/**
	 * Once true, the footer shows the end text instead of the spinner at both ends of the scroll.
	 */
	private boolean mLoadingComplete = false;
	private OnFooterClickListener mFooterClickListener = null;

	/**
	 * Kept so that the no-argument onLoadingEnd repeats the last message; it stays empty until
	 * onLoadingEnd(String) is called.
	 */
	private String mFooterLoadingEndText = "";

	public FooterRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public FooterRefreshListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public void setFooterClickListener(OnFooterClickListener listener)
	{
		mFooterClickListener = listener;
	}

	private void init(Context context)
	{
		LayoutInflater mInflater = LayoutInflater.from(context);
		mFooterRefreshView = (LinearLayout) mInflater.inflate(R.layout.list_item_footer, this, false);
		mFooterViewText = (TextView) mFooterRefreshView.findViewById(R.id.footer_refresh_loading);
		mFooterArrow = (ImageView) mFooterRefreshView.findViewById(R.id.footer_arrow);
		mFooterViewProgress = (ProgressBar) mFooterRefreshView.findViewById(R.id.footer_refresh_progress);
		mSneakPeakText = (TextView) mFooterRefreshView.findViewById(R.id.footer_sneak_peak_text);

		// Goes through super because the overridden setOnScrollListener only stores the listener
		// for forwarding.
		super.setOnScrollListener(this);

		// Leaves a new list with the footer attached and both flags cleared.
		resetAfterId();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// The end is reached when the last visible position reaches the item count and the items
		// do not all fit on screen. With first 15, visible 5 and total 20, 20 >= 20 and 20 > 5, so
		// it triggers; with total 5 and visible 5, a list that fits entirely never triggers.
		if ((firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount > visibleItemCount)
		{
			if (!mFooterLoading)
			{
				mFooterLoading = true;
				onFooterRefresh();
			}

			// A footer click listener takes priority: the login prompt is shown whatever the
			// loading state.
			if (mFooterClickListener != null) viewFooterLogin();
			else if (!mLoadingComplete) viewFooter();
			else
			{
				onLoadingEnd();

			}
		}
		else
		{
			// Away from the end, a finished list keeps its end text and an unfinished one hides
			// the footer contents.
			if (mFooterClickListener != null) viewFooterLogin();
			else if (mLoadingComplete)
			{
				onLoadingEnd();

			}
			else blankFooter();

		}

		// The caller's listener sees each event after the footer has been updated.
		if (mOnScrollListener != null)
		{
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (mOnScrollListener != null)
		{
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l)
	{
		mOnScrollListener = l;
	}

	public interface OnRefreshListener
	{
		/**
		 * Invoked when the list has been scrolled to its end
		 */
		public void onFooterRefresh();
	}

	public interface OnFooterClickListener
	{
		/**
		 * Invoked when the user clicks the footer
		 */
		public void onFooterClick();
	}

	public void onFooterRefresh()
	{
		Logger.d(TAG, " Its the end of list");
		if (mOnRefreshListener != null) mOnRefreshListener.onFooterRefresh();
	}

	public String getAfterId()
	{
		return mAfterId;
	}

	public void resetAfterId()
	{
		mAfterId = null;
		// Dividers are turned off while the list resets; the next setAfterId turns them back on.
		super.setFooterDividersEnabled(false);
		addLoadingFooter();
		refreshListView();
	}

	public void setAfterId(String newAfterId)
	{
		mAfterId = newAfterId;
		super.setFooterDividersEnabled(true);

		// A null cursor means there are no more pages, so the loading footer is taken off the
		// list.
		if (mAfterId == null)
		{
			removeLoadingFooter();
		}
	}

	public void onFooterRefreshComplete()
	{
		// Clearing the flag lets the next arrival at the end fire onFooterRefresh again; the text
		// is preset to loading for that time.
		mFooterLoading = false;
		blankFooter();
		mFooterViewText.setText(R.string.loading);
	}

	public void refreshListView()
	{
		// Resets only the flags; the footer views keep whatever state they had.
		mFooterLoading = false;
		mLoadingComplete = false;
	}

	public void onLoadingEnd()
	{
		mFooterViewProgress.setVisibility(View.GONE);
		mFooterViewText.setText(mFooterLoadingEndText);
		mLoadingComplete = true;
	}

	public void resetLoadingEnd()
	{
		mFooterViewProgress.setVisibility(View.VISIBLE);
		mFooterViewText.setText(R.string.loading);
		mLoadingComplete = false;
	}

	public void removeLoadingFooter()
	{
		// The footer is only removed once an adapter is set.
		if (getAdapter() != null) removeFooterView(mFooterRefreshView);
	}

	public void addLoadingFooter()
	{
		// Checks the count of all footers, so any footer already on the list, not just this one,
		// stops it from being added.
		if (getFooterViewsCount() == 0) addFooterView(mFooterRefreshView);
	}

	public void onLoadingEnd(String message)
	{
		mFooterViewProgress.setVisibility(View.GONE);
		// The progress bar ends up INVISIBLE, so it keeps its space in the footer.
		mFooterViewProgress.setVisibility(View.INVISIBLE);
		// Stored so that later end-of-list scrolls, which call the no-argument onLoadingEnd, show
		// the same message.
		mFooterLoadingEndText = message;
		mFooterViewText.setText(message);
		mFooterViewText.setVisibility(View.VISIBLE);
		mLoadingComplete = true;

	}

	public void blankFooter()
	{
		mFooterViewProgress.setVisibility(View.GONE);
		mFooterViewText.setVisibility(View.GONE);
	}

	public void viewFooterLogin()
	{
		mFooterViewProgress.setVisibility(View.GONE);
		mFooterViewText.setVisibility(View.GONE);
		mSneakPeakText.setVisibility(View.VISIBLE);
		mFooterArrow.setVisibility(View.VISIBLE);
		// The click handler reads the field when clicked, so clearing the listener later turns
		// clicks into no-ops.
		if (mFooterClickListener != null)
			mFooterRefreshView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mFooterClickListener != null) mFooterClickListener.onFooterClick();
				}
			});
	}

	public void viewFooter()
	{
		// Restores the loading state and hides the login prompt views that viewFooterLogin showed.
		mFooterViewProgress.setVisibility(View.VISIBLE);
		mFooterViewText.setText(R.string.loading);
		mFooterViewText.setVisibility(View.VISIBLE);
		mSneakPeakText.setVisibility(View.GONE);
		mFooterArrow.setVisibility(View.GONE);
	}

	public void setOnRefreshListener(OnRefreshListener pOnRefreshListener)
	{
		mOnRefreshListener = pOnRefreshListener;
	}

}
