package com.garvelin.main.shared;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.theme.theme;

/**
 * Shows a web page, such as help/FAQ or about, under the given title. Links stay inside the view,
 * and back walks the page history before leaving.
 */
public class GenericWebViewActivity extends BubblyActivity {

	private static final String EXTRA_URL = "webview.url";
	private static final String EXTRA_TITLE = "webview.title";

	private WebView mWebView;
	private RelativeLayout mProgressLayout;

	public static void start(Context c, String url, String title) {
		Intent i = new Intent(c, GenericWebViewActivity.class);
		i.putExtra(EXTRA_URL, url);
		i.putExtra(EXTRA_TITLE, title);
		c.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views inflated afterwards.
		theme.setTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_generic_webview);
		mWebView = (WebView) findViewById(R.id.webview_layout);
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_loading);

		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (title != null) {
			setTitleText(title);
		}

		mWebView.getSettings().setJavaScriptEnabled(true);
		// With a client set, links open in this view instead of a browser.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mProgressLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mProgressLayout.setVisibility(View.GONE);
			}
		});

		mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
