/*
 * Tests comments on a post that is opened from the home feed after following its author. In the
 * first test, a text comment is written in TextCommentActivity with an @-mention completed from
 * the suggestion popup; it is then liked, copied and deleted through the comment row and its
 * long-press dialog. The second test sends a sticker chosen from the sticker popup and checks that
 * an empty text comment is refused. Outcomes are read from the backend's /comments endpoint and
 * from the post list's adapter items through FeedJobsTest.items. The static helper choose, which
 * taps a dialog row by its title, is also used by EditDeleteJobsTest.
 */
package com.garvelin.main.home.posts;

import static com.garvelin.main.home.posts.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.record.TextCommentActivity;
import com.garvelin.stickers.StickerManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Text and sticker comments: comment on a post, like, copy and delete a comment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class CommentJobsTest {

	/**
	 * Three users take part. The reader comments, the author owns the post and later counts the
	 * like, and the mention names the third user.
	 */
	@Test
	public void textCommentWithMentionIsPostedLikedCopiedAndDeleted() {
		String me = AppHarness.createUser("reader"), author = AppHarness.createUser("author"), pal = AppHarness.createUser("palx");
		follow(me, author);
		String id = post(author, "say something", null, null).get("id").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		PostFragment post = openFirstPost(home);

		post.getView().findViewById(R.id.post_bottom_btn_keyboard).performClick();
		Activity composer = AppHarness.openNext();
		assertTrue(composer instanceof TextCommentActivity);
		AutoCompleteTextView text = (AutoCompleteTextView) composer.findViewById(R.id.text_blog_text);
		// AutoCompleteTextView shows its dropdown only while the view has focus and its window has
		// window focus, so both are set before typing.
		focusWindow(composer);
		text.requestFocus();
		// The first six characters of the third user's name, after an @, are enough to bring up
		// suggestions for that user.
		type(text, "@" + pal.substring(0, 6));
		// The suggestion popup is a private field of the text view, read by reflection. Its first
		// row is taken as the wanted user.
		ListView suggestions = ((android.widget.ListPopupWindow) ReflectionHelpers.getField(text, "mPopup")).getListView();
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		type(text, "well said");
		// The chosen suggestion puts in the full name followed by a space, so the typed words
		// follow after one space.
		assertEquals("@" + pal + " well said", text.getText().toString());
		AppHarness.tapMenuItem(composer, R.id.share_post);
		// The composer's result is handed back to the home activity, which adds the comment to the
		// open post's list.
		AppHarness.returnResult(home, composer);

		ListView list = pullList(post).getRefreshableView();
		JsonObject comment = comments(id, me);
		assertEquals("@" + pal + " well said", comment.get("text").getAsString());
		// Row 0 of the list is the post itself, so the first comment sits at row 1. The adapter
		// items are the post id followed by the comment id.
		int item = 1; // after the post
		assertEquals(java.util.Arrays.asList(id, comment.get("id").getAsString()), FeedJobsTest.items(list));
		row(list, item).findViewById(R.id.comment_likes_layout).performClick();
		AppHarness.settle();
		// The like is counted on the backend and read here with the author's token.
		assertEquals(1, comments(id, author).get("like_count").getAsInt());

		row(list, item).performLongClick();
		choose(home.getString(R.string.copy_text));
		ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("@" + pal + " well said", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		row(list, item).performLongClick();
		choose(home.getString(R.string.delete));
		// Delete asks for confirmation. After the positive button, the backend has no comment and
		// the list holds only the post again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.settle();
		assertNull(comments(id, me));
		assertEquals(java.util.Arrays.asList(id), FeedJobsTest.items(list));
	}

	@Test
	public void stickerCommentIsPostedAndAnEmptyTextIsNot() throws Exception {
		// A base-36 suffix of nanoTime mod 100000 gives each run a fresh pack name of at most four
		// characters. For example, 99999 becomes "255r".
		String pack = "Pets" + Long.toString(System.nanoTime() % 100000, 36);
		AppHarness.backend().stickerPack(pack, true, null, null, "Cat", "Dog");
		String me = AppHarness.createUser("reader"), author = AppHarness.createUser("author");
		follow(me, author);
		String id = post(author, "show me", null, null).get("id").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		PostFragment post = openFirstPost(home);

		post.getView().findViewById(R.id.post_bottom_btn_sticker).performClick();
		// A notice dialog comes before the sticker popup and must be accepted first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the one-time notice
		AppHarness.settle();
		// The post fragment's mStickerWindow field holds an object whose own mStickerWindow field
		// is the PopupWindow. Both are read by reflection.
		android.widget.PopupWindow popup = ReflectionHelpers.getField(ReflectionHelpers.getField(post, "mStickerWindow"), "mStickerWindow");
		assertTrue(popup.isShowing());
		View keyboard = popup.getContentView();
		StickerManager stickers = StickerManager.getInstance();
		// The pager's pages follow the order of the user's sticker packs, so the new pack's index
		// there is its page index.
		int tab = stickers.getUserStickerPacks().indexOf(stickers.getStickerPack(pack));
		ViewPager tabs = (ViewPager) keyboard.findViewById(R.id.sticker_pane_pager);
		tabs.setCurrentItem(tab);
		page(keyboard, tabs, tab).findViewById(R.id.sticker_pane_tab).performClick();
		// The first cell of the pack's first animation page is the first sticker, Cat, matching
		// the name checked below.
		page(keyboard, (ViewPager) keyboard.findViewById(R.id.animationPager), 0).findViewById(R.id.animationOneOne).performClick();
		keyboard.findViewById(R.id.btnSelect).performClick();
		AppHarness.settle();

		JsonObject comment = comments(id, me);
		assertEquals(pack + ": Cat", comment.getAsJsonObject("sticker").get("name").getAsString());
		assertEquals(java.util.Arrays.asList(id, comment.get("id").getAsString()), FeedJobsTest.items(pullList(post).getRefreshableView()));

		post.getView().findViewById(R.id.post_bottom_btn_keyboard).performClick();
		Activity composer = AppHarness.openNext();
		AppHarness.tapMenuItem(composer, R.id.share_post);
		// An empty text comment is refused with the length toast and the composer stays open. The
		// backend still holds just the one sticker comment.
		assertEquals(composer.getString(R.string.validation_text_length), ShadowToast.getTextOfLatestToast());
		assertFalse(composer.isFinishing());
		assertEquals(1, json(AppHarness.http("GET", api("/comments?post_id=" + id + "&session_token=" + AppHarness.token(me)), null))
				.getAsJsonArray("items").size());
	}

	/** Lays the sticker keyboard out as on screen and returns the pager's page at this position. */
	static View page(View keyboard, ViewPager pager, int position) {
		keyboard.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		keyboard.layout(0, 0, keyboard.getMeasuredWidth(), keyboard.getMeasuredHeight());
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if ((Integer) ReflectionHelpers.getField(child.getLayoutParams(), "position") == position) return child;
		}
		throw new AssertionError("page " + position + " not shown");
	}

	/** Taps the row with this title in the dialog on screen (a context menu or a list of choices). */
	static void choose(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = dialog.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(rows.getAdapter().getItem(i)))) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
				AppHarness.settle();
				return;
			}
		}
		throw new AssertionError("No choice " + title);
	}

	/** The post's first comment on the backend, as the viewer sees it (null when there is none). */
	static JsonObject comments(String postId, String viewer) {
		com.google.gson.JsonArray items = json(AppHarness.http("GET", api("/comments?post_id=" + postId + "&session_token="
				+ AppHarness.token(viewer)), null)).getAsJsonArray("items");
		return items.size() == 0 ? null : items.get(0).getAsJsonObject();
	}
}
