/*
 * Robolectric tests of voice recording from two entry points. A take from a post's mic button goes
 * through the filter and publish screens and becomes a comment; a take from a chat's plus popup
 * goes out as a message. Results are checked on the backend by polling the comments API, or
 * through a second user's socket client that collects events into a list.
 * openAPostOfSomeoneIFollow must run before recordComment, because it leaves the recorder open for
 * recordComment to take with openNext.
 */
package com.garvelin.main.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.conversations.ChatSteps;
import com.garvelin.main.home.conversations.MessageFragment;
import com.garvelin.main.home.posts.PostFragment;
import com.garvelin.main.home.posts.Screens;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A voice comment from a post's mic through the recorder and the filter screen to CommentAddRequest,
 * and a voice message with effects from a chat's plus window through the provider and the sync to the other user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class VoiceCommentJobsTest {

	@Test
	public void aVoiceCommentOnAPostReachesItsComments() throws Exception {
		String postId = openAPostOfSomeoneIFollow("listener");
		// Three seconds of speech; the stored duration is compared with 3.0 below.
		Activity publish = recordComment(3);
		assertFalse(publish.findViewById(R.id.btn_add_photo).isShown()); // a comment has no photo
		AppHarness.tapMenuItem(publish, R.id.menu_tick);

		JsonObject comment = waitForComment(postId);
		assertTrue(comment.get("audio_url").getAsString().endsWith(".m4a"));
		// The 0.01 tolerance lets the stored duration be a recorded float rather than exactly 3.
		assertEquals(3.0, comment.get("duration").getAsDouble(), 0.01);
		assertTrue(publish.isFinishing());
	}

	@Test
	public void aVoiceCommentUnderTwoSecondsGoesUpAsItsTextOnly() throws Exception {
		String postId = openAPostOfSomeoneIFollow("brief");
		// 0.8 s is under the two seconds in the test's name, so only the caption typed next should
		// reach the comment.
		Activity publish = recordComment(0.8);
		publish.findViewById(R.id.post_text_layout).performClick();
		Activity caption = AppHarness.openNext();
		((EditText) caption.findViewById(R.id.text_blog_text)).setText("Agreed!");
		AppHarness.tapMenuItem(caption, R.id.menu_tick);
		AppHarness.returnResult(publish, caption);
		AppHarness.tapMenuItem(publish, R.id.menu_tick);

		JsonObject comment = waitForComment(postId);
		assertEquals("Agreed!", comment.get("text").getAsString());
		// The missing audio_url shows that the short take was dropped, not uploaded.
		assertFalse(comment.has("audio_url"));
	}

	@Test
	public void aVoiceMessageWithEffectsFromTheChatReachesTheOtherUser() throws Exception {
		String ann = AppHarness.createUser("ann");
		String bob = AppHarness.createUser("bob");
		String bobToken = AppHarness.token(bob);
		// Bob writes to Ann first, so a conversation exists and openChat can open it at index 0 in
		// her list.
		ChatSteps.send(bobToken, ChatSteps.startConversation(bobToken, null, AppHarness.userId(ann)), "tell me");
		List<JsonObject> bobsEvents = new ArrayList<JsonObject>();
		// Bob's socket client adds each incoming event to bobsEvents, which the wait below reads;
		// it is disconnected at the end.
		SocketIOClient bobsDevice = ChatSteps.online(bobToken, bobsEvents);
		AppHarness.microphone();
		AppHarness.signIn(ann);
		MessageFragment chat = ChatSteps.openChat(AppHarness.launch(), 0);

		chat.getView().findViewById(R.id.post_bottom_btn_plus).performClick();
		// The plus button opens a popup window. The shadow application returns the latest one, so
		// its voice effect button can be tapped.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.voice_effect_button).performClick();
		Activity filter = speakAndStop(AppHarness.openNext(), 2);
		AppHarness.tapMenuItem(filter, R.id.menu_tick);

		// The wait ends only when a message event carries a non-null audio_url; a message event
		// with a null audio_url keeps it waiting.
		assertTrue(ChatSteps.until(() -> ChatSteps.data(bobsEvents, "message") != null
				&& !ChatSteps.data(bobsEvents, "message").get("audio_url").isJsonNull()));
		JsonObject voice = ChatSteps.data(bobsEvents, "message");
		assertTrue(voice.get("audio_url").getAsString().endsWith(".m4a"));
		assertEquals(2.0, voice.get("duration").getAsDouble(), 0.01);
		assertTrue(filter.isFinishing());
		bobsDevice.disconnect();
	}

	/** Someone I follow posts; I sign in, and open the post from my feed. Returns its id. */
	private static String openAPostOfSomeoneIFollow(String me) {
		String star = AppHarness.createUser("star");
		// The parameter is overwritten with what createUser returns, and the later calls use that
		// value as the user.
		me = AppHarness.createUser(me);
		Screens.follow(me, star);
		String postId = Screens.post(star, "What do you think?", null, null).get("id").getAsString();
		AppHarness.microphone();
		AppHarness.signIn(me);
		PostFragment post = Screens.openFirstPost(AppHarness.launch());
		// The mic tap opens the recorder, which the caller must take next with openNext.
		post.getView().findViewById(R.id.post_bottom_btn_voice).performClick();
		return postId;
	}

	/** On the recorder the post's mic opened: speaks for the seconds, stops, and goes on from the filter screen. */
	private static Activity recordComment(double seconds) {
		Activity filter = speakAndStop(AppHarness.openNext(), seconds);
		AppHarness.tapMenuItem(filter, R.id.menu_tick);
		return AppHarness.openNext();
	}

	private static Activity speakAndStop(Activity recorder, double seconds) {
		VoicePostJobsTest.startRecording(recorder);
		AppHarness.speak(seconds);
		recorder.findViewById(R.id.btn_record).performClick();
		return AppHarness.openNext();
	}

	private static JsonObject waitForComment(String postId) {
		// A new reader account is created on each call, and the comments are read through the API
		// with its token.
		String url = Screens.api("/comments?post_id=" + postId + "&session_token=" + AppHarness.token(AppHarness.createUser("reader")));
		// Polls up to 40 times, settling between tries, and returns the first item once the list
		// is non-empty; after 40 empty reads the test fails.
		for (int i = 0; i < 40; i++) {
			JsonArray items = Screens.json(AppHarness.http("GET", url, null))
					.getAsJsonArray("items");
			if (items.size() > 0) {
				return items.get(0).getAsJsonObject();
			}
			AppHarness.settle();
		}
		throw new AssertionError("No comment arrived");
	}
}
