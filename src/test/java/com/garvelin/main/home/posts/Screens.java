package com.garvelin.main.home.posts;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvelin.AppHarness;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/** What the post job tests share: people and posts made on the backend as other devices would, and finding rows on screen. */
public final class Screens {

	private Screens() {
	}

	public static String api(String path) {
		return AppHarness.backend().apiBase() + path;
	}

	public static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	/** follower follows followed, from follower's own device. */
	public static void follow(String follower, String followed) {
		AppHarness.http("POST", api("/users/" + AppHarness.userId(followed) + "/follow"), "session_token=" + AppHarness.token(follower));
	}

	/** A post by the user, with a text and optionally one file part (audio, image or attachment); returns it. */
	public static JsonObject post(String userName, String text, String fileField, String fileName) {
		return post(userName, text, fileField, fileName, new byte[]{1, 2, 3});
	}

	public static JsonObject post(String userName, String text, String fileField, String fileName, byte[] data) {
		Map<String, String> fields = new HashMap<>();
		fields.put("session_token", AppHarness.token(userName));
		fields.put("text", text);
		fields.put("duration", "3");
		return json(AppHarness.upload("PUT", api("/posts"), fields, fileField, fileName, data));
	}

	/** The post as the user sees it on the backend. */
	public static JsonObject postOnBackend(String id, String viewer) {
		return json(AppHarness.http("GET", api("/posts/" + id + "?session_token=" + AppHarness.token(viewer)), null));
	}

	/** The added fragment of this type in the activity, looked for in child fragments too, or null. */
	public static <T> T fragment(Activity activity, Class<T> type) {
		return fragment(((FragmentActivity) activity).getSupportFragmentManager(), type);
	}

	private static <T> T fragment(FragmentManager fm, Class<T> type) {
		if (fm.getFragments() == null) return null;
		for (Fragment f : fm.getFragments()) {
			if (f == null || !f.isAdded()) continue;
			if (type.isInstance(f) && f.isVisible()) return type.cast(f);
			T found = fragment(f.getChildFragmentManager(), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The pull-to-refresh list of a fragment's view. */
	public static PullToRefreshListViewWithPop pullList(Fragment fragment) {
		return find(fragment.getView(), PullToRefreshListViewWithPop.class);
	}

	/** Scrolls the list until the row of the adapter's item at this index shows (the list's first row is the pull header), and returns its view. */
	public static View row(ListView list, int item) {
		int position = item + list.getHeaderViewsCount();
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger drawn downward over the view from near its top (a pull to refresh), then lifted. */
	public static void pullDown(View view) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() * 0.1f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + i * view.getHeight() * 0.08f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y + view.getHeight() * 0.8f, 0));
		AppHarness.settle();
	}

	/** Types the text into the field one key at a time, at the cursor, at a person's pace (answers arrive between keys). */
	public static void type(android.widget.EditText field, String text) {
		for (char c : text.toCharArray()) {
			field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
			for (int i = 0; i < 4; i++) {
				org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		AppHarness.settle();
	}

	/** Makes the activity's window visible and gives it the input focus, as Android does for the screen on top. */
	public static void focusWindow(Activity activity) {
		Object root = activity.getWindow().getDecorView().getViewRootImpl();
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(root, "windowFocusChanged",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
		AppHarness.settle();
	}

	/** Opens the post in the first row of the home feed by a tap on its text; returns the post's screen. */
	public static PostFragment openFirstPost(Activity home) {
		row(pullList(fragment(home, FeedFragment.class)).getRefreshableView(), 0).findViewById(com.garvelin.R.id.post_text).performClick();
		AppHarness.settle();
		return fragment(home, PostFragment.class);
	}

	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}
}
