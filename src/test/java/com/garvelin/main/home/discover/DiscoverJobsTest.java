package com.garvelin.main.home.discover;

import static com.garvelin.AppHarness.settle;
import static com.garvelin.AppHarness.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.main.home.search.SearchResultActivity;
import com.garvelin.main.purchase.PremiumPurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the app's start: Home's Discover tab with its trending posts and hashtag tiles,
 * posts near the device, the top users of the user's country and the celebrities with their
 * paid follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class DiscoverJobsTest {

	/** Trending posts of the user's country, and a hashtag tile opening that tag's posts. */
	@Test
	public void discoverShowsTrendingPostsAndAHashtagTileOpensItsPosts() {
		String tag = "tune" + Long.toString(System.nanoTime() % 1000000L, 36);
		post(AppHarness.createUser("singer", "US"), "Live set tonight #" + tag, null);
		Activity home = discover(AppHarness.createUser("fan", "US"));

		withText(home.getWindow().getDecorView(), "Popular posts").performClick();
		settle();
		AppHarness.show(home);
		assertEquals("Popular posts", title(home));
		assertNotNull(postText(home.getWindow().getDecorView(), "Live set tonight #" + tag));

		home.onBackPressed();
		settle();
		((View) withText(home.getWindow().getDecorView(), "#" + tag).getParent()).performClick();
		Activity results = AppHarness.openNext();
		AppHarness.show(results);
		assertTrue(results instanceof SearchResultActivity);
		assertNotNull(postText(results.getWindow().getDecorView(), "Live set tonight #" + tag));
	}

	/** Scrolled to its end, the list of popular posts loads their next page. */
	@Test
	public void popularPostsLoadTheirNextPageAtTheEndOfTheList() {
		String singer = AppHarness.createUser("singer", "PT");
		for (int i = 0; i < 12; i++) post(singer, "Song " + i, null);
		Activity home = discover(AppHarness.createUser("fan", "PT"));
		withText(home.getWindow().getDecorView(), "Popular posts").performClick();
		settle();
		AppHarness.show(home);
		View rows = postText(home.getWindow().getDecorView(), "Song 11");
		while (!(rows instanceof ListView)) rows = (View) rows.getParent();
		ListView list = (ListView) rows;
		while (list.getLastVisiblePosition() < list.getCount() - 1) AppHarness.swipeUp(list);
		assertNotNull(postText(home.getWindow().getDecorView(), "Song 0"));
	}

	/** The device's fix lists the posts within reach, each with its distance. */
	@Test
	public void nearMeListsThePostsAroundTheDeviceWithTheirDistance() {
		String poster = AppHarness.createUser("walker", "NZ");
		post(poster, "Windy harbour walk", "-41.2865,174.7762");
		post(poster, "Far away beach", "-36.8485,174.7633");
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-41.2924);
		here.setLongitude(174.7787);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		Activity home = discover(AppHarness.createUser("local", "NZ"));
		home.findViewById(R.id.discover_bubbles_near_me).performClick();
		settle();
		AppHarness.show(home);

		View post = postText(home.getWindow().getDecorView(), "Windy harbour walk");
		assertNotNull(post);
		assertNotNull(withText(rowOf(post, R.id.post_distance), "688 m"));
		assertNull(postText(home.getWindow().getDecorView(), "Far away beach"));
	}

	/** Without location the page says to turn it on and "near me" asks again; without a fix yet it says so. */
	@Test
	public void withoutLocationNearMeAsksToTurnItOnAndWithoutAFixSaysItIsNotReady() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity home = discover(AppHarness.createUser("nomad", "US"));

		assertNotNull(withText(home.getWindow().getDecorView(), "Turn on location services to find posts near you."));
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(home.getString(R.string.location_services_off), shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowAlertDialog.reset();

		// "Ignore" is forgotten when the user taps "near me": the question comes again.
		home.findViewById(R.id.discover_bubbles_near_me).performClick();
		settle();
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertNull(AppHarness.openNext());

		// Location turned on, but no fix has come.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		home.findViewById(R.id.discover_bubbles_near_me).performClick();
		assertEquals(home.getString(R.string.location_not_yet_ready), ShadowToast.getTextOfLatestToast());
	}

	/** The top users of the user's country, most followed first, followed from the list. */
	@Test
	public void topUsersOfMyCountryAreListedByFollowersAndFollowedFromTheList() {
		String second = AppHarness.createUser("runner", "FR");
		String first = AppHarness.createUser("cyclist", "FR");
		for (String fan : new String[] { AppHarness.createUser("fanA", "DE"), AppHarness.createUser("fanB", "DE") }) {
			AppHarness.http("POST", AppHarness.usersUrl(first) + "/follow", "session_token=" + AppHarness.token(fan));
		}
		AppHarness.http("POST", AppHarness.usersUrl(second) + "/follow", "session_token=" + AppHarness.token(first));
		String me = AppHarness.createUser("viewer", "FR");
		Activity home = discover(me);

		withText(home.getWindow().getDecorView(), "Top users in France").performClick();
		settle();
		AppHarness.show(home);
		View firstRow = withText(home.getWindow().getDecorView(), first);
		View secondRow = withText(home.getWindow().getDecorView(), second);
		assertTrue(top(firstRow) < top(secondRow));

		rowOf(secondRow, R.id.user_follow).findViewById(R.id.user_follow).performClick();
		settle();
		assertTrue(AppHarness.http("GET", AppHarness.usersUrl(second) + "?session_token=" + AppHarness.token(me), null)
				.contains("\"followed\":true"));
	}

	/** Celebrities of the user's country by category; a paid one shows its price and following it opens the paywall. */
	@Test
	public void celebritiesShowTheirPriceAndFollowingAPaidOneOpensThePaywall() throws Exception {
		String star = AppHarness.createUser("star", "US");
		String host = AppHarness.createUser("host", "US");
		AppHarness.backend().celebrity(star, "Music", "$1.99");
		AppHarness.backend().celebrity(host, "Comedy", null);
		AppHarness.backend().celebrity(AppHarness.createUser("anchor", "US"), "News", null);
		AppHarness.backend().celebrity(AppHarness.createUser("coach", "JP"), "Sports", null);
		String me = AppHarness.createUser("listener", "US");
		Activity home = discover(me);

		withText(home.getWindow().getDecorView(), "Celebs").performClick();
		settle();
		AppHarness.show(home);
		TextView paid = rowOf(withText(home.getWindow().getDecorView(), star), R.id.user_follow).findViewById(R.id.user_follow);
		assertEquals("FOLLOW $1.99", paid.getText().toString());
		paid.performClick();
		settle();
		assertTrue(AppHarness.openNext() instanceof PremiumPurchaseActivity);
		assertTrue(AppHarness.http("GET", AppHarness.usersUrl(star) + "?session_token=" + AppHarness.token(me), null)
				.contains("\"followed\":false"));

		TextView free = rowOf(withText(home.getWindow().getDecorView(), host), R.id.user_follow).findViewById(R.id.user_follow);
		assertEquals("FOLLOW", free.getText().toString());
		free.performClick();
		settle();
		AppHarness.show(home);
		assertEquals("UNFOLLOW", ((TextView) rowOf(withText(home.getWindow().getDecorView(), host), R.id.user_follow)
				.findViewById(R.id.user_follow)).getText().toString());

		// The category bar narrows the list to the chosen category.
		((View) withText(home.getWindow().getDecorView(), "Comedy").getParent()).performClick();
		settle();
		AppHarness.show(home);
		assertNotNull(withText(home.getWindow().getDecorView(), host));
		assertNull(withText(home.getWindow().getDecorView(), star));
	}

	/** A celebrity's row, rebuilt after the follow, still opens that celebrity's profile when tapped. */
	@Test
	public void aFollowedCelebritysRowStillOpensTheirProfile() throws Exception {
		String host = AppHarness.createUser("host", "CA");
		AppHarness.backend().celebrity(host, "Comedy", null);
		Activity home = discover(AppHarness.createUser("listener", "CA"));
		withText(home.getWindow().getDecorView(), "Celebs").performClick();
		settle();
		AppHarness.show(home);
		rowOf(withText(home.getWindow().getDecorView(), host), R.id.user_follow).findViewById(R.id.user_follow).performClick();
		settle();
		AppHarness.show(home);

		// the tap lands on the row itself (its edge, outside the avatar and name)
		rowOf(withText(home.getWindow().getDecorView(), host), R.id.user_follow).performClick();
		settle();
		assertEquals(ProfileFragment.class, ((com.garvelin.framework.BubblyActivity) home).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container).getClass());
		assertEquals(host, title(home));
	}

	/** When the user's country has no celebrities, the celebrity entry asks for a country first. */
	@Test
	public void celebritiesOfAnotherCountryArePickedInTheCountryDialog() throws Exception {
		String singer = AppHarness.createUser("singer", "JP");
		AppHarness.backend().celebrity(singer, "Music", null);
		Activity home = discover(AppHarness.createUser("tourist", "BR"));

		withText(home.getWindow().getDecorView(), "Celebs").performClick();
		settle();
		CelebCountryDialogFragment dialog = (CelebCountryDialogFragment) ((com.garvelin.framework.BubblyActivity) home)
				.getSupportFragmentManager().findFragmentByTag("celeb_dialog");
		withText(dialog.getView(), "Japan").performClick();
		settle();
		AppHarness.show(home);
		assertFalse(dialog.isAdded());
		assertNotNull(withText(home.getWindow().getDecorView(), singer));
	}

	/** Signs the user in, starts the app and taps Home's Discover tab. */
	private static Activity discover(String userName) {
		AppHarness.signIn(userName);
		Activity home = AppHarness.launch();
		((View) withText(home.getWindow().getDecorView(), "Discover").getParent()).performClick();
		settle();
		return home;
	}

	/** Posts as another client; location "lat,lon" or null. */
	private static void post(String userName, String text, String location) {
		String form = "session_token=" + AppHarness.token(userName) + "&text=" + AppHarness.enc(text);
		if (location != null) {
			form += "&loc_latitude=" + location.split(",")[0] + "&loc_longitude=" + location.split(",")[1];
		}
		AppHarness.http("PUT", AppHarness.backend().apiBase() + "/posts", form);
	}

	/** The shown post text view under root with this text (the post view ends it with a space), or null. */
	private static View postText(View root, String text) {
		View found = withText(root, text + " ");
		return found != null && found.getId() == R.id.post_text ? found : null;
	}

	/** The nearest enclosing view of v that holds a view with this id (the list row of v). */
	private static View rowOf(View v, int id) {
		View row = v;
		while (row.findViewById(id) == null) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static int top(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		return at[1];
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.text_topMenu)).getText().toString();
	}
}
