/*
 * Feeds a ViewPager with an endless-looking strip of either filter or background-music choices. It
 * reports a huge page count and maps each position onto the real entries by modulo, so the icons
 * repeat. Each page is 80 dp wide, as a fraction of the screen width, so several pages show at
 * once. Tapping a page records the choice, tells the hosting activity through PagerListener, and
 * rebuilds every page so the selection mark moves.
 */
package com.garvelin.main.record;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.audio.FilterMapping;
import com.garvelin.utils.ContextUtils;

public class InfinitePagerAdapter extends PagerAdapter {

	private PagerListener mListener;
	private final LayoutInflater mLayoutInflater;

	public enum PagerMode {
		FILTER, BACKGROUND_MUSIC
	}

	private PagerMode mCurrentMode = PagerMode.FILTER;
	private float factor;
	private int mCurrentChoice = -1;

	@Override
	public int getCount() {
		// Makes the strip look endless; the page content is chosen by position modulo the real
		// count.
		return Integer.MAX_VALUE;
	}

	public int getRealCount() {
		if (mCurrentMode == PagerMode.FILTER) {
			return FilterMapping.SCREEN_FILTER_DISPLAY_NAMES.length;
		}
		return FilterMapping.BG_MUSIC_DISPLAY_NAMES.length;
	}

	public InfinitePagerAdapter(Activity activity, PagerMode mode, int choice) {
		mCurrentMode = mode;
		mCurrentChoice = choice;
		mLayoutInflater = LayoutInflater.from(activity);

		// Page width as a fraction of the screen. For example, 160 px for 80 dp on a 720 px wide
		// screen gives about 0.22, so about 4.5 pages are visible.
		factor = ContextUtils.convertDpToPixel(activity, 80.0F)
				/ (float) ContextUtils.getScreenWidth();

		try {
			// The hosting activity must implement PagerListener; otherwise construction fails with
			// a clearer message.
			mListener = (PagerListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement PagerListener");
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		final View view = mLayoutInflater.inflate(R.layout.pager_item_audio_filter, container, false);
		ImageView iv = (ImageView) view.findViewById(R.id.image);
		TextView tv = (TextView) view.findViewById(R.id.text);
		int pos = 0;
		switch (mCurrentMode) {
		case FILTER:
			// For example, with 5 filters, position 5003 maps to entry 3.
			pos = position % FilterMapping.SCREEN_FILTER_DISPLAY_NAMES.length;
			iv.setImageResource(FilterMapping.SCREEN_FILTER_ICONS[pos]);
			tv.setText(FilterMapping.SCREEN_FILTER_DISPLAY_NAMES[pos]);
			break;
		case BACKGROUND_MUSIC:
			pos = position % FilterMapping.BG_MUSIC_DISPLAY_NAMES.length;
			iv.setImageResource(FilterMapping.BG_MUSIC_ICONS[pos]);
			tv.setText(FilterMapping.BG_MUSIC_DISPLAY_NAMES[pos]);
			break;
		default:
			break;
		}
		// Only the page whose entry equals the stored choice gets the selected circle.
		if (pos == mCurrentChoice) {
			iv.setBackgroundResource(R.drawable.selected_circle);
		}

		final int choice = pos;
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The choice is stored before notifying, so the rebuild that follows marks the
				// tapped entry.
				mCurrentChoice = choice;
				mListener.onItemClick(choice, mCurrentMode);
				notifyDataSetChanged();
			}
		});

		container.addView(view);
		return view;
	}

	@Override
	public float getPageWidth(int position) {
		return (factor);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Makes the ViewPager rebuild every page on notifyDataSetChanged()
	 */
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE; // indicates you need to re-layout
											// ALL Views in the ViewPager when
											// you
											// call notifyDataSetChanged()
	}

	public interface PagerListener {
		void onItemClick(int item, PagerMode mode);
	}
}
