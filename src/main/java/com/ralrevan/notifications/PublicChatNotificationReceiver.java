package com.ralrevan.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralrevan.views.Home;

/**
 * Opened from the chat-mention notification: opens Home on the public chat, with the room the
 * mention came from, and closes.
 */
public class PublicChatNotificationReceiver extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, Home.class);
        // TAB and ROOM are passed on as given; a missing extra arrives in Home as null.
        intent.putExtra("TAB", getIntent().getStringExtra("TAB"));
        intent.putExtra("ROOM", getIntent().getStringExtra("ROOM"));
        // Home only runs as the root of its task, so it starts in a task of its own
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finished at once so this activity leaves nothing on the back stack.
        finish();
    }
}
