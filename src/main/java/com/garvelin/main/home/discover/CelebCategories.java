/*
 * Renders up to six category toggle buttons in two rows of three and reports selection changes.
 * setCategories stores the list and listener, updateView builds the grid, and setupView binds each
 * slot to the category at the same index. A click flips that category's selected flag in the
 * shared list, redraws only its slot, and passes the whole list to the listener.
 */
package com.garvelin.main.home.discover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.model.shared.Category;
import com.garvelin.utils.NuImageDownloadManager;

import java.util.ArrayList;

public class CelebCategories extends LinearLayout {

	private LayoutInflater mLayoutInflater;

	private ArrayList<Category> mCategories;
	private OnCategoryChangeListener mListener;

	public CelebCategories(Context context) {
		super(context);
		init(context);
	}
	
	public CelebCategories(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Must run before updateView, which adds nothing while the list is null. The listener must
	 * also be set before any slot is clicked.
	 */
	public void setCategories(ArrayList<Category> pCates, OnCategoryChangeListener listener) {
		mCategories = pCates;
		mListener = listener;
	}

	private void init(Context context) {
		mLayoutInflater = LayoutInflater.from(context);

		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(layoutParams);
		this.setOrientation(LinearLayout.VERTICAL);
	}

	public void updateView() {

		if (mCategories != null) {
			LinearLayout lv = null;
			for (int i = 0; i < 6; i++) {
				// A new row starts at slots 0 and 3. At slot 3 the finished first row is added,
				// and the second row is added after the loop.
				if (lv == null || i % 3 == 0) {
					if (lv != null) {
						this.addView(lv);
					}

					lv = new LinearLayout(this.getContext());
					LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					lv.setLayoutParams(layoutParams);
				}

				FrameLayout fl = (FrameLayout) mLayoutInflater.inflate(
						R.layout.button_category_toggle, lv, false);

				setupView(fl, i);

				lv.addView(fl);
			}

			this.addView(lv);
		}
	}

	private void setupView(FrameLayout fl, final int i) {
		ImageView iv = (ImageView) fl.findViewById(R.id.category_image);
		TextView tv = (TextView) fl.findViewById(R.id.category_text);
		iv.setBackgroundResource(R.drawable.btn_celeb_unselected_blank);

		// Slots at or past the list size stay blank, with no title and no click handler; with four
		// categories, slots 4 and 5 are empty.
		if (mCategories.size() - 1 < i) {
			tv.setText("");
		} else {
			Category c = mCategories.get(i);

			if (c.isSelected()) {
				NuImageDownloadManager.setImage(c.getImageSelectedUrl(), iv,
						0, NuImageDownloadManager.Transform.FIT);
			} else {
				NuImageDownloadManager.setImage(c.getImageUnselectedUrl(), iv,
						0, NuImageDownloadManager.Transform.FIT);
			}

			tv.setText(c.getTitle());

			if (c.isSelected()) {
				tv.setTextColor(getResources().getColor(R.color.button_blue));
			} else {
				tv.setTextColor(getResources().getColor(
						R.color.premium_celeb_gray));
			}

			fl.setTag(i);
			fl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The index is read back from the tag set just above.
					int i = (Integer) v.getTag();
					Category c = mCategories.get(i);
					c.setSelected(!c.isSelected());

					setupView((FrameLayout) v, i);
					mListener.onCategoryChange(mCategories);
				}
			});
		}

	}

	public interface OnCategoryChangeListener {
		public void onCategoryChange(ArrayList<Category> categories);
	}
}
