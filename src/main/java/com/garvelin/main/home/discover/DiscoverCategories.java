/*
 * Fills itself with hashtag cells in rows of three, each showing the tag name and its image.
 * setHashTags clears earlier content and pads the cell count up to a multiple of three so the last
 * row stays full. It alternates the background of filled cells through the shared drawable flag.
 */
package com.garvelin.main.home.discover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.api.shared.GetHashTagInfoParser;
import com.garvelin.main.theme.theme;
import com.garvelin.utils.NuImageDownloadManager;

import java.util.ArrayList;

public class DiscoverCategories extends LinearLayout {

	private boolean drawable = false;
	private static final int ITEMS_PER_ROW = 3;

	public DiscoverCategories(Context context) {
		super(context);
	}

	public DiscoverCategories(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHashTags(ArrayList<GetHashTagInfoParser.HashTags> items) {
		this.removeAllViews();
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout ll = null;
		int count = items.size();
		// Seven tags give 7 % 3 = 1, so two cells are added, making nine cells in three rows; the
		// padded cells stay empty. An empty list adds no rows.
		count += count % ITEMS_PER_ROW == 0 ? 0 : ITEMS_PER_ROW
				- (count % ITEMS_PER_ROW);
		for (int i = 0; i < count; i++) {
			if (i % ITEMS_PER_ROW == 0) {
				if (ll != null) {
					addView(ll);
				}
				ll = new LinearLayout(getContext());
				ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setBaselineAligned(false); // Messes with width/height
			}

			View v = inflater
					.inflate(R.layout.view_discover_category, ll, false);
			if (i < items.size()) {
				GetHashTagInfoParser.HashTags tag = items.get(i);
				getBackgroundResource(v);
				v.setTag(tag.getName());
				((TextView) v.findViewById(R.id.text)).setText(tag.getName());
				NuImageDownloadManager.setImage(tag.getUrl(),
						(ImageView) v.findViewById(R.id.image), 0,
						NuImageDownloadManager.Transform.FIT);
			}
			ll.addView(v);
		}
		if (ll != null) {
			addView(ll);
		}
	}

	private int getBackgroundResource(final View v) {
		// The flag persists across calls, so the alternation continues from where the previous
		// list stopped.
		drawable = !drawable;
		return theme.setCategoryBackground(drawable, v, getContext());
	}
}
