/*
 * First tutorial page: it inflates the shared tutorial layout and hides its get-started label. It
 * then renders a welcome message, built as an inline HTML string, in a transparent WebView above a
 * microphone image.
 */
package com.garvelin.main.home.tutorial;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.theme.theme;

public class FirstTutorialFragment extends BubblyFragment {

	/**
	 * Shows a new instance through BubblyFragment's start helper, in the PHONE_FRAGMENT_ID slot
	 * and with no arguments.
	 */
	public static void start(FragmentActivity act) {
		start(act, new FirstTutorialFragment(), null, PHONE_FRAGMENT_ID, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_container_tutorial,
				container, false);

		// The university name is read from theme each time the view is created, so the greeting
		// follows whatever theme is current.
		final String tutorial_1 = "<html><center><b><strong>"
				+ "</br>"
				+ "<p>Welcome to the "+theme.getShotUniversityName() 
				+ " "
				+ "</br>"
				+ " private Social Network!"
				+ " <p>"
				+ "\n"
				+ "</br>"
				+ "\n\n<p>Best way to amplify & share your voice.</p> \n</br>"
				+ "\n\n"
				+ "<p>Record short and styled audio or text updates"
				+ " for your friends and followers.</p>"
				+ "\n</br>\n\n<p>Now you can even share file attachment like "
				+ "</br> doc,pdf,excel,image,zip and even videos.\n" + "</b>"
				+ "</font></strong></center></html>";

		((TextView) v.findViewById(R.id.get_started)).setVisibility(View.GONE);

		WebView webView = (WebView) v.findViewById(R.id.webview);
		// Setting a plain WebViewClient makes link navigation load inside this WebView rather than
		// being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// A null base URL with inline data renders the string directly, and "about:blank" is
		// recorded as the history URL.
		webView.loadDataWithBaseURL(null, tutorial_1, "text/html", "UTF-8",
				"about:blank");

		v.findViewById(R.id.tutorial_img).setBackgroundResource(R.drawable.mic);

		return v;
	}

}
