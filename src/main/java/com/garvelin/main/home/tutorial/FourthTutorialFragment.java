/*
 * Tutorial page with no content of its own: it inflates the shared layout unchanged and finishes
 * the host activity once the fragment is marked visible.
 */
package com.garvelin.main.home.tutorial;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;

public class FourthTutorialFragment extends BubblyFragment {

	public static void start(FragmentActivity act) {
		start(act, new FourthTutorialFragment(), null, PHONE_FRAGMENT_ID, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_container_tutorial,
				container, false);

		return v;
	}

	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		// Only the change to visible triggers finishing; being hidden just passes through to
		// super.
		if (visible) {
			getActivity().finish();
		}
	}
}
