package com.garvelin.main.home.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;

/**
 * Last tutorial page. Like FourthTutorialFragment it only ends the tutorial: once it becomes the
 * visible page, the hosting activity finishes.
 */
public class FifthTutorialFragment extends BubblyFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_container_tutorial,
				container, false);
	}

	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		if (visible) {
			getActivity().finish();
		}
	}
}
