/*
 * Hosts the search screen: it loads the fragment container layout, applies the theme, then passes
 * the launching intent's extras to SearchFragment.start.
 */
package com.garvelin.main.home.search;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.theme.theme;

public class SearchResultActivity extends BubblyActivity {

	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.fragment_container);
		theme.setTheme(this);
		FrameLayout fragmentLayout = (FrameLayout) findViewById(R.id.fragment_container);

		// The fragment is started when the container view is absent or on a fresh launch with no
		// saved state; a recreated activity that has the container skips this.
		if (fragmentLayout == null || savedInstance == null) {

			SearchFragment.start(this, getIntent().getExtras());
		}
	}

}
