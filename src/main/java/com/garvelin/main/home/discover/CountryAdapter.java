package com.garvelin.main.home.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.main.shared.CheckableTextView;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This custom ArrayAdapter holds country codes sorted by their localized
 * country names.
 */
public class CountryAdapter extends ArrayAdapter<String> {
	private final int resourceId;
	private final LayoutInflater mLayoutInflater;
	private final List<String> mCountryList = new ArrayList<String>();

	private boolean telcoMode = false;

	// two pane인 경우 색상 처리에 대한 문제가 존재함
	private boolean twoPane = false;

	/**
	 * This constructor populates the Country List and sorts it by country name
	 * 
	 * @param context
	 */
	public CountryAdapter(Context context, final int textViewResourceId,
			final List<String> countryCodes, final String startCountryCode) {
		super(context, textViewResourceId);
		resourceId = textViewResourceId;
		mLayoutInflater = LayoutInflater.from(context);

		// populate the _countryList with the localized names of the given
		// country codes:
		String startCountry = null;
		String startCountryCodeActual = null;
		Map<String, String> countryToCode = new HashMap<String, String>();
		for (String code : countryCodes) {
			String country = Utils.getLocalizedCountry(code);
			// If two codes share a localized name, the map keeps the later code.
			mCountryList.add(country);
			countryToCode.put(country, code);
			// The start code matches case-insensitively, but the list's own spelling is kept so
			// that remove() finds it later.
			if (Utils.isStringEqualIgnoreCase(code, startCountryCode)) {
				startCountryCodeActual = code;
				startCountry = country;
			}
		}

		// Sorts by localized name in plain String order.
		Collections.sort(mCountryList);

		// Rewrites the caller's list in place, in name order, so the caller sees the reordering.
		countryCodes.clear();
		for (String country : mCountryList) {
			countryCodes.add(countryToCode.get(country));
		}

		// Moves the start country to position 0 in both lists, keeping them index-aligned for
		// getView. For example, codes FR, DE with start "de" sort to France, Germany and become
		// Germany, France.
		if (!Utils.isNullOrEmpty(startCountry)) {
			countryCodes.remove(startCountryCodeActual);
			countryCodes.add(0, startCountryCodeActual);
			mCountryList.remove(startCountry);
			mCountryList.add(0, startCountry);
		}

		for (String countryCode : countryCodes) {
			// NOTE! We are actually adding the country CODE as the "key" and
			// not actually the country NAME.
			// This is because we need to know the country code in order to grab
			// the flag image when rendering
			add(countryCode);
		}
	}

	/**
	 * This constructor lists all ISO countries, starting with the given
	 * country
	 * 
	 * @param context
	 * @param startCountry
	 */
	public CountryAdapter(Context context, final int textViewResourceId,
			final String startCountry) {
		// The ISO codes are copied into an ArrayList because the constructor clears and refills
		// the list. The fixed-size Arrays.asList list would throw on that.
		this(context, textViewResourceId,
				new ArrayList<String>(Arrays.asList(Locale.getISOCountries())),
				startCountry);
		// Set after the list is filled. It only changes the text color in getView.
		telcoMode = true;
	}

	public void setTwoPane(boolean twoPane) {
		this.twoPane = twoPane;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(resourceId, parent, false);
		}

		Context context = convertView.getContext();

		final CheckableTextView tv = (CheckableTextView) convertView
				.findViewById(R.id.spinner_text);
		tv.setChecked(twoPane);

		// Text is black in telco or two-pane mode and white otherwise.
		if (telcoMode || twoPane) {
			tv.setTextColor(context.getResources().getColor(
					android.R.color.black));
		} else {
			tv.setTextColor(context.getResources().getColor(
					android.R.color.white));
		}

		String countryCode = getItem(position);
		tv.setText(mCountryList.get(position));
		tv.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
				.getIdentifier("flag_" + countryCode.toLowerCase(Locale.US),
						"drawable", context.getPackageName()), 0, 0, 0);

		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Reuses getView, then forces black text whatever the mode.
		View v = getView(position, convertView, parent);

		final TextView tv = (TextView) v.findViewById(R.id.spinner_text);
		tv.setTextColor(v.getContext().getResources()
				.getColor(android.R.color.black));
		return v;
	}
}
