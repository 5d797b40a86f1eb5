package com.garvelin.main.home.search;

import static com.garvelin.AppHarness.settle;
import static com.garvelin.AppHarness.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garvelin.AppHarness;
import com.garvelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the app's start: Home's search view with its suggestions, the People and Posts tabs of
 * the results, and the #tags and @names tapped in a post's text. Native graphics, so a tap lands
 * on the text under the finger as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobsTest {

	/** "search for" finds the person, the Posts tab finds their post, and its #tag and @name open the tag and the profile. */
	@Test
	public void searchFindsPeopleAndPostsAndTheTagsInAPostAreTappable() {
		String suffix = Long.toString(System.nanoTime() % 1000000L, 36);
		String quill = AppHarness.createUser("quill", "GB");
		String friend = AppHarness.createUser("friend", "GB");
		String text = "Notes by " + quill + " for @" + friend + " #ink" + suffix;
		post(quill, text);
		AppHarness.signIn(AppHarness.createUser("reader"));
		Activity home = AppHarness.launch();

		type(home, quill);
		ListView suggestions = suggestions();
		assertEquals("Search for \"" + quill + "\"", rowText(suggestions, 0));
		assertEquals("Go to @" + quill, rowText(suggestions, 1));
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		Activity results = AppHarness.openNext();
		AppHarness.show(results);
		assertTrue(results instanceof SearchResultActivity);
		assertNotNull(withText(results.getWindow().getDecorView(), quill));

		((View) withText(results.getWindow().getDecorView(), "Posts").getParent()).performClick();
		settle();
		AppHarness.show(results);
		TextView postText = (TextView) withText(results.getWindow().getDecorView(), text + " ");
		assertNotNull(postText);

		tap(postText, text.indexOf("#ink") + 2);
		Activity tagResults = AppHarness.openNext();
		AppHarness.show(tagResults);
		assertEquals("#ink" + suffix, tagResults.getIntent().getStringExtra(SearchFragment.SEARCH_TEXT).trim());
		assertNotNull(withText(tagResults.getWindow().getDecorView(), text + " "));

		tap(postText, text.indexOf("@" + friend) + 2);
		settle();
		AppHarness.show(results);
		assertEquals(friend, ((TextView) results.findViewById(R.id.profile_user_name)).getText().toString());
	}

	/** A #tag suggestion lists the tag's posts, "go to" opens the profile, and a blank query suggests and searches nothing. */
	@Test
	public void tagAndUserSuggestionsOpenTheirTargetsAndABlankQueryDoesNothing() {
		String tag = "#loop" + Long.toString(System.nanoTime() % 1000000L, 36);
		String drummer = AppHarness.createUser("drummer", "US");
		post(drummer, "New groove " + tag);
		AppHarness.signIn(AppHarness.createUser("listener"));
		Activity home = AppHarness.launch();

		type(home, tag.substring(0, 6));
		ListView suggestions = suggestions();
		int row = 1;
		while (!tag.equals(rowText(suggestions, row))) {
			row++;
		}
		suggestions.performItemClick(suggestions.getChildAt(row), row, row);
		Activity results = AppHarness.openNext();
		AppHarness.show(results);
		assertNotNull(withText(results.getWindow().getDecorView(), "New groove " + tag + " "));

		TextView query = type(home, "   ");
		assertNull(((android.widget.AutoCompleteTextView) query).getAdapter());
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		assertNull(AppHarness.openNext());

		type(home, drummer);
		suggestions = suggestions();
		suggestions.performItemClick(suggestions.getChildAt(1), 1, 1);
		settle();
		AppHarness.show(home);
		assertEquals(drummer, ((TextView) home.findViewById(R.id.profile_user_name)).getText().toString());
	}

	/** Opens Home's search view from the overflow (if not yet open) and types the text into it. */
	private static TextView type(Activity home, String text) {
		TextView query = (TextView) home.findViewById(R.id.abs__search_src_text);
		if (query == null || !query.isShown()) {
			AppHarness.focus(home);
			AppHarness.tapOverflowItem(home, "Search");
			query = (TextView) home.findViewById(R.id.abs__search_src_text);
		}
		query.setText(text);
		settle();
		return query;
	}

	/** The search view's drop-down of suggestions. */
	private static ListView suggestions() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (ListView) popup.getContentView();
	}

	private static String rowText(ListView list, int row) {
		return ((TextView) list.getChildAt(row)).getText().toString();
	}

	/** A finger's tap on the character at this offset of the text view. */
	private static void tap(TextView view, int offset) {
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
		float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Posts as another client. */
	private static void post(String userName, String text) {
		AppHarness.http("PUT", AppHarness.backend().apiBase() + "/posts",
				"session_token=" + AppHarness.token(userName) + "&text=" + AppHarness.enc(text));
	}
}
