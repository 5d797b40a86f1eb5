/*
 * Second tutorial page: it hides the get-started label and shows an HTML message about following
 * people and official announcements in a transparent WebView. The message sits above a people
 * image and uses the same WebView setup as the first page.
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

public class SecondTutorialFragment extends BubblyFragment {

	public static void start(FragmentActivity act) {
		start(act, new SecondTutorialFragment(), null, PHONE_FRAGMENT_ID, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_container_tutorial,
				container, false);
		// The short university name from theme is spliced into the markup, so this text changes
		// with the active theme.
		final String tutorial_2 = "<html><center><b><strong>"
				+ "</br></br>Follow your Friends\n" + "</br>Faculties & Official "
				+ theme.getShotUniversityName() 
				+ " </br>\n\n"
				+ "announcements and Blogs..."
				+ "</b> </br>"
				+ "\n</br>\n"
				+ "<p>You can even DOWNLOAD and SAVE</br>"
				+ "the attachments shared in the blogs.</p>\n" + "</strong></center></html>";

		((TextView) v.findViewById(R.id.get_started)).setVisibility(View.GONE);

		WebView webView = (WebView) v.findViewById(R.id.webview);
		// The plain client keeps navigation inside this view instead of launching a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// With a null base URL the HTML is rendered from the string itself, in UTF-8.
		webView.loadDataWithBaseURL(null, tutorial_2, "text/html", "UTF-8",
				"about:blank");

		// The image is set as the view's background, so it scales to the view's bounds rather than
		// keeping its own proportions.
		v.findViewById(R.id.tutorial_img).setBackgroundResource(
				R.drawable.people);

		return v;
	}
}
