/*
 * Drives profile screens end to end against the harness backend and checks both the screen texts
 * and the stored state. Most tests begin with openFollowersOfMe, which has bob follow me, signs me
 * in and opens my followers list in the home activity. tapRow(home, 0) then opens bob's profile in
 * that same activity. The as helper calls the backend in a user's name, while tap, tapRow, confirm
 * and choose each settle the app after acting.
 */
package com.garvelin.main.home.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Viewing a profile, following and unfollowing, blocking, unblocking and reporting, and the profile's photos: from the app's start,
 * the own profile tab, its followers list and another user's profile opened from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class ProfileJobsTest {

    /**
     * Base URL of the API, read once; as adds each path to it.
     */
    private static final String API = AppHarness.backend().apiBase();

    @Test
    public void ownProfileThenAnothersProfileWithPagedPosts() {
        String me = AppHarness.createUser("me");
        String bob = AppHarness.createUser("bob");
        // Twelve posts, so bob's profile shows a first page of 10 and must page in the rest. Post
        // 12 is the newest.
        for (int i = 1; i <= 12; i++) {
            as(bob, "PUT", "/posts", "text=Bob+post+" + i);
        }
        // An intro recording gives bob's profile the play-intro label checked below.
        AppHarness.upload("POST", API + "/users/me/intro_audio", java.util.Collections.singletonMap("session_token",
                AppHarness.token(bob)), "intro_audio", "intro.m4a", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Activity home = openFollowersOfMe(me, bob);
        assertEquals(1, rows(home));

        tapRow(home, 0);
        assertEquals(bob, text(home, R.id.profile_user_name));
        // Bob has no followers and follows one person, me.
        assertEquals("0 FOLLOWERS", text(home, R.id.follower_button));
        assertEquals("1 FOLLOWING", text(home, R.id.following_button));
        assertEquals(home.getString(R.string.play_intro_with_indicator), text(home, R.id.profile_play_record_bg_2));
        assertEquals(1 + 10, rows(home)); // the header and the first page
        // Row 1 is the newest post; the matched text ends in a space as the row shows it.
        assertNotNull(textOfRow(home, 1, "Bob post 12 "));

        // Swiping up four times, with a layout after each, pages in the rest: the header plus 12
        // posts, the oldest last.
        for (int i = 0; i < 4; i++) {
            AppHarness.swipeUp(list(home));
            AppHarness.show(home);
        }
        assertEquals(1 + 12, rows(home));
        assertNotNull(textOfRow(home, 12, "Bob post 1 "));
    }

    @Test
    public void profileOutsideHomeFromFindFriends() {
        String me = AppHarness.createUser("me");
        String alice = AppHarness.createUser("alice");
        String bob = AppHarness.createUser("bob");
        as(me, "POST", "/users/" + AppHarness.userId(alice) + "/follow", "");
        as(alice, "POST", "/users/" + AppHarness.userId(bob) + "/follow", "");
        as(bob, "PUT", "/posts", "text=Hello+from+bob");
        AppHarness.signIn(me);
        Activity home = AppHarness.launch();
        AppHarness.tapOverflowItem(home, home.getString(R.string.find_friends));
        Activity friends = AppHarness.openNext();
        AppHarness.show(friends);
        tapRow(friends, 0);

        // Outside the home screen a profile opens as its own ProfileActivity.
        Activity profile = AppHarness.openNext();
        assertEquals(ProfileActivity.class, profile.getClass());
        AppHarness.show(profile);
        assertEquals(bob, text(profile, R.id.profile_user_name));
        assertNotNull(textOfRow(profile, 1, "Hello from bob "));
    }

    @Test
    public void mentionOfAUserThatDoesNotExistSays513AndStays() {
        String me = AppHarness.createUser("me");
        String bob = AppHarness.createUser("bob");
        as(bob, "PUT", "/posts", "text=Say+hi+to+@nobody.here");
        Activity home = openFollowersOfMe(me, bob);
        tapRow(home, 0);

        TextView post = textOfRow(home, 1, "Say hi to @nobody.here ");
        // The mention is the first clickable span of the post's text; clicking it looks up a user
        // that does not exist.
        ClickableSpan[] spans = ((Spanned) post.getText()).getSpans(0, post.length(), ClickableSpan.class);
        spans[0].onClick(post);
        AppHarness.settle();
        AppHarness.show(home);

        assertEquals(home.getString(R.string.not_a_valid_user), ShadowToast.getTextOfLatestToast());
        // back on bob's profile, the empty one taken off
        assertEquals(bob, text(home, R.id.text_topMenu));
        assertNotNull(AppHarness.withText(list(home), "Say hi to @nobody.here "));
    }

    @Test
    public void followFromTheListAndUnfollowFromTheProfile() {
        String me = AppHarness.createUser("me");
        String bob = AppHarness.createUser("bob");
        Activity home = openFollowersOfMe(me, bob);

        // Child 0 is the list's header, so child 1 is bob's row. Following him there turns its
        // button to UNFOLLOW.
        tap(home, list(home).getChildAt(1).findViewById(R.id.user_follow));
        assertEquals("UNFOLLOW", ((TextView) list(home).getChildAt(1).findViewById(R.id.user_follow)).getText().toString());

        tapRow(home, 0);
        assertEquals("UNFOLLOW", text(home, R.id.follow_or_edit_button));
        assertEquals("1 FOLLOWER", text(home, R.id.follower_button));
        // The backend's follower list for bob holds my name as a JSON string.
        assertTrue(as(bob, "GET", "/users/me/followers", null).contains("\"" + me + "\""));

        tap(home, home.findViewById(R.id.follow_or_edit_button));
        assertEquals("FOLLOW", text(home, R.id.follow_or_edit_button));
        assertEquals("0 FOLLOWERS", text(home, R.id.follower_button));
        assertFalse(as(bob, "GET", "/users/me/followers", null).contains("\"" + me + "\""));
    }

    @Test
    public void followSomeoneWhoBlockedMeIsRefused() {
        String me = AppHarness.createUser("me");
        String bob = AppHarness.createUser("bob");
        Activity home = openFollowersOfMe(me, bob);
        tapRow(home, 0);
        // Bob blocks me after his profile is shown, so the screen still offers FOLLOW and the
        // refusal comes from the backend.
        as(bob, "POST", "/users/" + AppHarness.userId(me) + "/block", "");

        tap(home, home.findViewById(R.id.follow_or_edit_button));

        assertEquals(home.getString(R.string.action_blocked_message), ShadowToast.getTextOfLatestToast());
        assertEquals("FOLLOW", text(home, R.id.follow_or_edit_button));
    }

    @Test
    public void paidCelebrityOpensThePaywallOrAsksForTheMobileNumber() throws Exception {
        String me = AppHarness.createUser("me");
        String star = AppHarness.createUser("star", "US");
        String singer = AppHarness.createUser("singer", "US");
        // There are two priced celebrities in the US, and only singer is billed to the phone.
        // Following singer without a mobile number shows the purchase_without_msisdn toast.
        AppHarness.backend().celebrity(star, "Music", "$1.99");
        AppHarness.backend().celebrity(singer, "Music", "$0.99");
        AppHarness.backend().billedToPhone(singer);
        AppHarness.signIn(me);
        Activity home = AppHarness.launch();
        // The tab's clickable view is the parent of its label, so the label's parent is tapped.
        tap(home, (View) AppHarness.withText(home.getWindow().getDecorView(), "Discover").getParent());
        tap(home, home.findViewById(R.id.discover_celebs));

        // The star's row is two levels above the name's text view.
        tap(home, (View) AppHarness.withText(home.getWindow().getDecorView(), star).getParent().getParent());
        assertEquals("FOLLOW $1.99", text(home, R.id.follow_or_edit_button));
        tap(home, home.findViewById(R.id.follow_or_edit_button));
        // A paid follow for star starts the purchase screen instead of following.
        assertEquals(PremiumPurchaseActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Back leaves star's profile for the celebrity list.
        home.onBackPressed();
        AppHarness.settle();
        AppHarness.show(home);
        tap(home, (View) AppHarness.withText(home.getWindow().getDecorView(), singer).getParent().getParent());
        assertEquals("FOLLOW $0.99", text(home, R.id.follow_or_edit_button));
        tap(home, home.findViewById(R.id.follow_or_edit_button));
        assertEquals(home.getString(R.string.purchase_without_msisdn), ShadowToast.getTextOfLatestToast());
        // Singer's follow was not made.
        assertEquals("0 FOLLOWERS", text(home, R.id.follower_button));
    }

    @Test
    public void blockAndUnblockFromTheProfileMenu() {
        String me = AppHarness.createUser("me");
        String bob = AppHarness.createUser("bob");
        Activity home = openFollowersOfMe(me, bob);
        tapRow(home, 0);

        AppHarness.tapOverflowItem(home, home.getString(R.string.block_user));
        // After confirming, bob's profile shows a disabled BLOCKED button. His followers list on
        // the backend is empty, so blocking also undid his follow of me.
        confirm();
        assertEquals(home.getString(R.string.successfully_blocked_user), ShadowToast.getTextOfLatestToast());
        assertEquals("BLOCKED", text(home, R.id.follow_or_edit_button));
        assertFalse(home.findViewById(R.id.follow_or_edit_button).isEnabled());
        // The group_profile_others_unblock_block item is hidden while bob is blocked and shown
        // again after unblocking.
        assertFalse(AppHarness.optionsMenu(home).findItem(R.id.group_profile_others_unblock_block).isVisible());
        assertTrue(as(bob, "GET", "/users/me/followers", null).contains("\"items\":[]"));

        AppHarness.tapOverflowItem(home, home.getString(R.string.unblock_user));
        confirm();
        assertEquals(home.getString(R.string.successfully_unblocked_user), ShadowToast.getTextOfLatestToast());
        assertEquals("FOLLOW", text(home, R.id.follow_or_edit_button));
        assertTrue(AppHarness.optionsMenu(home).findItem(R.id.group_profile_others_unblock_block).isVisible());
    }

    @Test
    public void reportWithAReasonSendsItAndAnEmptyReasonSendsNothing() {
        String me = AppHarness.createUser("me");
        String bob = AppHarness.createUser("bob");
        Activity home = openFollowersOfMe(me, bob);
        tapRow(home, 0);

        Activity report = openReport(home);
        // With no reason typed, submit closes the report screen and files nothing.
        report.findViewById(R.id.submit_button).performClick();
        AppHarness.settle();
        assertTrue(report.isFinishing());
        assertEquals(0, AppHarness.backend().reports(bob).size());

        report = openReport(home);
        ((EditText) report.findViewById(R.id.report_edittext)).setText("  spam in every post ");
        report.findViewById(R.id.submit_button).performClick();
        AppHarness.settle();
        assertTrue(report.isFinishing());
        assertEquals(home.getString(R.string.report_moderation_success), ShadowToast.getTextOfLatestToast());
        // The reason is stored with its surrounding spaces trimmed.
        assertEquals("spam in every post", AppHarness.backend().reports(bob).get(0));
    }

    @Test
    public void photoByCameraWithCropBackgroundFromGalleryAndRemove() {
        AppHarness.mediaStore();
        String me = AppHarness.createUser("me");
        AppHarness.signIn(me);
        Activity home = AppHarness.launch();
        tap(home, (View) AppHarness.withText(home.getWindow().getDecorView(), "Profile").getParent());

        tap(home, home.findViewById(R.id.profile_picture));
        choose(0); // take from camera
        AppHarness.takePhoto(home, 800, 600);
        confirm(); // crop it
        String profile = as(me, "GET", "/users/me", null);
        // After the cropped camera photo is uploaded, image_url is an object on the user.
        assertTrue(profile, profile.contains("\"image_url\":{"));

        // The background choices open from the display name's parent view.
        tap(home, (View) home.findViewById(R.id.profile_display_name).getParent());
        choose(1); // select from the gallery
        Activity gallery = AppHarness.openNext();
        android.widget.GridView grid = (android.widget.GridView) gallery.findViewById(R.id.gridview);
        AppHarness.show(gallery);
        grid.performItemClick(grid.getChildAt(0), 0, 0); // the folder
        AppHarness.show(gallery);
        grid.performItemClick(grid.getChildAt(0), 0, 0); // the photo
        // The gallery's result goes back to home, then the negative button of the dialog shown
        // next is tapped; the background is still saved.
        AppHarness.returnResult(home, gallery);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.settle();
        profile = as(me, "GET", "/users/me", null);
        assertTrue(profile, profile.contains("\"background_image_url\":\"http"));

        tap(home, home.findViewById(R.id.profile_picture));
        choose(3); // remove
        profile = as(me, "GET", "/users/me", null);
        // Removing the photo takes image_url off the user altogether.
        assertFalse(profile, profile.contains("\"image_url\""));
    }

    /** Taps the row of the list dialog shown last. */
    private static void choose(int row) {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(row);
        AppHarness.settle();
    }

    /**
     * Picks report abuse in the overflow menu, confirms the dialog that follows and returns the
     * report screen that opens.
     */
    private Activity openReport(Activity home) {
        AppHarness.tapOverflowItem(home, home.getString(R.string.report_abuse));
        confirm();
        return AppHarness.openNext();
    }

    /** bob follows me; I sign in, start the app, open my profile tab and tap my followers. */
    private static Activity openFollowersOfMe(String me, String bob) {
        as(bob, "POST", "/users/" + AppHarness.userId(me) + "/follow", "");
        AppHarness.signIn(me);
        Activity home = AppHarness.launch();
        tap(home, (View) AppHarness.withText(home.getWindow().getDecorView(), "Profile").getParent());
        assertEquals(me, text(home, R.id.profile_user_name));
        assertEquals("1 FOLLOWER", text(home, R.id.follower_button));
        tap(home, home.findViewById(R.id.follower_button));
        return home;
    }

    /**
     * Calls the backend as user, with the session token. With no form the token goes in the query,
     * an empty form sends the token alone, and any other form gets it appended, so "text=Hi"
     * becomes "text=Hi&session_token=…".
     */
    private static String as(String user, String method, String path, String form) {
        String token = "session_token=" + AppHarness.token(user);
        if (form == null) {
            return AppHarness.http(method, API + path + "?" + token, null);
        }
        return AppHarness.http(method, API + path, form.isEmpty() ? token : form + "&" + token);
    }

    private static void tap(Activity a, View v) {
        // performClick returns false when no click listener ran, so a view that ignores taps fails
        // the test here.
        assertTrue(v.performClick());
        AppHarness.settle();
        AppHarness.show(a);
    }

    private static void tapRow(Activity a, int row) {
        ListView list = list(a);
        // Headers come before the data rows, and getChildAt counts from the first visible row, so
        // data row 0 under one header is child 1 at the top.
        int position = row + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        AppHarness.settle();
        AppHarness.show(a);
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListViewWithPop) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** The rows of the list's own data (its header and footers left out). */
    private static int rows(Activity a) {
        // The cast holds because the list has a header, which makes ListView wrap its adapter.
        return ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter().getCount();
    }

    /** Scrolls the list to the row and returns its shown text view with this text, or null. */
    private static TextView textOfRow(Activity a, int row, String text) {
        ListView list = list(a);
        // Selecting the row scrolls it to the top, so after layout it is child 0, which is
        // searched for the text.
        list.setSelection(row + list.getHeaderViewsCount());
        AppHarness.show(a);
        return (TextView) AppHarness.withText(list.getChildAt(0), text);
    }
}
