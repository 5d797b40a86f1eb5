/*
 * Binds the five views of AudioFilterActivity's layout to its fields, and clears them again.
 * inject looks up each view id through the ButterKnife finder against the given source and casts
 * the result to the field's type. A missing view throws IllegalStateException at once. reset nulls
 * the same five fields. inject needs the layout already set, which AudioFilterActivity.onCreate
 * does before calling ButterKnife.inject.
 */
package com.garvelin.main.record;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garvelin.R;

public class AudioFilterActivity$$ViewInjector {
	public static void inject(ButterKnife.Finder finder, final AudioFilterActivity target, Object source) {
		View view;
		view = finder.findById(source, R.id.audio_viewpager);
		// A missing view stops injection here, so the fields assigned after this point are left
		// untouched.
		if (view == null) {
			throw new IllegalStateException(
					"Required view with id '2131558525' for field 'mPager' was not found. If this view is optional add '@Optional' annotation.");
		}
		target.mPager = (ViewPager) view;
		view = finder.findById(source, R.id.filter_text_duration);
		if (view == null) {
			throw new IllegalStateException(
					"Required view with id '2131558522' for field 'mTextDuration' was not found. If this view is optional add '@Optional' annotation.");
		}
		target.mTextDuration = (TextView) view;
		view = finder.findById(source, R.id.post_media_player);
		if (view == null) {
			throw new IllegalStateException(
					"Required view with id '2131558521' for field 'ppvMediaPlayer' was not found. If this view is optional add '@Optional' annotation.");
		}
		target.ppvMediaPlayer = (PostPlayerView) view;
		view = finder.findById(source, R.id.radioGroupFilters);
		if (view == null) {
			throw new IllegalStateException(
					"Required view with id '2131558526' for field 'mRadioGroup' was not found. If this view is optional add '@Optional' annotation.");
		}
		target.mRadioGroup = (RadioGroup) view;
		view = finder.findById(source, R.id.filter_background_layout);
		if (view == null) {
			throw new IllegalStateException(
					"Required view with id '2131558524' for field 'filterBackground' was not found. If this view is optional add '@Optional' annotation.");
		}
		target.filterBackground = (LinearLayout) view;
	}

	/**
	 * Only drops the references to the views; the views themselves are not changed.
	 */
	public static void reset(AudioFilterActivity target) {
		target.mPager = null;
		target.mTextDuration = null;
		target.ppvMediaPlayer = null;
		target.mRadioGroup = null;
		target.filterBackground = null;
	}
}
