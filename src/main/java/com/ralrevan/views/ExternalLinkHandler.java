/*
 * Receives a link opened from outside the app and routes it to one of the app's screens by its
 * path. onCreate loads the session and calls handleIntent, which reads the link's path segments
 * and passes them to routeLink. routeLink builds an Intent for the matching screen, falling back
 * to Home, starts it and finishes this activity.
 */
package com.ralrevan.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;

import java.util.List;

public class ExternalLinkHandler extends Activity {
    Context context;
    RalreVan app;
    SessionState session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        app = (RalreVan) context.getApplicationContext();
        session = app.getUserSession();

        handleIntent();
    }

    private void handleIntent() {
        Uri intentData = getIntent().getData();

        if (intentData != null) {
            // The path segments of the incoming link decide
            // which internal screen is opened
            List<String> pathSegments = intentData.getPathSegments();

            routeLink(pathSegments);
        }
    }

    private void routeLink(List<String> pathSegments) {
        // Home is the fallback for an empty path and for any first segment that no case below
        // matches.
        Intent intent = new Intent(this, Home.class);

        // The URL's path is read in one of these forms:
        //      ...<pathSegment>[0]
        //      ...<pathSegment>[0]/<pathSegment>[1]
        //      ...<pathSegment>[0]/<pathSegment>[1]/<pathSegment>[2]
        if (pathSegments.size() > 0) {
            String item = pathSegments.get(0);
            // Missing segments become empty strings, and the third segment is read only when there
            // are exactly three. For profile/<name>, subItem is the name and extraItem is empty.
            String subItem = pathSegments.size() >= 2 ? pathSegments.get(1) : "";
            String extraItem = pathSegments.size() == 3 ? pathSegments.get(2) : "";

            switch (item) {
                // Profile
                case "profile":
                    intent = new Intent(this, ProfileDetails.class);
                    intent.putExtra("USER_USERNAME", subItem);

                    break;
                // Meetups
                case "meetups":
                    intent = new Intent(this, MeetupDetails.class);
                    intent.putExtra("MEETUP_SLUG", subItem);

                    break;
                // Questions
                case "questions":
                    // For questions, the second segment is stored in the session as the current
                    // tab instead of being passed as an extra; Home then opens on Questions.
                    session.setCurrentTab(subItem);

                    break;
                // Direct Messages
                case "messaging":
                    // messaging opens the conversation list; only messaging/conversations/<user>
                    // switches to PrivateMessages, with the third segment as the conversant
                    // username.
                    intent = new Intent(this, PrivateConversations.class);
                    intent.putExtra("source_type", "external");

                    if (pathSegments.size() >= 2) {
                        if (subItem.equals("conversations")) {
                            if (pathSegments.size() >= 3) {
                                intent = new Intent(this, PrivateMessages.class);
                                intent.putExtra("conversant_username", extraItem);
                                intent.putExtra("source_type", "external");
                            }
                        }
                    }

                    break;
                // Subscriptions
                case "subscriptions":
                    intent = new Intent(this, SettingsSubscription.class);

                    break;
                default:
                    break;
            }
        }

        // The chosen screen is started and this activity finishes, so it does not remain in the
        // back stack.
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.trackActivity(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();

        AppUtils.trackActivity(this, false);
    }
}
