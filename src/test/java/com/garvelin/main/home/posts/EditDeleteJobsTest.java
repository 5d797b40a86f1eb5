/*
 * Tests editing and deleting one's own post. One test starts from the feed row's edit/delete
 * button, the other from the single-post screen's menu, and both pick entries with
 * CommentJobsTest.choose. An edit passes through two screens: TextBlogActivity, then
 * TextCommentActivity for the text. The composer's result is handed back to the editor before the
 * editor's tick saves the post. Each step is checked on the backend with postOnBackend and in the
 * feed's adapter items.
 */
package com.garvelin.main.home.posts;

import static com.garvelin.main.home.posts.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.record.TextBlogActivity;
import com.garvelin.main.record.TextCommentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Edit the text of one's own post, and delete it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class EditDeleteJobsTest {

	@Test
	public void editOwnPostTextThenDeleteIt() {
		String me = AppHarness.createUser("writer");
		String id = post(me, "first draft", null, null).get("id").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		// The writer's own post is the only item in the feed, so it is row 0.
		ListView feed = pullList(fragment(home, FeedFragment.class)).getRefreshableView();

		row(feed, 0).findViewById(R.id.post_EditDelete).performClick();
		CommentJobsTest.choose(home.getString(R.string.edit_post));
		Activity editor = AppHarness.openNext();
		assertTrue(editor instanceof TextBlogActivity);
		editor.findViewById(R.id.post_text_layout).performClick();
		Activity composer = AppHarness.openNext();
		assertTrue(composer instanceof TextCommentActivity);
		EditText text = (EditText) composer.findViewById(R.id.text_blog_text);
		assertEquals("first draft", text.getText().toString());
		// The composer opens filled with the current text, so it is cleared first. Otherwise the
		// new words would be added to the old ones.
		text.getText().clear();
		type(text, "final words");
		AppHarness.tapMenuItem(composer, R.id.menu_tick);
		AppHarness.returnResult(editor, composer);
		AppHarness.tapMenuItem(editor, R.id.menu_tick);
		// A successful save finishes the editor, and the backend then has the new text.
		assertTrue(editor.isFinishing());
		assertEquals("final words", postOnBackend(id, me).get("text").getAsString());

		row(feed, 0).findViewById(R.id.post_EditDelete).performClick();
		CommentJobsTest.choose(home.getString(R.string.delete));
		// Once the post is deleted, fetching it yields an error object with a code instead of a
		// post.
		assertTrue(postOnBackend(id, me).has("code")); // gone: the backend answers with an error
		assertFalse(FeedJobsTest.items(feed).contains(id));
	}

	@Test
	public void anEmptyEditIsRefusedAndDeletingFromThePostScreenLeavesTheFeed() {
		String me = AppHarness.createUser("writer");
		String id = post(me, "keep me", null, null).get("id").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		openFirstPost(home);

		AppHarness.tapMenuItem(home, R.id.single_post_edit);
		CommentJobsTest.choose(home.getString(R.string.edit_post));
		Activity editor = AppHarness.openNext();
		editor.findViewById(R.id.post_text_layout).performClick();
		Activity composer = AppHarness.openNext();
		((EditText) composer.findViewById(R.id.text_blog_text)).getText().clear();
		AppHarness.tapMenuItem(composer, R.id.menu_tick);
		AppHarness.returnResult(editor, composer);
		AppHarness.tapMenuItem(editor, R.id.menu_tick);
		// With empty text, the editor's tick does not finish it and the backend text stays
		// unchanged. Back then leaves the editor before deleting.
		assertFalse(editor.isFinishing());
		assertEquals("keep me", postOnBackend(id, me).get("text").getAsString());
		editor.onBackPressed();

		AppHarness.tapMenuItem(home, R.id.single_post_edit);
		CommentJobsTest.choose(home.getString(R.string.delete));
		// Deleting from the single-post screen removes the PostFragment and returns to a feed
		// without the post.
		assertNull(fragment(home, PostFragment.class));
		assertFalse(FeedJobsTest.items(pullList(fragment(home, FeedFragment.class)).getRefreshableView()).contains(id));
		assertTrue(postOnBackend(id, me).has("code"));
	}
}
