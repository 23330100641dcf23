/*
 * Tests the app's deep links: a VIEW intent for a URL on the harness server's host is resolved
 * through the package manager to ExternalLinkHandler, which starts the screen for the path and
 * finishes. follow checks that resolution, launches the handler and returns the intent it started.
 * The tests check that intent's target class and extras. For the profile and question links they
 * also launch the target and check what it shows.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ralrevan.fragments.Questions;
import com.ralrevan.server.Backend;
import com.ralrevan.views.ExternalLinkHandler;
import com.ralrevan.views.Home;
import com.ralrevan.views.MeetupDetails;
import com.ralrevan.views.PrivateConversations;
import com.ralrevan.views.PrivateMessages;
import com.ralrevan.views.ProfileDetails;
import com.ralrevan.views.SettingsSubscription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links on the site's host, opened from another app, each land on the app's screen for them. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** Opens the link as the OS does (the activity that takes it) and returns what that started. */
    private static Intent follow(String path) {
        // The link carries BROWSABLE, as one opened from a browser does, and resolveActivity with
        // no flags must pick ExternalLinkHandler; a handler that starts nothing returns null here,
        // which makes screen throw.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8089/" + path));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(ExternalLinkHandler.class.getName(),
                AppHarness.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ExternalLinkHandler handler = AppHarness.launch(ExternalLinkHandler.class, link);
        Intent started = shadowOf(handler).getNextStartedActivity();
        assertTrue(handler.isFinishing());
        return started;
    }

    private static String screen(Intent intent) {
        // The class name of the intent's target; a null intent or component throws here.
        return intent.getComponent().getClassName();
    }

    @Test
    public void aProfileLinkOpensTheProfile() {
        Backend.loginCookie("bob", "secret", "bobs-phone");
        AppHarness.startLoggedIn("alice");
        Intent intent = follow("profile/bob");
        // The handler's intent is launched as it is, and the profile must show bob's name in its
        // action bar.
        ProfileDetails profile = ProfileDetailsTest.shown(() -> AppHarness.launch(ProfileDetails.class, intent));
        assertEquals("bob", profile.getActionBar().getTitle().toString());
    }

    @Test
    public void aQuestionLinkOpensHomeOnThatQuestion() {
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        // Two questions with similar titles make sure the link's slug, best-pizza, picks the right
        // one rather than the first one listed.
        for (String title : new String[] {"Best pizza?", "Best pasta?"}) {
            Backend.call(bob, "createQuestion", "title", title, "topic", "Tell me", "category", "1",
                    "anonymous", "0", "multiple_selections", "0", "options", "[]");
        }
        AppHarness.startLoggedIn("alice");
        Intent intent = follow("questions/best-pizza");
        assertEquals(Home.class.getName(), screen(intent));
        Home home = AppHarness.launch(Home.class, intent);
        AppHarness.waitFor("the question", () -> home.getSupportFragmentManager().findFragmentByTag("2") instanceof Questions
                && "Best pizza?".equals(((TextView) home.findViewById(R.id.tv_question_title)).getText().toString()));
    }

    @Test
    public void meetupMessagingAndSubscriptionLinksOpenTheirScreens() {
        AppHarness.startLoggedIn("alice");
        // A meetup link passes its slug as MEETUP_SLUG, messaging links set source_type to
        // external, and a conversation link adds the username; the picnic meetup need not exist,
        // since only the intent is checked.
        Intent meetup = follow("meetups/picnic");
        assertEquals(MeetupDetails.class.getName(), screen(meetup));
        assertEquals("picnic", meetup.getStringExtra("MEETUP_SLUG"));

        Intent conversations = follow("messaging");
        assertEquals(PrivateConversations.class.getName(), screen(conversations));
        assertEquals("external", conversations.getStringExtra("source_type"));

        Intent conversation = follow("messaging/conversations/bob");
        assertEquals(PrivateMessages.class.getName(), screen(conversation));
        assertEquals("bob", conversation.getStringExtra("conversant_username"));
        assertEquals("external", conversation.getStringExtra("source_type"));

        assertEquals(SettingsSubscription.class.getName(), screen(follow("subscriptions")));
    }

    @Test
    public void anyOtherLinkOpensHome() {
        AppHarness.startLoggedIn("alice");
        // An empty path and an unrecognised one both fall back to Home.
        assertEquals(Home.class.getName(), screen(follow("")));
        assertEquals(Home.class.getName(), screen(follow("credits/offers")));
    }
}
