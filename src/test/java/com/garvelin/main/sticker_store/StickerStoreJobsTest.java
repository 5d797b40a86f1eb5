package com.garvelin.main.sticker_store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.posts.PostFragment;
import com.garvelin.main.operator.GetTelcoDetailsActivity;
import com.garvelin.main.purchase.BillingWebView;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.stickers.AnimationView;
import com.garvelin.stickers.StickerManager;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The sticker store. A free pack is installed from the comment bar's sticker window and used there; paid packs
 * (Play, operator) stay unpurchased on the billing stand-in and the backend's unpaid answers; a pack is deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class StickerStoreJobsTest {

	@Before
	public void device() {
		// A phone with mounted storage and room for stickers; every sound plays for half a second.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void closeStore() {
		for (String pack : new String[]{"Doodles", "Critters", "Gems"}) {
			AppHarness.backend().removeStickerPack(pack);
		}
	}

	@Test
	public void freePackInstalledFromTheCommentBarPlaysInTheStickerWindowAndIsDeleted() throws Exception {
		AppHarness.backend().stickerPack("Doodles", false, null, null, "Hop", "Skip");
		String me = AppHarness.createUser("fan");
		String poster = AppHarness.createUser("poster");
		AppHarness.http("POST", AppHarness.usersUrl(poster) + "/follow",
				"session_token=" + AppHarness.token(me));
		Map<String, String> post = new HashMap<>();
		post.put("session_token", AppHarness.token(poster));
		post.put("text", "say it with stickers");
		String postId = JsonParser.parseString(AppHarness.upload("PUT", AppHarness.backend().apiBase() + "/posts", post, null, null,
				null)).getAsJsonObject().get("id").getAsString();
		AppHarness.signIn(me);
		FragmentActivity home = (FragmentActivity) AppHarness.launch();

		// The post from the feed, then the comment bar's sticker button: no pack yet, so the store opens.
		ListView feed = find(home.getWindow().getDecorView(), PullToRefreshListViewWithPop.class).getRefreshableView();
		feed.getAdapter().getView(1, null, feed).findViewById(R.id.post_text).performClick();
		AppHarness.settle();
		PostFragment postScreen = (PostFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		View stickerButton = postScreen.getView().findViewById(R.id.post_bottom_btn_sticker);
		stickerButton.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.settle();
		StickerStoreActivity store = (StickerStoreActivity) AppHarness.openNext();

		// The store lists the pack; its details offer Install, which downloads its images, sounds and animations.
		ListView packs = find(store.getWindow().getDecorView(), PullToRefreshListViewWithPop.class).getRefreshableView();
		assertEquals("Doodles", String.valueOf(packs.getAdapter().getItem(1)));
		packs.performItemClick(packs.getAdapter().getView(1, null, packs), 1, 1);
		AppHarness.settle();
		Button install = (Button) store.findViewById(R.id.sticker_detail_button);
		assertEquals("Install", install.getText().toString());
		install.performClick();
		AppHarness.settle();
		assertEquals("Installed", install.getText().toString());

		// Back on the post, the sticker window shows the pack: a sticker plays, then goes out as a comment.
		store.onBackPressed();
		store.onBackPressed();
		assertTrue(store.isFinishing());
		AppHarness.comeBackTo(home);
		stickerButton.performClick();
		AppHarness.settle();
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		window.getContentView().findViewById(R.id.animationOneOne).performClick();
		assertTrue(((AnimationView) window.getContentView().findViewById(R.id.animationPreview)).ifPlaying());
		window.getContentView().findViewById(R.id.btnSelect).performClick();
		AppHarness.settle();
		String comments = AppHarness.http("GET", AppHarness.backend().apiBase() + "/comments?post_id=" + postId
				+ "&session_token=" + AppHarness.token(me), null);
		assertTrue(comments, comments.contains("Doodles: Hop"));

		// The window's "+" opens the store, whose delete mode takes the pack off the phone.
		stickerButton.performClick();
		window.getContentView().findViewById(R.id.sticker_pane_add).performClick();
		store = (StickerStoreActivity) AppHarness.openNext();
		AppHarness.tapMenuItem(store, R.id.sticker_menu_delete);
		packs = find(store.getWindow().getDecorView(), PullToRefreshListViewWithPop.class).getRefreshableView();
		View trash = packs.getAdapter().getView(1, null, packs).findViewById(R.id.sticker_store_item_check);
		assertEquals(View.VISIBLE, trash.getVisibility());
		trash.performClick();
		assertTrue(StickerManager.getInstance().getUserStickerPacks().isEmpty());
	}

	@Test
	public void paidPacksStayUnpurchasedOnPlayAndThroughTheOperator() throws Exception {
		AppHarness.backend().stickerPack("Critters", false, "stickers_critters", "0.99", "Cat", "Owl");
		AppHarness.backend().stickerPack("Gems", false, null, "5", "Ruby", "Opal");
		AppHarness.signIn(AppHarness.createUser("buyer"));
		StickerStoreActivity.start(AppHarness.launch(), "Critters");
		StickerStoreActivity store = (StickerStoreActivity) AppHarness.openNext();

		// Play: the billing stand-in takes no payment, so the pack is offered for purchase again.
		Button buy = (Button) store.findViewById(R.id.sticker_detail_button);
		assertEquals("Purchase", buy.getText().toString());
		buy.performClick();
		AppHarness.settle();
		assertEquals("Purchase", buy.getText().toString());
		assertFalse(StickerManager.getInstance().isLocal("Critters"));

		// Operator: the phone number first; an empty one is refused, a typed one is verified by the code sent to it.
		store.onBackPressed();
		StickerDetailsFragment.start(store, "Gems");
		AppHarness.settle();
		store.findViewById(R.id.sticker_detail_button).performClick();
		Activity telco = AppHarness.openNext();
		assertTrue(telco instanceof GetTelcoDetailsActivity);
		View entry = telco.findViewById(R.id.mobile_number_confirm_purchase);
		find(entry, Button.class).performClick();
		AppHarness.settle();
		assertNotNull(AppHarness.withText(telco.getWindow().getDecorView(), "Please enter your phone number."));
		find(entry, EditText.class).setText("2025550123");
		find(entry, Button.class).performClick();
		AppHarness.settle();
		((EditText) telco.findViewById(R.id.code_input)).setText(AppHarness.backend().smsCode("12025550123"));
		AppHarness.tapMenuItem(telco, R.id.menu_next);
		AppHarness.comeBackTo(store);
		BillingWebView web = (BillingWebView) AppHarness.openNext();
		assertTrue(shadowOf((WebView) web.findViewById(R.id.webview_layout)).getLastLoadedUrl()
				.startsWith(AppHarness.backend().webBase() + "/billing/operator?msisdn=12025550123"));

		// With the verified number the purchase goes to the operator, who charges nothing: the code's own message.
		store.findViewById(R.id.sticker_detail_button).performClick();
		telco = AppHarness.openNext();
		find(telco.findViewById(R.id.mobile_number_confirm_purchase), Button.class).performClick();
		AppHarness.settle();
		assertEquals("Purchase failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(StickerManager.getInstance().isLocal("Gems"));
		assertEquals("Purchase", ((Button) store.findViewById(R.id.sticker_detail_button)).getText().toString());
	}

	@Test
	public void aLinkToAPackTheStoreDoesNotHaveSaysSo() {
		AppHarness.signIn(AppHarness.createUser("linker"));
		StickerStoreActivity.start(AppHarness.launch(), "Nope");
		AppHarness.openNext();
		assertEquals("Sticker pack Nope was not found.", ShadowToast.getTextOfLatestToast());
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
