/*
 * Checks two things a post can carry. A photo opens full-screen in SinglePhotoActivity, where it
 * can be pinched larger, saved to the media store and closed by a tap. An attached file is
 * downloaded and handed to other apps through a chooser. Posts are made with Screens.post using
 * the file field names image and attachment, and the URL the backend returns is compared with what
 * the app opens. png makes real PNG bytes so the photo can be decoded, while pinch and event build
 * the two-finger touch stream.
 */
package com.garvelin.main.home.posts;

import static com.garvelin.main.home.posts.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.shared.SinglePhotoActivity;
import com.garvelin.utils.ViewArea;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** A post's photo full-screen, zoomed and saved; a post's attached file opened through a chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class PhotoFileJobsTest {

	@Test
	public void photoOpensFullScreenZoomsAndIsSaved() throws Exception {
		String me = AppHarness.createUser("reader"), author = AppHarness.createUser("author");
		follow(me, author);
		String url = post(author, "look", "image", "view.png", png()).get("image_url").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		PostFragment post = openFirstPost(home);

		row(pullList(post).getRefreshableView(), 0).findViewById(R.id.post_photo_layout).performClick();
		Activity viewer = AppHarness.openNext();
		assertTrue(viewer instanceof SinglePhotoActivity);
		// The viewer gets the backend's image URL as its intent data.
		assertEquals(url, viewer.getIntent().getDataString());
		ViewArea photo = find(viewer.findViewById(R.id.ll_viewArea), ViewArea.class);
		pinch(photo);
		// The pinch spreads the fingers from 20 to 220 pixels apart, so the view's scale must grow
		// past 1.
		assertTrue(photo.getScaleX() > 1f);

		viewer.findViewById(R.id.save_btn).performClick();
		AppHarness.settle();
		assertEquals("Image saved to your camera roll", ShadowToast.getTextOfLatestToast());
		// The first insert the shadow content resolver recorded is the saved photo, which goes to
		// external images as a JPEG.
		ShadowContentResolver.InsertStatement saved = shadowOf(viewer.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
		assertEquals("image/jpeg", saved.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));

		long t = android.os.SystemClock.uptimeMillis();
		// A down and an up at one point, 50 ms apart, make a tap.
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(viewer.isFinishing()); // a tap closes the viewer
	}

	@Test
	public void attachedFileOpensThroughAChooser() throws Exception {
		String me = AppHarness.createUser("member"), author = AppHarness.createUser("author");
		AppHarness.backend().closedGroup(me); // attached files show in the closed-group network
		follow(me, author);
		String url = post(author, "the notes", "attachment", "notes.pdf", "%PDF-1.4 notes".getBytes("UTF-8")).get("yj_url").getAsString();
		AppHarness.signIn(me);
		Activity home = AppHarness.launch();
		View row = row(pullList(fragment(home, FeedFragment.class)).getRefreshableView(), 0);

		// The post has a file and no photo: the row has no photo area, and the file's icon shows all the same.
		assertEquals(View.GONE, row.findViewById(R.id.post_photo_layout).getVisibility());
		assertTrue(row.findViewById(R.id.attached_file).isShown());
		row.findViewById(R.id.attached_file).performClick();
		AppHarness.settle();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real VIEW intent in its EXTRA_INTENT extra.
		Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		java.io.File file = new java.io.File(open.getData().getPath());
		// The file was stored locally under the last segment of its URL, so a URL ending in
		// /notes.pdf gives notes.pdf. Its bytes must then match the upload.
		assertEquals(url.substring(url.lastIndexOf('/') + 1), file.getName());
		assertEquals("%PDF-1.4 notes", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	/** Two fingers put on the view's middle and drawn apart. */
	static void pinch(View view) {
		// Timeline: pointer 0 goes down at t and pointer 1 follows at once. Ten moves 20 ms apart
		// widen the half gap by 10 each, from 10 to 110. Pointer 1 lifts at t+220 and pointer 0 at
		// t+240.
		long t = android.os.SystemClock.uptimeMillis();
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[0].id = 0;
		ids[1].id = 1;
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, ids, 1, cx, cy, 10));
		// Pointer index 1, shifted into the action's index bits, says it is the second finger that
		// went down here and up below.
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids, 2, cx, cy, 10));
		for (int i = 1; i <= 10; i++) view.dispatchTouchEvent(event(t + i * 20, MotionEvent.ACTION_MOVE, ids, 2, cx, cy, 10 + i * 10));
		view.dispatchTouchEvent(event(t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids, 2, cx, cy, 110));
		view.dispatchTouchEvent(event(t + 240, MotionEvent.ACTION_UP, ids, 1, cx, cy, 110));
	}

	/**
	 * Builds an event with count pointers at the same height, placed half pixels left and right of
	 * the centre. With count 1 only the left one is used, since obtain reads just the first count
	 * entries of ids and at.
	 */
	static MotionEvent event(long t, int action, MotionEvent.PointerProperties[] ids, int count, float cx, float cy, float half) {
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = cx - half;
		at[0].y = cy;
		at[1].x = cx + half;
		at[1].y = cy;
		return MotionEvent.obtain(t, t, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 40 by 30 all-black RGB image, encoded as PNG in memory.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
