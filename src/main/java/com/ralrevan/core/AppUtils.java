package com.ralrevan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.models.ChatMessage;
import com.ralrevan.models.Comment;
import com.ralrevan.models.Conversation;
import com.ralrevan.models.User;
import com.ralrevan.services.NetworkEventHandlerServiceReceiver;
import com.ralrevan.views.Home;
import com.ralrevan.views.Login;
import com.ralrevan.views.MeetupDetails;
import com.ralrevan.views.PrivateConversations;
import com.ralrevan.views.ProfileDetails;
import com.ralrevan.views.SettingsSubscription;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by every screen: JSON and string checks, the values stored in the default
 * preferences (session, device, timestamps, features, pending notifications), the stored account,
 * toasts and dialogs, media paths, image URLs and event tracking.
 */
public class AppUtils {

    /**
     * The application context last seen by getMetaDataString (the app calls it first thing in
     * RalreVan.onCreate); used where no context is passed in (toImageUrl, stripExternalUrl,
     * logout from a request without an activity).
     */
    static Context appContext;
    /**
     * The live pending-message notification content, and the application it was loaded for.
     */
    static NetworkEventHandlerServiceReceiver.Insta_PendingMessages notificationContent;
    /**
     * Compared by identity in getNotificationContent. A different application context forces a
     * reload from the preferences.
     */
    static Context notificationOwner;

    //--------------------
    // JSON and strings
    //--------------------

    /**
     * True when the key is present and not null; false, 0 and "" count as values.
     */
    public static boolean hasValue(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            // String.valueOf turns null into "null", so md5(null) hashes those four characters
            // instead of failing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
            // %032x pads with leading zeros, so a digest that starts with zero bytes still gives
            // 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            e.printStackTrace();
            // Callers get "" when MD5 or UTF-8 is unavailable.
            return "";
        }
    }

    /**
     * Unwraps links to other sites: an anchor whose href is an http(s) URL outside URL_ROOT is
     * replaced by its own text. Links to the app's host and plain URL text (media) stay. Null
     * gives "".
     */
    public static String stripExternalUrl(String text) {
        if (text == null) {
            return "";
        }
        String root = appContext == null ? "" : getMetaDataString(appContext, "URL_ROOT");
        // (?is) makes the match case-insensitive and lets it span lines. Pattern.quote makes the
        // root match literally. The lazy group ends at the first closing tag.
        return text.replaceAll("(?is)<a\\s[^>]*href\\s*=\\s*[\"']?(?!" + Pattern.quote(root) + ")https?://[^>]*>(.*?)</a>", "$1");
    }

    /**
     * The text of the first &lt;tag&gt; element, or "".
     */
    public static String getXmlTagValue(String xml, String tag) {
        // The tag is inserted unquoted, so regex characters in it act as pattern syntax. DOTALL
        // lets the value span lines, and null xml gives "".
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(String.valueOf(xml));
        return matcher.find() ? matcher.group(1) : "";
    }

    public static String generateRandomHash() {
        return md5(UUID.randomUUID().toString());
    }

    /**
     * Now, formatted with the given SimpleDateFormat pattern.
     */
    public static String formatDate(String pattern) {
        // Locale.US keeps digits ASCII whatever the device language. A new formatter is made per
        // call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * The key whose value equals the given one, or 0 when there is none.
     */
    public static int findKeyByValue(TreeMap<Integer, String> map, Object value) {
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            // No value may be null. The first match in ascending key order wins.
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        // 0 is returned both when nothing matches and when the matching key really is 0.
        return 0;
    }

    /**
     * Removes the given comments and all their descendants from the list, matching ids.
     */
    public static void removeAllRecursive(ArrayList<Comment> toRemove, ArrayList<Comment> from) {
        for (Comment comment : toRemove) {
            // Recursion goes as deep as the reply tree, and getChildren() must not return null.
            removeAllRecursive(comment.getChildren(), from);
            Iterator<Comment> iterator = from.iterator();
            while (iterator.hasNext()) {
                // Ids are compared ignoring case. Every entry with the id is removed, duplicates
                // included.
                if (iterator.next().getId().equalsIgnoreCase(comment.getId())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Parses the getConversations data object (keyed by conversation identifier).
     */
    public static ArrayList<Conversation> parseConversations(String json) {
        ArrayList<Conversation> conversations = new ArrayList<Conversation>();
        try {
            JSONObject data = new JSONObject(json);
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                conversations.add(new Conversation(data.getJSONObject(keys.next()).toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conversations;
    }

    /**
     * Parses the messages of a whole getMessages response (its "data" array).
     */
    public static ArrayList<ChatMessage> parseMessages(String json) {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        try {
            JSONArray data = new JSONObject(json).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                messages.add(new ChatMessage(data.getJSONObject(i).toString()));
            }
        } catch (Exception e) {
            // A bad message ends the parse; the messages read before it are kept.
            e.printStackTrace();
        }
        return messages;
    }

    //--------------------
    // Metadata, device and session
    //--------------------

    /**
     * A manifest &lt;meta-data&gt; value of the application, or "" when absent.
     */
    public static String getMetaDataString(Context context, String key) {
        // This is set before the lookup, so even a failing call records the context.
        appContext = context.getApplicationContext();
        try {
            // metaData is null when the manifest declares none. The resulting exception is caught
            // and gives "".
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null, which reads as not connected.
        return info != null && info.isConnected();
    }

    /**
     * A random value made once per install and kept in the preferences under the given key.
     */
    static synchronized String getStoredRandom(Context context, String key) {
        // Synchronized on the class, so two first calls cannot each store a different value.
        String value = SessionState.getStringPreference(context, key, "");
        // An empty stored value counts as missing and is replaced.
        if (!isNotEmpty(value)) {
            value = generateRandomHash();
            SessionState.setStringPreference(context, key, value);
        }
        return value;
    }

    public static String getDeviceUniqueId(Context context) {
        return getStoredRandom(context, "device_unique_id");
    }

    public static String getDeviceSalt(Context context) {
        return getStoredRandom(context, "device_salt");
    }

    /**
     * md5(device id + device salt), so the server can check it against the values the login page
     * received.
     */
    public static String getDeviceKey(Context context) {
        return md5(getDeviceUniqueId(context) + getDeviceSalt(context));
    }

    public static String getSessionId(Context context) {
        return SessionState.getStringPreference(context, "session_id", "");
    }

    public static void saveSessionId(Context context, String sessionId) {
        SessionState.setStringPreference(context, "session_id", sessionId);
    }

    public static String getSessionCookie(Context context) {
        return "ext_session=" + getSessionId(context);
    }

    public static String getDeviceCookie(Context context) {
        return "device_id=" + getDeviceUniqueId(context);
    }

    public static String getUserUid(Context context) {
        return SessionState.getStringPreference(context, "user_uid", "");
    }

    public static void saveUserUid(Context context, String uid) {
        SessionState.setStringPreference(context, "user_uid", uid);
    }

    /**
     * The push token stored by the registration service ("" until registered).
     */
    public static String getGcmToken(Context context) {
        return SessionState.getStringPreference(context, "gcm_token", "");
    }

    /**
     * Stores a new random value for this login.
     */
    public static void generateSessionUnique(Context context) {
        SessionState.setStringPreference(context, "session_unique", generateRandomHash());
    }

    /**
     * The signed-in account: the cached doLogin response ("account") read back, or null when there
     * is no session id, no cached account or no user id in it.
     */
    public static User getUser(Context context) {
        // Checked first, so an empty session id means no account even if the cache still holds
        // one.
        if (!isNotEmpty(getSessionId(context))) {
            return null;
        }
        // "data" holds the whole response text; that response's own "data" object holds the
        // profile.
        HashMap<String, String> cached = getApp(context).getMessageStore().getCacheByType("account");
        if (cached == null || !isNotEmpty(cached.get("data"))) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(cached.get("data"));
            User user = new User();
            // Sets the stored uid as the starting id; fromJson runs after it.
            initProfile(context, user);
            user.fromJson(context, json.getJSONObject("data"));
            // session.uid is used only when neither the stored uid nor the profile gave an id.
            if (!isNotEmpty(user.getId()) && hasValue(json, "session")) {
                user.setId(json.getJSONObject("session").optString("uid"));
            }
            // An account without an id is treated as signed out.
            return isNotEmpty(user.getId()) ? user : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Defaults of a new account before fromJson: the stored uid as its id.
     */
    public static void initProfile(Context context, User user) {
        user.setId(getUserUid(context));
    }

    /**
     * Drops what belongs to the signed-in user: the cached responses (the account among them),
     * the stored conversations, messages and notifications, and the user's stored values. The
     * device values and the session id stay.
     */
    public static void clearUserData(Context context) {
        RalreVanDatabaseHelper store = getApp(context).getMessageStore();
        // This also drops the cached account, so getUser returns null afterwards.
        store.clearCache();
        store.clearConversations();
        store.clearMessages();
        store.clearNotifications();
        // Empties the shared in-memory content object as well as the stored copy.
        clearNotificationContent(context);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // session_id, device_unique_id and device_salt are not in this list. Per-conversation
        // message timestamps, last_timestamp and app_open_count also stay.
        for (String key : new String[] {"user_uid", "session_unique", "subscription_features", "conversations_timestamp", "last_message_id", "user_is_subscribed"}) {
            editor.remove(key);
        }
        // apply writes to disk in the background; readers see the removal at once.
        editor.apply();
    }

    /**
     * Ends the session and opens Login as a new task. With disconnect (the user asked) the server
     * is told first and the rest runs when it answers; otherwise (the server ended the session)
     * at once. The activity may be null, and this may run on a worker thread.
     */
    public static void logout(Activity activity, boolean disconnect) {
        // Only the application context is kept, so the Runnable holds no activity. Without an
        // activity, the context recorded by getMetaDataString is used.
        final Context context = activity != null ? activity.getApplicationContext() : appContext;
        if (context == null) {
            // With no context known yet, there is nothing to clear and nowhere to start Login
            // from.
            return;
        }
        final Runnable endSession = new Runnable() {
            public void run() {
                clearUserData(context);
                saveSessionId(context, "");
                getApp(context).getUserSession().setAccount(null);
                // The login page would otherwise sign straight back in with the old cookie
                CookieManager.getInstance().removeAllCookies(null);
                Intent intent = new Intent(context, Login.class);
                // NEW_TASK is required to start from an application context. CLEAR_TASK drops the
                // back stack, so Back cannot return to a signed-in screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        };
        if (disconnect && activity != null) {
            // Runs on any answer, errors included, so a failed disconnect still signs out locally.
            // Without a super call, the base error log is skipped.
            getApp(context).getServerApi().disconnect(activity, new ApiCallback() {
                @Override
                public void onResponse(String url, JSONObject json, String error) {
                    endSession.run();
                }
            });
        } else {
            // Sent to the main thread because this may be called from a worker and ends in
            // startActivity.
            runOnMain(endSession);
        }
    }

    //--------------------
    // Preferences and timestamps
    //--------------------

    /**
     * The default preferences, shared with the settings screens.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A stored boolean; an absent key reads as true (its one key, general_enable_embeds, is on
     * until the user turns it off).
     */
    public static boolean getBooleanPreference(Context context, String key) {
        return SessionState.getBooleanPreference(context, key, true);
    }

    public static long getConversationsTimestamp(Context context) {
        return SessionState.getLongPreference(context, "conversations_timestamp", 0);
    }

    public static void saveConversationsTimestamp(Context context, long timestamp) {
        SessionState.setLongPreference(context, "conversations_timestamp", timestamp);
    }

    public static void saveConversationMessagesTimestamp(Context context, String conversationId, long timestamp) {
        // One key per conversation; clearUserData does not remove these.
        SessionState.setLongPreference(context, "conversation_messages_timestamp_" + conversationId, timestamp);
    }

    public static String getLastMessageId(Context context) {
        return SessionState.getStringPreference(context, "last_message_id", "");
    }

    public static void updateLastTimestamp(long timestamp, Context context) {
        SessionState.setLongPreference(context, "last_timestamp", timestamp);
    }

    public static void setAppClosedTimestamp(Context context, String millis) {
        SessionState.setStringPreference(context, "app_closed_timestamp", millis);
    }

    /**
     * Stores the feature map {"feature": true, ...} of the user's subscription.
     */
    public static void saveSubscriptionFeatures(Context context, JSONObject featureMap) {
        // The new map replaces the whole stored set.
        SessionState.setStringPreference(context, "subscription_features", featureMap.toString());
    }

    public static boolean hasSubscriptionFeature(Context context, String feature) {
        try {
            // A missing feature reads as false. Unreadable stored text makes every feature read as
            // false.
            return new JSONObject(SessionState.getStringPreference(context, "subscription_features", "{}")).optBoolean(feature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The pending private-message notification content. The same object is returned until it is
     * replaced by saveNotificationContent, so changes made to it are seen by later readers; it is
     * loaded from the preferences on first use.
     */
    public static NetworkEventHandlerServiceReceiver.Insta_PendingMessages getNotificationContent(Context context) {
        // Reloads on first use, or when called with another application context than the one the
        // content was loaded for.
        if (notificationContent == null || notificationOwner != context.getApplicationContext()) {
            notificationContent = new NetworkEventHandlerServiceReceiver.Insta_PendingMessages();
            notificationOwner = context.getApplicationContext();
            try {
                JSONObject json = new JSONObject(SessionState.getStringPreference(context, "notification_content", "{}"));
                HashMap<String, String> messages = new HashMap<String, String>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A failure before setMessages leaves the new object without the stored
                    // messages. That object is still cached and returned.
                    messages.put(key, json.getString(key));
                }
                notificationContent.setMessages(messages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notificationContent;
    }

    public static void saveNotificationContent(Context context, NetworkEventHandlerServiceReceiver.Insta_PendingMessages content) {
        // The cache and the stored copy change together, so the next read does not reload older
        // text.
        notificationContent = content;
        notificationOwner = context.getApplicationContext();
        SessionState.setStringPreference(context, "notification_content", new JSONObject(content.getMessages()).toString());
    }

    public static void clearNotificationContent(Context context) {
        // Clears the shared object itself, so holders of it see it empty. It is loaded first if
        // nothing is cached.
        getNotificationContent(context).clear();
        SessionState.setStringPreference(context, "notification_content", "{}");
    }

    /**
     * The number of conversations with unread messages.
     */
    public static int getUnreadCount(Context context) {
        return getApp(context).getMessageStore().countUnreadConversations();
    }

    //--------------------
    // Feedback and dialogs
    //--------------------

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows a toast on the main thread; empty text shows nothing.
     */
    public static void showToast(final Context context, final String text, final int duration) {
        // A null context or empty text shows nothing and raises no error.
        if (context != null && isNotEmpty(text)) {
            runOnMain(new Runnable() {
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }

    /**
     * Shows the message, or else the exception's message, when there is one.
     */
    public static void showToastIfNotEmpty(Context context, String message, Exception e, int duration) {
        // The exception's message is used only when the message is empty; if both are empty,
        // nothing shows.
        showToast(context, isNotEmpty(message) ? message : (e != null ? e.getMessage() : null), duration);
    }

    public static void showMessage(Context context, String text) {
        showToast(context, text);
    }

    public static void showNotice(Context context, String text) {
        showToast(context, text);
    }

    /**
     * A Yes/No dialog; Yes opens the subscription screen.
     */
    public static void showUpgradeDialog(final Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, SettingsSubscription.class));
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Counts the app's starts and asks for a rating once, on the tenth.
     */
    public static void showRatingDialog(final Activity activity) {
        int opened = SessionState.getIntPreference(activity, "app_open_count", 0) + 1;
        SessionState.setIntPreference(activity, "app_open_count", opened);
        // Tests equality rather than >=, so the dialog shows once while the count keeps rising.
        if (opened == 10) {
            new AlertDialog.Builder(activity)
                    .setTitle("Rate this app")
                    .setMessage("Enjoying the app? Please take a moment to rate it.")
                    .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }
                    })
                    .setNegativeButton("Not now", null)
                    .show();
        }
    }

    /**
     * The app ships no fonts: the default family, bold for "bold".
     */
    public static Typeface getTypeface(Context context, String weight) {
        // Comparing from the literal handles a null weight.
        return "bold".equalsIgnoreCase(weight) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    public static Typeface getIconTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    /**
     * Sets the typeface on every TextView inside the group.
     */
    public static void applyTypeface(ViewGroup group, Typeface typeface) {
        // TextView subclasses such as Button and EditText are also set. Nested groups are walked
        // recursively.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyTypeface((ViewGroup) child, typeface);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }

    public static float dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.0 gives 32.0 px. The result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Makes the action bar show its overflow menu on devices with a hardware menu key.
     */
    public static void disablePermanentMenuKey(Context context) {
        try {
            // Reads a private framework field by reflection. If it is missing, the exception is
            // logged and the menu key behaves as before.
            Field field = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            field.setAccessible(true);
            field.setBoolean(ViewConfiguration.get(context), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the unread badge of the open screens and rebuilds the conversation list, on the
     * main thread.
     */
    public static void refreshViews() {
        runOnMain(new Runnable() {
            public void run() {
                // One failing screen stops the updates of those after it in this order.
                try {
                    if (Home.instance != null) {
                        Home.instance.updateMessagesIcon();
                    }
                    if (MeetupDetails.instance != null) {
                        MeetupDetails.instance.updateMessagesIcon();
                    }
                    if (ProfileDetails.instance != null) {
                        ProfileDetails.instance.updateMessageIcon();
                    }
                    if (PrivateConversations.instance != null) {
                        PrivateConversations.instance.rebuildConversationList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The same as refreshViews(): the screen passing itself is one of the open screens.
     */
    public static void refreshViews(Activity activity) {
        refreshViews();
    }

    /**
     * Shows the banner and starts loading an ad into it.
     */
    public static boolean loadAd(Context context, AdView adView) {
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
        // Always true; the outcome of the ad load is not awaited.
        return true;
    }

    //--------------------
    // Media, files and images
    //--------------------

    /**
     * The local directory of a media type (2 audio, 3 images, 4 video), created if missing.
     */
    public static String getMediaDirectory(Context context, int type) {
        // Null when external storage is unavailable; the internal files directory is used instead.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // Any other type, 0 included, goes to "media".
        File dir = new File(base, type == 2 ? "audio" : type == 3 ? "images" : type == 4 ? "video" : "media");
        // The result is not checked; an existing directory is fine.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * By extension: 2 audio (.mp3), 3 image, 4 video (.mp4), else 0.
     */
    public static int getMediaType(String urlOrPath) {
        // Query and fragment are cut before the extension check, so "a.mp3?x=1" is audio.
        // Locale.US lowercasing keeps the check independent of device language.
        String path = String.valueOf(urlOrPath).toLowerCase(Locale.US).replaceAll("[?#].*$", "");
        if (path.endsWith(".mp3")) {
            return 2;
        } else if (path.matches(".*\\.(jpg|jpeg|png|bmp|gif)$")) {
            return 3;
        } else if (path.endsWith(".mp4")) {
            return 4;
        }
        return 0;
    }

    public static String getFileTimestamp() {
        // Millisecond precision, so two calls in the same millisecond give the same name.
        return formatDate("yyyyMMddHHmmssSSS");
    }

    public static File getUserImagesDir(Context context) {
        // Under the cache directory, so the system may delete these files.
        return new File(context.getCacheDir(), "users");
    }

    public static String getUserImagesPath(Context context) {
        return getUserImagesDir(context).getAbsolutePath();
    }

    public static File getMeetupImagesDir(Context context) {
        return new File(context.getCacheDir(), "meetups");
    }

    public static File getNotificationImagesDir(Context context) {
        return new File(context.getCacheDir(), "notifications");
    }

    public static File getQuestionImagesDir(Context context) {
        return new File(context.getCacheDir(), "questions");
    }

    /**
     * The avatar URL of a user, URL_ROOT + "image/" + username, with the size (0 = full size)
     * and, when fresh, a cache-buster as query parameters. A value that is already a URL is
     * returned as is.
     */
    public static String getImageUrl(Context context, String usernameOrImage, int size, boolean fresh) {
        return buildImageUrl(context, usernameOrImage, size, fresh ? String.valueOf(System.currentTimeMillis()) : null);
    }

    /**
     * The same, with the seed as the cache-buster.
     */
    public static String getImageUrl(Context context, String usernameOrImage, int size, int seed) {
        return buildImageUrl(context, usernameOrImage, size, String.valueOf(seed));
    }

    static String buildImageUrl(Context context, String usernameOrImage, int size, String buster) {
        // Already an http(s) URL: no size or cache-buster is added.
        if (usernameOrImage != null && usernameOrImage.matches("(?i)https?://.*")) {
            return usernameOrImage;
        }
        String url = getMetaDataString(context, "URL_ROOT") + "image/" + Uri.encode(usernameOrImage);
        String separator = "?";
        // Example: size 100 with buster 7 gives URL_ROOT + "image/name?size=100&t=7". Size 0 with
        // buster 7 gives URL_ROOT + "image/name?t=7".
        if (size > 0) {
            url += "?size=" + size;
            separator = "&";
        }
        return buster != null ? url + separator + "t=" + buster : url;
    }

    /**
     * Makes a relative image path absolute under URL_ROOT; URLs are returned as they are.
     */
    public static String toImageUrl(String pathOrUrl) {
        // Until some getMetaDataString call has run, no root is known and the path is returned
        // unchanged.
        if (pathOrUrl == null || appContext == null || pathOrUrl.matches("(?i)https?://.*")) {
            return pathOrUrl;
        }
        // URL_ROOT is joined without a slash here and in buildImageUrl, so it must end with one.
        // One leading slash is dropped from the path.
        return getMetaDataString(appContext, "URL_ROOT") + (pathOrUrl.startsWith("/") ? pathOrUrl.substring(1) : pathOrUrl);
    }

    /**
     * The size closest to the view's height among those near its aspect ratio, or among all
     * when none is near.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        Camera.Size optimal = null;
        if (sizes == null) {
            return null;
        }
        // With w > 0 and h of 0 the ratio is infinite: pass 0 skips every size and pass 1 decides.
        double targetRatio = (double) w / h;
        // Pass 0 keeps sizes within 0.1 of the ratio; pass 1 runs only if none fit and takes all.
        // Example: a 1280x720 view has ratio 1.78, so 1920x1080 fits and 640x480 (1.33) does not.
        for (int pass = 0; pass < 2 && optimal == null; pass++) {
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (pass == 0 && Math.abs((double) size.width / size.height - targetRatio) > 0.1) {
                    continue;
                }
                // Strict comparison, so among equal distances the first size in the list wins. An
                // empty list gives null.
                if (Math.abs(size.height - h) < minDiff) {
                    optimal = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimal;
    }

    /**
     * The coordinates of an address, or null when it cannot be found.
     */
    public static LatLng geocodeAddress(Context context, String address) {
        try {
            // A blocking lookup, so it should run off the main thread. Failures are logged and
            // give null.
            List<Address> results = new Geocoder(context).getFromLocationName(address, 1);
            if (results != null && !results.isEmpty()) {
                return new LatLng(results.get(0).getLatitude(), results.get(0).getLongitude());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //--------------------
    // Tracking and events
    //--------------------

    /**
     * Marks a screen as in the foreground (resumed) or not; nothing in the app reads it back.
     * SessionState's current tab and page index are not used: they carry the question to open
     * (ExternalLinkHandler, Notifications, EventComments to Questions).
     */
    public static void trackActivity(Activity activity, boolean resumed) {
        // The screen name is the fully qualified class name.
        trackActivityState(activity, activity.getClass().getName(), resumed);
    }

    public static void trackActivityState(Activity activity, String screenName, boolean resumed) {
    }

    /**
     * Adds the handler to the session's listeners of group/subgroup under the name.
     */
    public static void registerEventListener(Context context, String group, String subgroup, String name, EventHandler handler) {
        getApp(context).getUserSession().addListener(group, subgroup, name, handler);
    }

    /**
     * Removes the listeners of group/subgroup with the name.
     */
    public static void unregisterEventListener(Context context, String group, String subgroup, String name) {
        getApp(context).getUserSession().removeListener(group, subgroup, name);
    }

    //--------------------
    // Internal
    //--------------------

    static RalreVan getApp(Context context) {
        // Throws ClassCastException unless the application class is RalreVan.
        return (RalreVan) context.getApplicationContext();
    }

    /**
     * Runs the task now when on the main thread, otherwise posts it there.
     */
    static void runOnMain(Runnable task) {
        // A thread without a looper gets null here, so it posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
