/*
 * Tests the profile screen as seen by alice, for another user's profile and for her own. It checks
 * the tabs and About fields, a private profile, a profile that fails to load, and the friend menu
 * item as it moves through send, cancel, accept and remove. Server state is checked from bob's
 * session through getProfile. The shown helper holds backend replies until the toolbar menu
 * exists, then releases them and waits for tabs or for the screen to finish. Other test classes
 * reuse open, shown, page and menu.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.ralrevan.models.User;
import com.ralrevan.server.Backend;
import com.ralrevan.views.PrivateMessages;
import com.ralrevan.views.ProfileDetails;

import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileDetailsTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** Opens a user's profile as a comment avatar, a friend or a search row does, once it shows. */
    static ProfileDetails open(Context from, String username) {
        // The intent carries only the username extra and is started from the given context,
        // whether an activity or the application.
        return shown(() -> AppHarness.launch(ProfileDetails.class,
                new Intent(from, ProfileDetails.class).putExtra("USER_USERNAME", username)));
    }

    /**
     * Starts a profile screen and waits until it shows. A phone draws the first frame, and so builds
     * the menu, long before the reply comes back: frames come at once and the reply is held till then.
     */
    static ProfileDetails shown(Supplier<ProfileDetails> start) {
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        Backend.hold(true);
        ProfileDetails profile = start.get();
        // The menu is found on the Toolbar within the decor view; a non-empty menu shows that the
        // first frame was drawn while the reply was still held.
        AppHarness.waitFor("the menu", () -> toolbar(profile.getWindow().getDecorView()).getMenu().size() > 0);
        Backend.hold(false);
        // A profile that fails to load finishes instead of adding tabs, so either outcome ends the
        // wait.
        AppHarness.waitFor("the profile", () -> profile.isFinishing() || profile.getActionBar().getTabCount() > 0);
        return profile;
    }

    private static String tabs(ProfileDetails profile) {
        ActionBar bar = profile.getActionBar();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Joins the tab titles with commas, for example About,Images,Comments,Friends.
            sb.append(i > 0 ? "," : "").append(bar.getTabAt(i).getText());
        }
        return sb.toString();
    }

    private static String text(ProfileDetails profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /** The view of the profile's page at that position (the pager keeps every page). */
    static View page(ProfileDetails profile, int position) {
        return ((ViewGroup) profile.findViewById(R.id.vp_user_profile)).getChildAt(position);
    }

    /** The options menu the action bar shows. */
    static Menu menu(Activity activity) {
        return toolbar(activity.getWindow().getDecorView()).getMenu();
    }

    /**
     * Depth-first search of the view tree that returns the first Toolbar met, or null when there
     * is none; for a view that is not a ViewGroup the loop does not run.
     */
    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the friend menu item and answers Yes to its dialog, whose message is returned. */
    private static String friendAction(ProfileDetails profile, String toast) {
        shadowOf(profile).clickMenuItem(R.id.add_friend);
        // The dialog's message is read before Yes is clicked, and then the given toast is awaited.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        return message;
    }

    private static JSONObject profileSeenBy(String sid, String username) throws Exception {
        return new JSONObject(Backend.call(sid, "getProfile", "username", username)).getJSONObject("data");
    }

    @Test
    public void aProfileShowsItsTabsAndAboutAndOpensMessages() {
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        Backend.call(bob, "saveProfile", "tagline", "Board game fan", "firstname", "Bob", "lastname", "Stone",
                "age", "13", "about", "I like <chess>");
        // The stored location shows on the profile after a " / " separator.
        Backend.setLocation("bob", "Leeds", 53.8, -1.55);
        AppHarness.startLoggedIn("alice");

        ProfileDetails profile = open(AppHarness.app(), "bob");
        assertEquals("About,Images,Comments,Friends", tabs(profile));
        assertEquals("bob", text(profile, R.id.tv_user_profile_username));
        assertEquals("Board game fan", text(profile, R.id.tv_user_profile_tag_line));
        assertEquals("Bob Stone", text(profile, R.id.tv_user_profile_name));
        assertEquals("30", text(profile, R.id.tv_user_profile_age));
        assertEquals(" / Leeds", text(profile, R.id.tv_user_profile_location));
        // The about text appears with its angle brackets as typed.
        assertEquals("I like <chess>", text(profile, R.id.tv_user_profile_about));
        assertEquals("Add friend", menu(profile).findItem(R.id.add_friend).getTitle().toString());

        // Selecting the Friends tab; bob has none, so its empty message appears once loaded.
        profile.getActionBar().selectTab(profile.getActionBar().getTabAt(3));
        TextView noFriends = page(profile, 3).findViewById(R.id.tv_message);
        AppHarness.waitFor("no friends", () -> "No friends to display".equals(noFriends.getText().toString()));

        shadowOf(profile).clickMenuItem(R.id.send_message);
        // Sending a message starts PrivateMessages with the username and the "activity" source
        // type rather than the numeric id.
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(PrivateMessages.class.getName(), intent.getComponent().getClassName());
        assertEquals("bob", intent.getStringExtra("conversant_username"));
        assertEquals("activity", intent.getStringExtra("source_type"));
    }

    @Test
    public void aPrivateProfileShowsAboutOnly() {
        Backend.loginCookie("bob", "secret", "bobs-phone");
        Backend.setProfilePrivate("bob", true);
        AppHarness.startLoggedIn("alice");

        ProfileDetails profile = open(AppHarness.app(), "bob");
        assertEquals("About", tabs(profile));
        // A private profile keeps only the About tab, shows a feedback message and hides both menu
        // items.
        assertEquals("bob has their profile set has private.", text(profile, R.id.tv_feedback_message));
        assertFalse(menu(profile).findItem(R.id.add_friend).isVisible());
        assertFalse(menu(profile).findItem(R.id.send_message).isVisible());
    }

    @Test
    public void aProfileThatCannotBeLoadedClosesWithTheCodesMessage() {
        AppHarness.startLoggedIn("alice");
        ProfileDetails profile = open(AppHarness.app(), "nobody");
        // shown returns once the screen is finishing, and the error toast says why.
        assertTrue(profile.isFinishing());
        assertEquals("There was a problem getting details for this user, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFriendRequestIsSentAndCanceled() throws Exception {
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        AppHarness.startLoggedIn("alice");
        // Alice's id as bob's session sees it, compared later with the requester id the server
        // reports.
        String alicesId = profileSeenBy(bob, "alice").getString("id");

        ProfileDetails profile = open(AppHarness.app(), "bob");
        assertEquals("Send bob a friend request?", friendAction(profile, "Friend request successfully sent"));
        assertEquals("Cancel friend request", menu(profile).findItem(R.id.add_friend).getTitle().toString());
        JSONObject seen = profileSeenBy(bob, "alice");
        assertTrue(seen.getBoolean("friendRequested"));
        assertEquals(alicesId, seen.getString("friendRequestedUID"));

        // The same menu item now cancels the request, and the title and server state go back.
        assertEquals("Cancel your friend request to bob?", friendAction(profile, "Friend request successfully canceled"));
        assertEquals("Add friend", menu(profile).findItem(R.id.add_friend).getTitle().toString());
        assertFalse(profileSeenBy(bob, "alice").getBoolean("friendRequested"));
    }

    @Test
    public void anAcceptedRequestMakesFriendsAndRemovingEndsItForBoth() throws Exception {
        AppHarness.startLoggedIn("alice");
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        Backend.call(bob, "sendFriendRequest", "uid", "alice");

        ProfileDetails bobs = open(AppHarness.app(), "bob");
        // Bob's request is pending, so the item offers to accept it.
        assertEquals("Accept friend request", menu(bobs).findItem(R.id.add_friend).getTitle().toString());
        assertEquals("Accept friend request from bob?", friendAction(bobs, "Friend request successfully accepted"));
        assertEquals("Remove friend", menu(bobs).findItem(R.id.add_friend).getTitle().toString());
        assertTrue(profileSeenBy(bob, "alice").getBoolean("friendAccepted"));

        // My own profile lists bob among my friends; his tile opens his profile
        ProfileDetails mine = open(AppHarness.app(), "alice");
        // On one's own profile the friend item is hidden, and the Friends page lists the accepted
        // friend.
        assertFalse(menu(mine).findItem(R.id.add_friend).isVisible());
        GridView friends = page(mine, 3).findViewById(R.id.gv_user_profile_friends);
        AppHarness.waitFor("my friends", () -> friends.getAdapter().getCount() == 1);
        assertEquals("bob", ((User) friends.getAdapter().getItem(0)).getUsername());
        friends.performItemClick(null, 0, 0);
        // Tapping the tile opens bob's profile as a new screen, waited on through shown.
        ProfileDetails again = shown(() -> AppHarness.next(mine, ProfileDetails.class));

        assertEquals("Remove bob as a friend?", friendAction(again, "User successfully removed from your friends"));
        assertEquals("Add friend", menu(again).findItem(R.id.add_friend).getTitle().toString());
        JSONObject seen = profileSeenBy(bob, "alice");
        assertFalse(seen.getBoolean("friendAccepted"));
        // Removal ends it for bob too: his own friends list is empty.
        assertEquals(0, profileSeenBy(bob, "bob").getJSONArray("friends").length());
    }

    @Test
    public void acceptingNeedsARequestFromTheOtherUser() throws Exception {
        AppHarness.startLoggedIn("alice");
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        Backend.call(bob, "sendFriendRequest", "uid", "alice");
        ProfileDetails profile = open(AppHarness.app(), "bob");
        // The request is withdrawn after the screen loaded, so the menu still offers to accept and
        // the server refuses.
        Backend.call(bob, "cancelFriendRequest", "uid", "alice");
        assertEquals("Accept friend request from bob?",
                friendAction(profile, "There was a problem accepting the friend request, please try again"));
        assertEquals("Accept friend request", menu(profile).findItem(R.id.add_friend).getTitle().toString());
        assertFalse(profileSeenBy(bob, "alice").getBoolean("friendAccepted"));
    }

    @Test
    public void theMenuWaitsForTheProfile() {
        Backend.loginCookie("bob", "secret", "bobs-phone");
        AppHarness.startLoggedIn("alice");
        // Replies are held so that the menu is used before the profile has arrived.
        Backend.hold(true);
        ProfileDetails profile = AppHarness.launch(ProfileDetails.class,
                new Intent(AppHarness.app(), ProfileDetails.class).putExtra("USER_USERNAME", "bob"));
        // The loading dialog is cancelled, which leaves the screen open with no profile yet.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(profile).clickMenuItem(R.id.add_friend);
        shadowOf(profile).clickMenuItem(R.id.send_message);
        // Without a profile, the message item raises this toast instead of opening a conversation.
        assertEquals("There was a problem opening this user's messages, please try again", ShadowToast.getTextOfLatestToast());
        Backend.hold(false);
        // Once replies are released, the profile still loads all four tabs.
        AppHarness.waitFor("the profile", () -> profile.getActionBar().getTabCount() == 4);
    }
}
