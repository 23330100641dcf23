/*
 * Wraps the app's server calls. Each endpoint method turns its arguments into an ApiRequest whose
 * URL is the API_URL meta-data value plus a call name, and may add parameters, an HTTP method, a
 * cache key, an activity and an anonymous flag before handing it to submit. submit starts a worker
 * thread that runs doPost, which builds the HTTP request through buildRequest, adds device and
 * session headers, reads the reply and lets the request parse it. A reply's session block updates
 * the stored session id and the account, can log the user out, or can hold the request until
 * two-step verification ends and then resubmit it. Good bodies are cached under the request's
 * cache key and read back when a later call with that key fails, and the finished request is
 * delivered on the main thread.
 */
package com.ralrevan.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.RalreVanDatabaseHelper;
import com.ralrevan.models.ChatMessage;
import com.ralrevan.models.Comment;
import com.ralrevan.models.Post;
import com.ralrevan.models.UserProfile;
import com.ralrevan.models.User;
import com.ralrevan.views.TwoStepAuthentication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoint methods return at once, before any network work starts, and results come back only
 * through the request's callback once the worker thread has finished. Each call builds a new
 * UrlRequest, so the service keeps no per-call state of its own.
 */
public class ApiService {

    private RalreVan app = null;
    /**
     * The application context, held for the lifetime of the service and used for meta-data, stored
     * preferences and package lookups.
     */
    private Context context = null;
    /**
     * The response store from the app's getMessageStore. doPost writes raw reply bodies into it
     * and reads them back when a request fails.
     */
    private RalreVanDatabaseHelper cache = null;
    /**
     * The session state shared with the rest of the app. doPost reads and replaces the account in
     * it and registers two-step verification listeners on it, and syncPushService reads screen
     * state from it.
     */
    private SessionState session = null;

    /**
     * Captures the context, cache and session once. If the app's getters later return different
     * objects, this service keeps using the ones taken here.
     */
    public ApiService(RalreVan app) {
        this.app = app;
        this.context = app.getApplicationContext();
        this.cache = app.getMessageStore();
        this.session = app.getUserSession();
    }

    /**
     * Same as the two-argument form, but no activity is attached to the request.
     */
    public void syncPushService(final ApiCallback callback) {
        syncPushService(callback, null);
    }

    /**
     * Reports device, app version and screen state to the server as a single JSON string in the
     * device_data POST field.
     */
    public void syncPushService(final ApiCallback callback, Activity activity) {
        ApiRequest req = new UrlRequest(AppUtils.getMetaDataString(context, "API_URL") + "?call=syncPushService", callback);

        JSONObject obj = new JSONObject();

        // Each field is put in its own try, so one failing lookup, such as the package info below,
        // leaves the other fields in the JSON.
        try {
            obj.put("manufacturer", Build.MANUFACTURER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            obj.put("model", Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            obj.put("os", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            obj.put("os_version", Build.VERSION.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // This is versionCode, the integer build number, not the versionName string that
            // doPost sends in the VERSION header.
            obj.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            obj.put("current_open_screen", session.getCurrentTab());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            obj.put("state", session.getPageIndex());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            obj.put("last_foreground", session.getViewedProfile());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            obj.put("push_service", "gcm");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            obj.put("platform", "android");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            obj.put("push_service", "gcm");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The push token is added only when AppUtils.isNotEmpty accepts it. Before a token exists,
        // the server gets no session_unique key at all.
        String sessionUnique = AppUtils.getGcmToken(context);
        if (AppUtils.isNotEmpty(sessionUnique)) {
            try {
                obj.put("session_unique", sessionUnique);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device_data", obj.toString());

        // The activity is optional here. doPost uses it only to log out and to open the two-step
        // screen.
        if (activity != null) {
            req.setActivity(activity);
        }
        req.setParams(params);
        req.setMethod("POST");
        submit(req);
    }

    /**
     * Sends no parameters, only the headers doPost adds to every request. The reply is cached as
     * account. When isAnony is true, doPost skips the logged-in and verification checks on the
     * reply.
     */
    public void login(final Activity activity, boolean isAnony, final ApiCallback callback) {
        ApiRequest req = new UrlRequest(AppUtils.getMetaDataString(context, "API_URL") + "?call=doLogin", callback);
        req.setCacheKey("account");
        req.setActivity(activity);
        req.setAnonymous(isAnony);
        submit(req);
    }

    /**
     * activity must not be null, because the device id is read through it. The request is marked
     * anonymous, so doPost neither logs out nor asks for verification because of its reply.
     */
    public void disconnect(final Activity activity, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device", AppUtils.getDeviceUniqueId(activity.getApplicationContext()));
        ApiRequest req = new UrlRequest(AppUtils.getMetaDataString(context, "API_URL") + "?call=disconnect", callback);
        req.setActivity(activity);
        req.setParams(params);
        req.setAnonymous(true);
        submit(req);
    }

    public void initiateChat(final Activity activity, final ApiCallback callback) {
        // The app's session key string is appended after & exactly as returned, with no encoding.
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=initiateChat&" + app.getSessionKey();
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        submit(req);
    }

    public void authenticateSession(final Activity activity, String password, final ApiCallback callback) {
        // When AppUtils.isNotEmpty rejects the password, no request is made and the callback is
        // never called. The toast in that branch needs a non-null activity.
        if (AppUtils.isNotEmpty(password)) {
            // The password goes in the POST body, which the form entity encodes, so it stays out
            // of the URL that servers and proxies log.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("password", password);

            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=authenticateSession";
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            // Anonymous, so the reply to this call never starts a logout or another verification
            // round.
            req.setAnonymous(true);
            req.setParams(params);
            req.setMethod("POST");
            submit(req);
        } else {
            AppUtils.showToast(activity.getApplicationContext(), "No password was given", Toast.LENGTH_LONG);
        }
    }

    public void getSubscriberUsernames(final Activity activity, final ApiCallback callback) {
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getSubscriberUsernames&" + app.getSessionKey();
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        // With this cache key, a failed fetch can be answered from the last good body stored under
        // subscribers.
        req.setCacheKey("subscribers");
        submit(req);
    }

    public void getConversations(final Activity activity, Context c, long since, final ApiCallback callback) {
        // A since below 500, such as 0, counts as unset and is replaced by the timestamp stored
        // through AppUtils. A since of 1000 is sent as it is. The last message id always comes
        // from storage.
        if (since < 500) {
            since = AppUtils.getConversationsTimestamp(c);
        }
        String lastId = AppUtils.getLastMessageId(c);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("last", String.valueOf(since));
        params.put("lastID", lastId);

        Log.d("getConversations", "Getting conversations since: " + since);
        Log.d("getConversations", "Getting conversations from ID: " + lastId);

        // The meta-data lookup uses the passed context c here rather than the field.
        String url = AppUtils.getMetaDataString(c, "API_URL") + "?call=getConversations&" + app.getSessionKey();
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        req.setParams(params);
        req.setCacheKey("conversations");
        submit(req);
    }

    public void getConversationMessages(final Activity activity, String uid, String username, long since, String lastId, boolean getMore, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("last", String.valueOf(since));
        // uid takes precedence over username when both are given. With neither, only last and any
        // lastID are sent.
        if (AppUtils.isNotEmpty(uid)) {
            params.put("uid", uid);
        } else if (AppUtils.isNotEmpty(username)) {
            params.put("username", username);
        }
        // The message to page from, under the same name getConversations sends it
        if (AppUtils.isNotEmpty(lastId)) {
            params.put("lastID", lastId);
        }

        Log.d("getConversationMessages", "Getting conversation messages since: " + since);

        String url = AppUtils.getMetaDataString(context.getApplicationContext(), "API_URL") + "?call=getMessages";
        // getMore goes into the URL as a flag, not into the parameters.
        if (getMore) {
            url += "&getMore=true";
        }
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        req.setParams(params);
        // One fixed cache key serves every conversation, so the cache holds only the newest body
        // fetched under it.
        req.setCacheKey("conversation_messages");
        submit(req);
    }

    public void getMyNotifications(final Activity activity, final ApiCallback callback) {
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getMyNotifications&" + app.getSessionKey();
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        req.setCacheKey("notifications");
        submit(req);
    }

    public void sendMessage(final Activity activity, ChatMessage message, String uid, final ApiCallback callback) {
        String msg = message.getMessage();

        try {
            // The text is URL-encoded here and then form-encoded again by the POST body in
            // buildRequest. After one decoding step on the receiving side it is still
            // percent-encoded, so hi there arrives in the field as hi+there. If encoding throws,
            // the raw text is sent.
            msg = URLEncoder.encode(msg, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("message", msg);
        params.put("user", uid);
        // Paired with the message so that the reply can be matched to the message on screen.
        params.put("display_unique", message.getDisplayUnique());

        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=sendMessage&" + app.getSessionKey();
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        req.setParams(params);
        req.setMethod("POST");
        req.setCacheKey("private_messages");
        submit(req);
    }

    public void getProfileDropdownData(final Activity activity, final ApiCallback callback) {
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getProfileDropdownData";
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        // Dropdown data is cached, so the profile editor can fall back to the last list when
        // offline.
        req.setCacheKey("profile_dropdowns");
        submit(req);
    }

    public void getMyProfile(final Activity activity, final ApiCallback callback) {
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getMyProfile";
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        req.setCacheKey("my_profile");
        submit(req);
    }

    public void getProfile(final Activity activity, String uid, final ApiCallback callback) {
        // When uid is null or empty, nothing is sent and the callback never runs. The uid goes
        // into the URL unencoded as username. The cache key hashes it, so each profile has its own
        // cache entry.
        if (uid != null && !uid.isEmpty()) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getProfile&username=" + uid;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            req.setCacheKey("profile_" + AppUtils.md5(uid));
            submit(req);
        }
    }

    public void sendFriendRequest(final Activity activity, String uid, final ApiCallback callback) {
        // Uses the same guard as getProfile. There is no cache key, so a failure goes straight to
        // handleError with no cached fallback.
        if (uid != null && !uid.isEmpty()) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=sendFriendRequest&uid=" + uid;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            submit(req);
        }
    }

    public void confirmFriendRequest(final Activity activity, String uid, final ApiCallback callback) {
        // Follows the same pattern as sendFriendRequest, with only the call name changed, as do
        // the two methods below.
        if (uid != null && !uid.isEmpty()) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=confirmFriendRequest&uid=" + uid;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            submit(req);
        }
    }

    public void cancelFriendRequest(final Activity activity, String uid, final ApiCallback callback) {
        if (uid != null && !uid.isEmpty()) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=cancelFriendRequest&uid=" + uid;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            submit(req);
        }
    }

    public void removeFriend(final Activity activity, String uid, final ApiCallback callback) {
        if (uid != null && !uid.isEmpty()) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=removeFriend&uid=" + uid;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            submit(req);
        }
    }

    public void searchProfiles(final Activity activity, HashMap<String, String> searchParams, boolean firstSearch, final ApiCallback callback) {
        // The search map travels as one JSON string in the data field. The cache key hashes the
        // full URL and parameters, so the same criteria with firstSearch=1 and with firstSearch=0
        // are stored apart. Anonymous, so the reply never logs out or starts verification.
        if (searchParams != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            JSONObject obj = new JSONObject(searchParams);
            params.put("data", obj.toString());

            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=searchProfiles&firstSearch=" + (firstSearch ? "1" : "0");
            ApiRequest req = new UrlRequest(url, callback);
            req.setAnonymous(true);
            req.setActivity(activity);
            req.setParams(params);
            req.setMethod("POST");
            req.setCacheKey("profiles-" + AppUtils.md5(url + params.toString()));
            submit(req);
        }
    }

    public void getLastProfileSearch(final Activity activity, final ApiCallback callback) {
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getLastProfileSearch";
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        req.setCacheKey("last_profile_search");
        submit(req);
    }

    public void getMeetup(final Activity activity, String meetupId, final ApiCallback callback) {
        // Same scheme as getProfile. The meetup id is put in the URL unencoded and hashed into a
        // cache key of its own.
        if (meetupId != null && !meetupId.isEmpty()) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getMeetup&meetup=" + meetupId;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            req.setCacheKey("meetup_" + AppUtils.md5(meetupId));
            submit(req);
        }
    }

    public void searchMeetups(final Activity activity, HashMap<String, String> searchParams, final ApiCallback callback) {
        // Same scheme as searchProfiles, but not anonymous and without a firstSearch flag in the
        // URL.
        if (searchParams != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            JSONObject obj = new JSONObject(searchParams);
            params.put("data", obj.toString());

            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=searchMeetups";
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            req.setParams(params);
            req.setMethod("POST");
            req.setCacheKey("meetups-" + AppUtils.md5(url + params.toString()));
            submit(req);
        }
    }

    /**
     * Calls searchMeetups with no search data and caches the reply under its own upcoming key,
     * apart from the hashed keys of filtered searches.
     */
    public void getUpcomingMeetups(final Activity activity, final ApiCallback callback) {
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=searchMeetups";
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        req.setCacheKey("upcoming");
        submit(req);
    }

    public void attendMeetup(final Activity activity, String meetupId, final ApiCallback callback) {
        // No setMethod call is made, so how the meetup parameter travels depends on buildRequest's
        // handling of the ApiRequest default method.
        if (meetupId != null && !meetupId.isEmpty()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("meetup", meetupId);

            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=attendMeetup";
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            req.setParams(params);
            submit(req);
        }
    }

    public void unattendMeetup(final Activity activity, String meetupId, final ApiCallback callback) {
        if (meetupId != null && !meetupId.isEmpty()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("meetup", meetupId);

            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=unattendMeetup";
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            req.setParams(params);
            submit(req);
        }
    }

    public void getTopics(final Activity activity, HashMap<String, String> params, final ApiCallback callback) {
        // The caller's map is sent as the parameters directly. Its toString, hashed with the URL,
        // forms the cache key, so each distinct filter set gets its own entry.
        if (params != null) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getTopics";
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            req.setParams(params);
            req.setCacheKey("questions-" + AppUtils.md5(url + params.toString()));
            submit(req);
        }
    }

    public void getTopicCategories(final Activity activity, final ApiCallback callback) {
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getTopicCategories";
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        req.setCacheKey("question_categories");
        submit(req);
    }

    public void voteTopicOption(final Activity activity, Post.Poll poll, Post.PollOption option, final ApiCallback callback) {
        // The poll and option ids are carried in the URL. With no parameters, the POST is sent
        // without a body.
        if (poll != null && option != null) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=voteTopicOption&id=" + poll.id + "&option=" + option.id;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            req.setMethod("POST");
            submit(req);
        }
    }

    /**
     * The argument order here is id then type, unlike the int overloads of addComment, upvote and
     * downvote, which take type then id.
     */
    public void getComments(final Activity activity, int entityId, int entityType, final ApiCallback callback) {
        getComments(activity, String.valueOf(entityId), String.valueOf(entityType), callback);
    }

    public void getComments(final Activity activity, String entityId, String entityType, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("entity", entityId);
        params.put("type", entityType);

        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getComments";
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        req.setParams(params);
        // Each thread's comments have their own cache key, apart from the conversations'.
        req.setCacheKey("comments_" + entityType + "_" + entityId);
        submit(req);
    }

    public void addComment(final Activity activity, int entityType, int entityId, String comment, boolean anonymous, final ApiCallback callback) {
        addComment(activity, String.valueOf(entityType), String.valueOf(entityId), comment, anonymous, callback);
    }

    public void addComment(final Activity activity, String entityType, String entityId, String comment, boolean anonymous, final ApiCallback callback) {
        addComment(activity, entityType, entityId, null, comment, anonymous, callback);
    }

    public void addComment(final Activity activity, String entityType, String entityId, Comment commentObj, String comment, boolean anonymous, final ApiCallback callback) {
        // All of entityType, entityId and comment must be non-empty, or nothing is sent and the
        // callback never runs. Without commentObj the parent is empty, which makes a top-level
        // comment.
        if (entityType != null && !entityType.isEmpty() && entityId != null && !entityId.isEmpty() &&
                comment != null && !comment.isEmpty()) {

            String commentId = "";
            if (commentObj != null) {
                commentId = commentObj.getId();

                // From level 20 down, the reply is attached to the target's parent and names the
                // target's author in the text. Replying ok to a level-20 comment by ann whose
                // parent is 7 sends parent 7 and content @ann: ok.
                if (commentObj.getLevel() >= 20) {
                    commentId = String.valueOf(commentObj.getParent());
                    comment = "@" + commentObj.getUsername() + ": " + comment;
                }
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("type", entityType);
            params.put("id", entityId);
            params.put("content", comment);
            params.put("parent", commentId);
            // The anonymous flag is sent as 1 or 0.
            params.put("anonymous", (anonymous ? "1" : "0"));

            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=addComment";
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            req.setParams(params);
            req.setMethod("POST");
            submit(req);
        }
    }

    public void deleteComment(final Activity activity, String type, String id, final ApiCallback callback) {
        // Type and id go unencoded into the URL. If either is empty, there is no request and no
        // callback.
        if (AppUtils.isNotEmpty(type) && AppUtils.isNotEmpty(id)) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=deleteComment&type=" + type + "&id=" + id;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            submit(req);
        }
    }

    public void upvoteComment(final Activity activity, String type, String id, final ApiCallback callback) {
        if (AppUtils.isNotEmpty(type) && AppUtils.isNotEmpty(id)) {
            // Comment votes name the id cid, while upvote and downvote below name it entity.
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=upvoteComment&type=" + type + "&cid=" + id;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            submit(req);
        }
    }

    public void downvoteComment(final Activity activity, String type, String id, final ApiCallback callback) {
        if (AppUtils.isNotEmpty(type) && AppUtils.isNotEmpty(id)) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=downvoteComment&type=" + type + "&cid=" + id;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            submit(req);
        }
    }

    public void upvote(final Activity activity, int entityType, int entityId, final ApiCallback callback) {
        // The int overload takes type then id and passes both on as strings.
        upvote(activity, String.valueOf(entityType), String.valueOf(entityId), callback);
    }

    public void upvote(final Activity activity, String entityType, String entityId, final ApiCallback callback) {
        if (AppUtils.isNotEmpty(entityType) && AppUtils.isNotEmpty(entityId)) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=upvote&type=" + entityType + "&entity=" + entityId;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            submit(req);
        }
    }

    public void downvote(final Activity activity, int entityType, int entityId, final ApiCallback callback) {
        downvote(activity, String.valueOf(entityType), String.valueOf(entityId), callback);
    }

    public void downvote(final Activity activity, String entityType, String entityId, final ApiCallback callback) {
        if (AppUtils.isNotEmpty(entityType) && AppUtils.isNotEmpty(entityId)) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=downvote&type=" + entityType + "&entity=" + entityId;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            submit(req);
        }
    }

    public void saveProfile(final Activity activity, UserProfile acc, final ApiCallback callback) {
        // Sends every profile field in one POST, with the id-backed fields sent as their numbers
        // in string form. A null acc sends nothing.
        if (acc != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("tagline", acc.getTagline());
            params.put("firstname", acc.getFirstName());
            params.put("lastname", acc.getLastName());
            params.put("gender", String.valueOf(acc.getGenderId()));
            params.put("age", String.valueOf(acc.getAge()));
            params.put("relationship_status", String.valueOf(acc.getRelationshipStatusId()));
            params.put("education_level", String.valueOf(acc.getEducationLevelId()));
            params.put("job", String.valueOf(acc.getJobId()));
            params.put("about", acc.getAbout());
            params.put("life", acc.getLife());
            params.put("favourite", acc.getFavourite());
            params.put("secret", acc.getSecret());

            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=saveProfile";
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            req.setParams(params);
            req.setMethod("POST");
            submit(req);
        }
    }

    public void saveWelcome(final Activity activity, HashMap<String, String> params, final ApiCallback callback) {
        // Sends the caller's map unchanged, using the ApiRequest default method.
        if (params != null) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=saveWelcome";
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            req.setParams(params);
            submit(req);
        }
    }

    public void setChatColor(final Activity activity, String color, final ApiCallback callback) {
        // An empty or null color sends nothing. Otherwise the color is posted as a single field.
        if (color != null && !color.isEmpty()) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=setChatColor";
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("color", color);
            req.setParams(params);
            req.setMethod("POST");
            submit(req);
        }
    }

    public void postCall(final Activity activity, String call, HashMap<String, String> params, final ApiCallback callback) {
        // A generic POST to any call name. params must not be null but may be empty, in which case
        // buildRequest adds no body.
        if (call != null && !call.isEmpty() && params != null) {
            String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=" + call;
            ApiRequest req = new UrlRequest(url, callback);
            req.setActivity(activity);
            req.setParams(params);
            req.setMethod("POST");
            submit(req);
        }
    }

    public void getRecentlyViewed(final Activity activity, final ApiCallback callback) {
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getRecentlyViewed";
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        // Cached, so the list can be shown from the last good body when offline.
        req.setCacheKey("recently_viewed");
        submit(req);
    }

    public void generateMediaUploadForm(final Activity activity, final ApiCallback callback) {
        // Uses its own meta-data URL, not API_URL, with no call parameter. Anonymous, so its reply
        // cannot log the user out or start verification.
        String url = AppUtils.getMetaDataString(context, "GENERATE_MEDIA_UPLOAD_FORM_URL");
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        req.setAnonymous(true);
        submit(req);
    }

    public void getBrainTreeToken(final Activity activity, final ApiCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // The stored session id is sent as a parameter as well as in the SESSION header that
        // doPost adds.
        params.put("session", AppUtils.getSessionId(context));

        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getBrainTreeToken";
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        req.setParams(params);
        submit(req);
    }

    public void getSubscriptionOptions(final Activity activity, final ApiCallback callback) {
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getSubscriptionOptions";
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        // Anonymous, so the session block of this reply is stored but never forces a logout or
        // verification.
        req.setAnonymous(true);
        submit(req);
    }

    public void getCreditOptions(final Activity activity, final ApiCallback callback) {
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=getCreditOptions";
        ApiRequest req = new UrlRequest(url, callback);
        req.setActivity(activity);
        // Treated like getSubscriptionOptions: anonymous and without a cache key.
        req.setAnonymous(true);
        submit(req);
    }

    /**
     * Turns each option into a JSON field. Values that JSONObject.put rejects, such as a
     * non-finite double, are dropped without notice. No callback is passed and nothing is cached.
     * options must not be null.
     */
    public void saveSettings(final Activity activity, HashMap<String, Object> options) {
        String url = AppUtils.getMetaDataString(context, "API_URL") + "?call=saveSettings";
        ApiRequest req = new UrlRequest(url, null);
        req.setActivity(activity);

        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> option : options.entrySet()) {
            try {
                json.put(option.getKey(), option.getValue());
            } catch (Exception e) {
            }
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("settings", json.toString());
        req.setParams(params);
        req.setMethod("POST");
        submit(req);
    }

    /**
     * submit is also used to resend a request after two-step verification, so the same ApiRequest
     * can pass through doPost more than once.
     */
    public void submit(final ApiRequest request) {
        runInBackground(request);
    }

    /**
     * Runs a request on a worker thread and delivers the result on the main thread
     *
     * @param request Request
     */
    private void runInBackground(final ApiRequest request) {
        // A new thread is started for each request, with no pool or queue, so replies can arrive
        // in any order.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (request != null) {
                    try {
                        // doPost returns null while the request waits for two-step verification,
                        // and then nothing is delivered at this point.
                        final ApiRequest response = doPost(request);
                        if (response != null) {
                            // handleResponse or handleError has already run on this worker thread.
                            // Only deliver moves to the main thread, where views can be touched.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    response.deliver();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A runtime failure thrown out of doPost ends here, and the callback is
                        // not called.
                        e.printStackTrace();
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Chooses the HTTP request type from getMethod and isPostForced. Parameters go either into a
     * form-encoded body or into the query string.
     */
    private HttpRequestBase buildRequest(ApiRequest request) {
        String url = request.getUrl();
        HashMap<String, String> params = request.getParams();
        List<NameValuePair> nameValuePairs = null;
        String query = null;

        if (params != null && !params.isEmpty()) {
            // query starts empty and every pair adds &key=value. Two params a=1 and b=2 give
            // &a=1&b=2, in whatever order the HashMap iterates.
            nameValuePairs = new ArrayList<NameValuePair>(params.size());
            query = "";

            for (Map.Entry<String, String> param : params.entrySet()) {
                nameValuePairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
                // Keys and values are appended as they are, without URL encoding. Callers that
                // need encoding must encode the values themselves, as sendMessage does.
                query += "&" + param.getKey() + "=" + param.getValue();
            }
        }

        HttpRequestBase httpRequest = null;
        try {
            // This is a switch on a String. A null method throws, the catch below swallows the
            // exception, and the request falls back to a GET on the bare URL.
            switch (request.getMethod()) {
                case "POST":
                    httpRequest = new HttpPost(url);
                    if (nameValuePairs != null) {
                        ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    }
                    break;
                case "PUT":
                    httpRequest = new HttpPut(url);
                    if (nameValuePairs != null) {
                        ((HttpPut) httpRequest).setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    }
                    break;
                case "DELETE":
                    // DELETE sends no parameters at all.
                    httpRequest = new HttpDelete(url);
                    break;
                // Any other method, such as GET, is still sent as a POST, with the parameters in
                // the URL and no body.
                default:
                    // Other methods carry the parameters in the query string
                    if (AppUtils.isNotEmpty(query)) {
                        // A URL that contains json.php? already has a query, so the leading &
                        // joins onto it. Any other URL gets a ? put in front.
                        if (!url.contains("json.php?")) {
                            query = "?" + query;
                        }
                        url += query;
                    }
                    httpRequest = new HttpPost(url);
                    break;
            }

            // A forced POST overrides the switch. It rebuilds the request with a form body on url,
            // and url still holds any query the default branch appended.
            if (request.isPostForced()) {
                httpRequest = new HttpPost(url);
                if (nameValuePairs != null) {
                    ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(nameValuePairs));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is reached only when nothing was assigned before an exception, as with a null
        // method.
        if (httpRequest == null) {
            httpRequest = new HttpGet(url);
        }

        return httpRequest;
    }

    /**
     * Runs the request on the calling thread and returns it for delivery, or returns null when it
     * must wait for two-step verification. If a failure occurs and there is a cache key, the last
     * stored body for that key is handed to handleResponse instead.
     */
    public ApiRequest doPost(final ApiRequest request) {
        String key = request.getCacheKey();

        int responseCode = 0;
        String errorMsg = null;
        ApiRequest result = request;

        try {
            // Password values are masked in the logged URL, should a URL carry one.
            Log.d("doPost()", "apiPackage.getURL(): " + String.valueOf(request.getUrl()).replaceAll("password=[^&]*", "password=***"));

            // UNKNOWN is sent in the VERSION header when the package lookup fails.
            String version = "UNKNOWN";
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                errorMsg = e.getMessage();
            }

            String imei = AppUtils.getDeviceUniqueId(context);
            // saveSessionId below updates this value from each reply that has a session block, so
            // the next request sends that id.
            String storedSessionId = AppUtils.getSessionId(context);
            String deviceKey = AppUtils.getDeviceKey(context);

            HttpRequestBase httpPost = buildRequest(request);
            httpPost.setHeader("IMEI", imei);
            httpPost.setHeader("DEVICEKEY", deviceKey);
            httpPost.setHeader("SESSION", storedSessionId);
            httpPost.setHeader("VERSION", version);
            // The TYPE header tells paid builds from free ones.
            httpPost.setHeader("TYPE", (RalreVan.isPaidBuild(context) ? "paid" : "free"));

            Log.d("doPost()", "httpPost.getURI(): " + String.valueOf(httpPost.getURI()).replaceAll("password=[^&]*", "password=***"));
            Log.d("doPost()", "deviceUnique: " + imei);
            Log.d("doPost()", "storedSessionId set: " + AppUtils.isNotEmpty(storedSessionId));

            // A new client is made for each call, so no connections or cookies are shared between
            // requests.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            StatusLine responseStatus = response.getStatusLine();
            responseCode = responseStatus.getStatusCode();

            // Only status 200 counts as success. Any other status, including other 2xx codes,
            // becomes an error message that leads to the cache fallback.
            if (responseCode == HttpStatus.SC_OK) {
                String line = "";
                InputStream content = response.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                String returnString = "";
                // readLine strips line breaks, so a multi-line body is joined into one line. The
                // reader uses the platform default charset.
                while ((line = buffer.readLine()) != null) {
                    returnString += line;
                }

                request.setResponseBody(returnString);
                Log.d("doPost()", "returnString: " + returnString);
                try {
                    JSONObject jObject = new JSONObject(returnString);

                    // handleResponse runs before the features and session handling, so the request
                    // is parsed even if it is later held back for verification.
                    request.handleResponse(jObject);

                    // Turns a features array into an object that maps each name to true, so [a, b]
                    // becomes {a: true, b: true}. A bad element stops the loop, and what was read
                    // up to that point is still saved.
                    if (jObject.has("features")) {
                        JSONArray features = null;
                        JSONObject featureList = new JSONObject();
                        try {
                            features = jObject.getJSONArray("features");
                            for (int i = 0; i < features.length(); i++) {
                                featureList.put(features.getString(i), true);
                            }
                        } catch (Exception e) {
                        }

                        AppUtils.saveSubscriptionFeatures(context, featureList);
                    }

                    // A getBoolean or getString below that finds no such key throws into the outer
                    // catch, which skips every session step after it.
                    if (AppUtils.hasValue(jObject, "session")) {
                        JSONObject json = jObject.getJSONObject("session");
                        boolean pushServiceRegistered = json.getBoolean("push_service_registered");
                        if (!pushServiceRegistered) {
                            app.gcmService.setRegistered(true);
                        }

                        // The session id is saved before the logout and verification checks, so
                        // even a reply that ends in logout updates the stored id.
                        String sessionId = json.getString("id");
                        AppUtils.saveSessionId(context, sessionId);

                        // Anonymous requests skip both checks. For the rest, a loggedIn that is
                        // missing or false logs out. Otherwise, a valid that is missing or 0
                        // starts two-step verification.
                        if (!request.isAnonymous() && (!AppUtils.hasValue(json, "loggedIn") || !json.getBoolean("loggedIn"))) {
                            AppUtils.logout(request.getActivity(), false);
                        } else if (!request.isAnonymous()) {
                            if (!AppUtils.hasValue(json, "valid") || json.getInt("valid") == 0) {
                                // The session needs two-step verification: nothing is delivered now,
                                // the request is submitted again once verification ends
                                result = null;
                                // The listener holds the same request object. When verification
                                // ends, it goes through submit and doPost again, which makes a
                                // fresh HTTP call.
                                final ApiRequest pending = request;
                                session.addVerificationCallback(new TwoStepAuthentication.SessionListener() {
                                    @Override
                                    public void onSessionVerified() {
                                        submit(pending);
                                    }
                                });

                                // Without an activity, the listener is still registered, but no
                                // verification screen is opened from here.
                                if (request.getActivity() != null) {
                                    request.getActivity().startActivity(new Intent(context, TwoStepAuthentication.class));
                                }
                            }
                        }

                        // The account update runs for every reply that has a session block,
                        // whether the request is anonymous or not and even after a logout. A new
                        // User is stored when the session has no account.
                        try {
                            User acc = session.getAccount(context);
                            if (acc == null) {
                                acc = new User();
                                session.setAccount(acc);
                            }

                            if (AppUtils.hasValue(json, "uid")) {
                                // The uid is read as an int and stored in string form. A uid that
                                // cannot be read as a number throws, which leaves the username
                                // unset.
                                acc.setId(String.valueOf(json.getInt("uid")));
                            }
                            if (AppUtils.hasValue(json, "username")) {
                                acc.setUsername(json.getString("username"));
                            }
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    // A body that is not JSON is an error for the caller, not an empty success
                    if (request.json == null) {
                        errorMsg = e.getMessage();
                    }
                }

                // The raw body is cached for every 200 reply that has a cache key, even when the
                // request is held for verification.
                if (key != null && !key.isEmpty()) {
                    cache.putCache(key, returnString);
                }
            } else {
                // The error message includes the status line, so the code and reason reach
                // handleError when there is no cached body.
                errorMsg = "Server connection error: " + responseStatus.toString();
            }
        } catch (Exception e) {
            // Connection and read failures land here, and their message becomes the error.
            errorMsg = e.getMessage();
        }

        // A held request, with result null, never takes this path. For any other request, an error
        // message recorded above leads here.
        if (result != null && errorMsg != null) {
            try {
                JSONObject cachedResponse = null;
                Log.e("Error message", errorMsg);
                if (key != null && !key.isEmpty()) {
                    Log.i("Cache", "Using \"" + key + "\" from the cache");
                    // The stored body is read from the data field of the cache entry for this key.
                    HashMap<String, String> cacheEntry = cache.getCacheByType(key);
                    if (cacheEntry != null) {
                        String cachedDataString = cacheEntry.get("data");
                        if (cachedDataString != null && !cachedDataString.isEmpty()) {
                            cachedResponse = new JSONObject(cachedDataString);
                        }
                    }
                }
                // A cached body is passed to handleResponse just like a live one, and setFromCache
                // marks it as coming from the cache. Without one, handleError gets the original
                // message.
                if (cachedResponse != null) {
                    result.handleResponse(cachedResponse);
                    result.setFromCache(true);
                } else {
                    result.handleError(errorMsg);
                }
            } catch (Exception e2) {
                // If the cached body is not valid JSON, or handling it throws, the error passed on
                // is that exception's message rather than the original one.
                result.handleError(e2.getMessage());
            }
        }
        // The request is returned even after an error, so runInBackground delivers both successes
        // and failures.
        return result;
    }
}
