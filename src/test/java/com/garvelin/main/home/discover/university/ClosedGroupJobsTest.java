/*
 * Drives the app as a member of a closed-group network through AppHarness, with Robolectric. Users
 * are created and marked closed-group on the local backend, and one is signed in before the home
 * activity is launched. Each screen a tap opens is fetched with AppHarness.openNext and cast to
 * the activity it should be. Results are checked in the views and by raw HTTP calls to the backend
 * API, using the session token of whichever user should see them. The first test posts to the
 * network's group and reads the post from a second member's feed. The second test checks a refused
 * empty post, the Discover about text, the group-chat choice and the blocked Facebook link.
 */
package com.garvelin.main.home.discover.university;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.conversations.NewChatInitiateActivity;
import com.garvelin.main.record.TextBlogActivity;
import com.garvelin.main.record.TextCommentActivity;
import com.garvelin.main.record.subGroupActivity;
import com.garvelin.main.theme.theme;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A member of a closed-group (university) network gets the branded Home, the university's
 * pages, text posts to the network's group and the group-chat dialog, and not what the network hides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class ClosedGroupJobsTest {

	/**
	 * Both users join the closed group before anyone signs in. The mate follows nobody, so the
	 * feed read at the end can only bring him the post through the network.
	 */
	@Test
	public void memberPostsToTheNetworkAndReadsItsPages() throws Exception {
		String me = AppHarness.createUser("uni");
		String mate = AppHarness.createUser("mate");
		AppHarness.backend().closedGroup(me);
		AppHarness.backend().closedGroup(mate);
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();

		// The theme flag, the visible pencil bubble and the hidden logout and unsubscribe items
		// together show that the signed-in session runs in closed-group mode.
		assertTrue(theme.getCloseGroup());
		assertEquals(View.VISIBLE, home.findViewById(R.id.bubbly_corner).getVisibility());
		Menu menu = AppHarness.optionsMenu(home);
		assertFalse(menu.findItem(R.id.logout).isVisible());
		assertFalse(menu.findItem(R.id.unsubscribe).isVisible());

		AppHarness.tapMenuItem(home, R.id.university);
		SherlockFragmentActivity university = (SherlockFragmentActivity) AppHarness.openNext();
		// The university screen has four action-bar tabs. Index 3, selected below, is the last of
		// them, and its content is checked for the contact address.
		assertEquals(4, university.getSupportActionBar().getTabCount());
		AppHarness.show(university);
		assertNotNull(AppHarness.withText(university.getWindow().getDecorView(), "A campus group for students and staff."));
		university.getSupportActionBar().getTabAt(3).select();
		// The tab switch is settled and the screen shown again before searching, so the newly
		// selected tab's views are in the window.
		AppHarness.settle();
		AppHarness.show(university);
		assertNotNull(AppHarness.withText(university.getWindow().getDecorView(), "office@north-hill.example"));

		// The pencil bubble: a text post to the network's group.
		home.findViewById(R.id.bubbly_corner).performClick();
		TextBlogActivity post = (TextBlogActivity) AppHarness.openNext();
		// Tapping the text area opens the text composer. Its tick finishes it back to the post
		// screen, which then holds the text.
		post.findViewById(R.id.post_text_layout).performClick();
		TextCommentActivity text = (TextCommentActivity) AppHarness.openNext();
		((EditText) text.findViewById(R.id.text_blog_text)).setText("Exam week starts Monday");
		AppHarness.tapMenuItem(text, R.id.menu_tick);
		AppHarness.finishedBackTo(text, post);
		post.findViewById(R.id.subGroup_text).performClick();
		subGroupActivity groups = (subGroupActivity) AppHarness.openNext();
		AppHarness.show(groups);
		// The group's name label sits two levels below its list row, so the checkbox is looked up
		// from the grandparent.
		View row = (View) AppHarness.withText(groups.getWindow().getDecorView(), "North Hill University").getParent().getParent();
		((CheckBox) row.findViewById(R.id.checkBox)).performClick();
		// Leaving the picker with back carries the checked group to the post screen, whose label
		// then reads the group name.
		groups.onBackPressed();
		AppHarness.finishedBackTo(groups, post);
		assertEquals("North Hill University", ((TextView) post.findViewById(R.id.subGroup_text)).getText().toString());
		AppHarness.tapMenuItem(post, R.id.menu_tick);
		AppHarness.settle();

		// The mate follows nobody, yet the network's feed brings him the post.
		JsonArray feed = JsonParser.parseString(AppHarness.http("GET", AppHarness.backend().apiBase() + "/feed?e_id=7&session_token="
				+ AppHarness.token(mate), null)).getAsJsonObject().getAsJsonArray("items");
		JsonObject first = feed.get(0).getAsJsonObject();
		assertEquals("Exam week starts Monday", first.get("text").getAsString());
		assertEquals("7", first.get("post_subgroup").getAsString());
	}

	/**
	 * The member has no posts, follows nobody and is the only closed-group user this test creates.
	 */
	@Test
	public void theNetworkOffersGroupChatAndItsAboutPageAndHidesSocialLinks() throws Exception {
		String me = AppHarness.createUser("cug");
		AppHarness.backend().closedGroup(me);
		AppHarness.signIn(me);
		SherlockFragmentActivity home = (SherlockFragmentActivity) AppHarness.launch();

		// A text post without text is refused.
		home.findViewById(R.id.bubbly_corner).performClick();
		TextBlogActivity post = (TextBlogActivity) AppHarness.openNext();
		// Ticking with no text shows the add-text error. The backend's post list for the user
		// stays empty.
		AppHarness.tapMenuItem(post, R.id.menu_tick);
		AppHarness.show(post);
		assertNotNull(AppHarness.withText(post.getWindow().getDecorView(), post.getString(R.string.error_add_text)));
		// This is a plain substring check on the raw response, so it passes only if the backend
		// writes an empty items array with no spaces.
		assertTrue(AppHarness.http("GET", AppHarness.backend().apiBase() + "/posts?user_id=" + AppHarness.userId(me)
				+ "&session_token=" + AppHarness.token(me), null).contains("\"items\":[]"));

		// Discover names the university instead of the celebrities; its text opens the university's pages.
		home.getSupportActionBar().getTabAt(1).select();
		AppHarness.settle();
		TextView about = (TextView) home.findViewById(R.id.discover_celebs);
		assertEquals("About North Hill University", about.getText().toString());
		about.performClick();
		assertTrue(AppHarness.openNext() instanceof UniversityActivity);

		// New conversation on the conversations tab asks: private or group chat.
		home.getSupportActionBar().getTabAt(3).select();
		AppHarness.settle();
		AppHarness.tapMenuItem(home, R.id.new_conversation);
		// The new-conversation dialog lists private then group chat, so item 1 is group chat.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewChatInitiateActivity.class.getName(), chat.getComponent().getClassName());
		// The -1 default makes a missing chatType extra fail. The value 1 matches the dialog item
		// chosen.
		assertEquals(1, chat.getIntExtra("chatType", -1));

		// The network has no Facebook or Twitter links.
		AppHarness.tapMenuItem(home, R.id.settings);
		PreferenceActivity settings = (PreferenceActivity) AppHarness.openNext();
		// The Facebook preference only shows a toast. No activity is started afterwards, which the
		// null next-started intent confirms.
		AppHarness.tapPreference(settings, "facebook_preference");
		assertEquals("Functionality not available for your network", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
