package com.ralrevan.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralrevan.R;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.views.PrivateConversations;
import com.ralrevan.views.SettingsGeneral;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Receives the server's pushes and hands each one, with its extras (group, subgroup, data), to
 * NetworkEventHandlerService. Also posts the notifications of new private messages.
 */
public class NetworkEventHandlerServiceReceiver extends BroadcastReceiver {

    static final String CHANNEL_ID = "new_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, NetworkEventHandlerService.class);
        // Extras are copied as received; a push without extras starts the service with none, and
        // it then dispatches nothing.
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }

    /**
     * Posts or refreshes one notification per user with pending messages, under tag
     * "new_message" and the user's numeric id, when message notifications are on. Each opens the
     * conversations list.
     */
    public static void notifyIfEnabled(Context context) {
        // Notifications are on when the preference was never set.
        if (!SessionState.getBooleanPreference(context, SettingsGeneral.messageNotificationsPref, true)) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so this runs on every call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "New messages", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(context, PrivateConversations.class);
        intent.putExtra("source_type", "notification");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share and refresh the
        // same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        for (Map.Entry<String, String> message : AppUtils.getNotificationContent(context).getMessages().entrySet()) {
            // Keys are "senderId@:@username@:@identifier"
            String[] sender = message.getKey().split("@:@", -1);
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.icon_app)
                    .setContentTitle(sender[1])
                    .setContentText(message.getValue())
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(CHANNEL_ID);
            }
            // Tag plus sender id identify the notification, so a new message from the same sender
            // replaces the old one rather than adding another.
            manager.notify("new_message", Integer.parseInt(sender[0]), builder.build());
        }
    }

    /**
     * The private messages waiting to be seen, one per conversation: the latest text under the key
     * "senderId@:@username@:@identifier". AppUtils keeps it in the preferences.
     */
    public static class Insta_PendingMessages {

        HashMap<String, String> messages = new HashMap<String, String>();

        public void addMessage(String key, String text) {
            messages.put(key, text);
        }

        public HashMap<String, String> getMessages() {
            return messages;
        }

        public void setMessages(HashMap<String, String> messages) {
            this.messages = messages;
        }

        /**
         * Drops the messages of the conversation with the given username.
         */
        public void removeConversation(String username) {
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the keys.
            Iterator<String> keys = messages.keySet().iterator();
            while (keys.hasNext()) {
                String[] parts = keys.next().split("@:@", -1);
                // Matches on the username part only; keys with fewer than two parts are kept.
                if (parts.length > 1 && parts[1].equals(username)) {
                    keys.remove();
                }
            }
        }

        public void clear() {
            messages.clear();
        }
    }
}
