/*
 * Robolectric tests of the text post screen opened from Home's second button, for a user the
 * backend places in a closed group. The first test fills in the body, a gallery photo, a PDF from
 * external storage and a group, publishes, and reads the post back through
 * VoicePostJobsTest.waitForPost. The second feeds in an oversized file and then an empty post, and
 * checks that both are refused without queuing an upload. The helpers open each child screen by
 * tapping, take it with openNext and hand its result back to the publish screen with returnResult.
 */
package com.garvelin.main.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.interfaces.BubblyApplication;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A closed-group member's text post from Home's second button, with its body, a photo from the gallery, an
 * attached file and the group it goes to; and the checks of the publish screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class TextPostJobsTest {

	@Test
	public void aClosedGroupMemberPublishesATextPostWithPhotoFileAndGroup() throws Exception {
		String me = AppHarness.createUser("student");
		AppHarness.backend().closedGroup(me);
		AppHarness.mediaStore();
		AppHarness.photoInGallery("campus.jpg", 640, 480);
		File notes = new File(Environment.getExternalStorageDirectory(), "Download/notes.pdf");
		notes.getParentFile().mkdirs();
		// A small real file; its .pdf name is what the uploaded yj_url must end with.
		Files.write(notes.toPath(), "%PDF-1.4 lecture notes".getBytes("UTF-8"));
		AppHarness.signIn(me);
		Activity publish = openTextPost(AppHarness.launch());

		writeBody(publish, "Exam moved to Friday #exams");
		publish.findViewById(R.id.btn_add_photo).performClick();
		VoicePostJobsTest.tapDialogRow(1); // select from gallery
		Activity gallery = AppHarness.openNext();
		AppHarness.show(gallery);
		// The folder row is found by its label and then its first image is tapped by position,
		// since image rows carry no text to match.
		tapRow(gallery, R.id.gridview, "Camera (1)");
		tapRow(gallery, R.id.gridview, 0);
		// Returning the gallery's result makes the publish screen offer the crop dialog that is
		// confirmed next.
		AppHarness.returnResult(publish, gallery);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // crop
		AppHarness.settle();

		attach(publish, notes);
		assertTrue(publish.findViewById(R.id.Delete_file).isShown());

		publish.findViewById(R.id.subGroup_text).performClick();
		Activity groups = AppHarness.openNext();
		AppHarness.show(groups);
		AbsListView rows = groups.findViewById(R.id.list);
		assertEquals(3, rows.getCount()); // Followers, the university, All Above
		// The group's name is read from the row, so the later check does not depend on what the
		// backend calls it.
		String university = ((TextView) rows.getChildAt(1).findViewById(R.id.textView1)).getText().toString();
		rows.getChildAt(1).findViewById(R.id.checkBox).performClick();
		AppHarness.tapMenuItem(groups, R.id.menu_done);
		AppHarness.returnResult(publish, groups);
		assertEquals(university, ((TextView) publish.findViewById(R.id.subGroup_text)).getText().toString());

		AppHarness.tapMenuItem(publish, R.id.menu_tick);
		JsonObject post = VoicePostJobsTest.waitForPost(me);
		assertEquals("Exam moved to Friday #exams", post.get("text").getAsString());
		assertTrue(post.get("image_url").getAsString().endsWith(".jpg"));
		assertTrue(post.get("yj_url").getAsString().endsWith(".pdf"));
		assertEquals("7", post.get("post_subgroup").getAsString()); // the university's group
		assertFalse(post.has("audio_url"));
	}

	@Test
	public void aPostWithoutTextOrPhotoAndAFileOverTenMegabytesAreRefused() throws Exception {
		String me = AppHarness.createUser("lazy");
		AppHarness.backend().closedGroup(me);
		File big = new File(Environment.getExternalStorageDirectory(), "Download/lecture.zip");
		big.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// 11 * 1024 * 1024 = 11534336 bytes, over ten megabytes; setLength sets that size
			// without writing any content.
			f.setLength(11L * 1024 * 1024);
		}
		AppHarness.signIn(me);
		Activity publish = openTextPost(AppHarness.launch());

		attach(publish, big);
		// The delete control stays hidden because no file was kept.
		assertFalse(publish.findViewById(R.id.Delete_file).isShown());
		assertTrue(AppHarness.withText(publish.getWindow().getDecorView(), publish.getString(R.string.error_file_size)) != null);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the message goes
		AppHarness.tapMenuItem(publish, R.id.menu_tick);
		assertTrue(AppHarness.withText(publish.getWindow().getDecorView(), publish.getString(R.string.error_add_text)) != null);
		assertFalse(publish.isFinishing());
		// An empty background queue shows that the refused post never reached the uploader.
		assertTrue(BubblyApplication.getInstance().getNetClient().getBackgroundQueue().getQueueItems().isEmpty());
	}

	/** Home's second bubble button, shown to closed-group members: the text post screen. */
	private static Activity openTextPost(Activity home) {
		home.findViewById(R.id.bubbly_corner).performClick();
		return AppHarness.openNext();
	}

	private static void writeBody(Activity publish, String text) {
		// The body is typed on its own screen and comes back through returnResult, the same way
		// captions do on the voice screens.
		publish.findViewById(R.id.post_text_layout).performClick();
		Activity body = AppHarness.openNext();
		((EditText) body.findViewById(R.id.text_blog_text)).setText(text);
		AppHarness.tapMenuItem(body, R.id.menu_tick);
		AppHarness.returnResult(publish, body);
	}

	/** The attach button opens the file picker; its Files tab browses the storage to the file. */
	private static void attach(Activity publish, File file) {
		publish.findViewById(R.id.fil_chooser).performClick();
		Activity picker = AppHarness.openNext();
		((SherlockFragmentActivity) picker).getSupportActionBar().getTabAt(1).select();
		AppHarness.settle();
		AppHarness.show(picker);
		String root = Environment.getExternalStorageDirectory().getPath();
		// The path is made relative to the storage root and split into names; for example,
		// Download/notes.pdf taps Download and then notes.pdf. The file must lie under the root.
		for (String name : file.getPath().substring(root.length() + 1).split("/")) {
			tapRow(picker, R.id.FileExploreListView, name);
			AppHarness.show(picker);
		}
		AppHarness.returnResult(publish, picker);
	}

	private static void tapRow(Activity activity, int listId, String text) {
		AbsListView list = activity.findViewById(listId);
		View row = AppHarness.withText(list, text);
		// withText may find a view nested inside a row, so the loop climbs until it reaches the
		// list's direct child, which is what getPositionForView expects.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		tapRow(activity, listId, list.getPositionForView(row));
	}

	private static void tapRow(Activity activity, int listId, int position) {
		AbsListView list = activity.findViewById(listId);
		// getChildAt counts only visible children, so the first visible position is subtracted:
		// position 5 with 3 first visible is child 2. The row must be on screen.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		AppHarness.settle();
		AppHarness.show(activity);
	}
}
