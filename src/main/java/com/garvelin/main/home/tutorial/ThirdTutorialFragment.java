/*
 * Third tutorial page, and the only page in this package that shows the get-started label; tapping
 * that label finishes the host activity and ends the tutorial. The rest follows the other pages: a
 * fixed HTML message in a transparent WebView over a sticker image.
 */
package com.garvelin.main.home.tutorial;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;

public class ThirdTutorialFragment extends BubblyFragment {

	GestureDetector gesture;

	public static void start(FragmentActivity act) {
		start(act, new ThirdTutorialFragment(), null, PHONE_FRAGMENT_ID, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_container_tutorial,
				container, false);


		TextView textView = (TextView) v.findViewById(R.id.get_started);
		// The shared layout's label is hidden by the other pages, so it has to be made visible
		// explicitly here.
		textView.setVisibility(View.VISIBLE);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing the activity closes the whole tutorial, not just this page.
				getActivity().finish();
				
			}
		});
		
		// Unlike the first two pages, this text takes no theme value, so it is the same for every
		// theme.
		final String tutorial_3 = "<html><center>" +
								"</br><b><strong>" +
								"<p>Listen to your Friends! </p>" +
								"</br>" +
								"\n\n<p>Like,Comment </br>" +
								"& </br>" +
								"Share their blogs.</p></br>"+
								"\n\n<p>Send Private Messages</br> with  file attachments or </br>" +
								"\n cool  and animated stickers</br>" +
								"\n\n with audio.</br></p></b>" +	
								"</strong></center></html>";
					


		WebView webView = (WebView) v.findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadDataWithBaseURL(null, tutorial_3, "text/html", "UTF-8",
				"about:blank");

		v.findViewById(R.id.tutorial_img).setBackgroundResource(
				R.drawable.sticker);
		

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only passes through to super, so unlike FourthTutorialFragment, becoming visible here does
	 * not finish the activity.
	 */
	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
	}
	
}
