/*
 * Shows a dialog of country choices laid out two per row and reports the tapped country code. The
 * caller passes the codes through getBundle as the fragment arguments, onCreate reads them back,
 * and onCreateView builds the rows. Each entry shows the localized country name with a flag
 * drawable found by name. A tap calls the listener set through setListener and closes the dialog.
 */
package com.garvelin.main.home.discover;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.garvelin.R;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class CelebCountryDialogFragment extends SherlockDialogFragment {

	private static final String COUNTRY_CODES = "country.codes";

	private CelebCountryDialogFragment.CelebCountryDialogListener mListener = null;

	private ArrayList<String> mCountryCodes;

	public static Bundle getBundle(ArrayList<String> countryCodes) {
		Bundle b = new Bundle();
		b.putStringArrayList(COUNTRY_CODES, countryCodes);

		return b;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCountryCodes = getArguments().getStringArrayList(COUNTRY_CODES);
		setStyle(SherlockDialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Context c = this.getActivity();
		LinearLayout ll = (LinearLayout) inflater.inflate(
				R.layout.fragment_celeb_country_dialog, container, false);

		LinearLayout llWrap = null;
		for (String code : mCountryCodes) {
			// A row is added to the container only once it holds two entries or the loop ends;
			// five codes give rows of two, two and one.
			if (llWrap == null || llWrap.getChildCount() == 2) {
				// 2열로 포함시키기
				// 열 개수가 찼다! 새로운 가로 레이아웃을 생성하자
				if (llWrap != null)
					ll.addView(llWrap);

				llWrap = new LinearLayout(c);
				llWrap.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				llWrap.setOrientation(LinearLayout.HORIZONTAL);
			}

			TextView tv = (TextView) inflater.inflate(
					R.layout.dialog_item_celeb_country, llWrap, false);
			tv.setTag(code);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onCountrySelected((String) v.getTag());
					dismiss();
				}
			});
			tv.setText(Utils.getLocalizedCountry(code));
			// Lowercasing with Locale.US keeps the resource name independent of the device
			// language. getIdentifier returns 0 when no flag_ drawable matches, and the entry then
			// shows no image.
			tv.setCompoundDrawablesWithIntrinsicBounds(c.getResources()
					.getIdentifier("flag_" + code.toLowerCase(Locale.US),
							"drawable", c.getPackageName()), 0, 0, 0);
			tv.setTag(code);
			llWrap.addView(tv);
		}

		if (llWrap != null) {
			ll.addView(llWrap);
		}

		return ll;
	}

	public void setListener(CelebCountryDialogListener listener) {
		this.mListener = listener;
	}

	public interface CelebCountryDialogListener {
		public void onCountrySelected(String countryCode);
	}

}
