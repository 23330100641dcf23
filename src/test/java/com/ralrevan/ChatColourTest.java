/*
 * Checks the chat colour setting from start to finish. A user with no colour feature gets an
 * upgrade prompt. After a basic_colors grant, tapping the colour square opens a fixed palette, and
 * after a rainbow_colors grant it opens a picker confirmed with its positive button. Bob's stored
 * colour is checked on his message as alice's app draws it. Each grant is followed by reopenChat
 * and waitForRoom before the square is tapped again, and each save is confirmed by polling the
 * backend with bob's session before the square's background is read.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;

import java.util.ArrayList;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatColourTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    @Test
    public void aColourFeatureLetsTheUserPickTheColourOfTheirMessages() throws Exception {
        // Bob's session id is kept for the whole test because the polling waits below read the
        // saved colours through it.
        String bobsSid = Backend.loginCookie("bob", "secret", "bob-phone");
        Backend.grantFeature("bob", "rainbow_colors");
        // Bob's colour is stored on the server before he joins the room, so his first message must
        // already be drawn in #00AA00.
        Backend.call(bobsSid, "setChatColor", "color", "#00AA00");
        MultiUserChat bob = ChatTest.join(ChatTest.otherPhone("bob"), "general", "bob");
        Home home = ChatTest.openChat("alice");
        // At this point alice holds no colour feature, so the tap opens the subscriber prompt
        // rather than any palette.
        home.findViewById(R.id.ll_change_colour).performClick();
        assertEquals("This is a subscriber only feature, would you like to upgrade?",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        Backend.grantFeature("alice", "basic_colors");
        ChatTest.reopenChat(home);
        ChatTest.waitForRoom(home);
        bob.sendMessage("I am green");
        View row = ChatTest.waitForRow(home, "bob", "I am green");
        assertEquals(Color.parseColor("#00AA00"), ((TextView) row.findViewById(R.id.tv_message_content)).getCurrentTextColor());
        home.findViewById(R.id.ll_change_colour).performClick();
        // The basic palette picks a colour with one tap on its swatch view; no confirm button is
        // pressed.
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.iv_colour_red).performClick();
        View square = home.findViewById(R.id.ll_change_colour);
        // The click does not mean the save has finished, so the test waits until a backend reply
        // contains the new colour string before checking the square.
        AppHarness.waitFor("the colour saved", () -> Backend.call(bobsSid, "getSubscriberUsernames").contains("#FF0000"));
        assertEquals(Color.RED, ((ColorDrawable) square.getBackground()).getColor());
        ChatTest.type(home, "and I am red");
        home.findViewById(R.id.iv_message_send).performClick();
        row = ChatTest.waitForRow(home, "alice", "and I am red");
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.tv_message_content)).getCurrentTextColor());

        Backend.grantFeature("alice", "rainbow_colors");
        ChatTest.reopenChat(home);
        ChatTest.waitForRoom(home);
        home.findViewById(R.id.ll_change_colour).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ArrayList<View> blue = new ArrayList<>();
        // The rainbow picker's swatches are found by their content description, here "#0000FF",
        // instead of by view id; the first match is tapped and the positive button then commits
        // the choice.
        picker.getWindow().getDecorView().findViewsWithText(blue, "#0000FF", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        blue.get(0).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor("the colour saved", () -> Backend.call(bobsSid, "getSubscriberUsernames").contains("#0000FF"));
        assertEquals(Color.BLUE, ((ColorDrawable) home.findViewById(R.id.ll_change_colour).getBackground()).getColor());
    }
}
