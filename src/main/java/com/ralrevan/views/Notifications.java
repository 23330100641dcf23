/*
 * Lists the user's notifications from a local store, pages them into the list ten at a time, and
 * opens the screen or web page each one points to. On create it registers a push event handler and
 * asks the server for the user's notifications, saving each one returned into the store.
 * appendVisibleItems then reloads the whole store and appends the next page to visibleItems, the
 * list the adapter shows. Scrolling to the bottom appends further pages, and a pushed notification
 * is saved and restarts the list from the first page. onDestroy unregisters the handler with the
 * same keys it was registered with.
 */
package com.ralrevan.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.NotificationAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.EventHandler;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.RalreVanDatabaseHelper;
import com.ralrevan.models.Notification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps two lists: items is a fresh copy of the whole store taken on each append, and visibleItems
 * is the page-by-page growing list the adapter renders.
 */
@SuppressLint({"InflateParams", "SetTextI18n"})
public class Notifications extends AppCompatActivity {

    Context context;
    Activity activity;
    RalreVan app;
    RalreVanDatabaseHelper notificationStore;
    SessionState dataManager;
    ProgressDialog progressDialog;
    ActionBar actionBar;
    // Set in initApp to the most recently created screen.
    public static Notifications instance;

    TextView messageView;
    ProgressBar progressBar;
    ListView listView;
    NotificationAdapter adapter;
    Thread loader;

    ArrayList<Notification> items = new ArrayList<>();
    ArrayList<Notification> visibleItems = new ArrayList<>();
    // nextIndex is the 1-based position of the next stored notification to show, and it advances
    // by one for each item added. Starting at 1 with a pageSize of 10, the first call walks
    // indexes 0 through 9, leaving nextIndex at 11.
    int nextIndex = 1, pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_notifications);
        initNotifications();
    }

    private void initNotifications() {
        // initApp must run first, because initViews builds the adapter with activity, and the
        // handler and the fetch use context, notificationStore and the views.
        initApp();
        initViews();

        // Registered under a key built from this class name, which onDestroy passes again to
        // remove the handler.
        AppUtils.registerEventListener(context, "notifications", "notification", getClass().getName(), new EventHandler() {
            @Override
            public void onEvent(String name, String payload) {
                notificationStore.saveNotification(new Notification(payload));
                // The new one sorts first in the store, so the list is shown again from the top
                visibleItems.clear();
                nextIndex = 1;
                appendVisibleItems();
            }
        });
        // Passing true clears both lists and shows the spinner until the response arrives.
        fetchNotifications(true);
    }

    private void initApp() {
        try {
            instance = this;
            context = Notifications.this;
            activity = Notifications.this;
            app = (RalreVan) context.getApplicationContext();
            notificationStore = app.getMessageStore();
            dataManager = app.getUserSession();

            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setIcon(getResources().getDrawable(R.drawable.icon_holo_dark_notifications));
                actionBar.setTitle("Notifications");
                actionBar.setHomeButtonEnabled(true);
                // The up button is enabled here, and its home item finishes the screen in
                // onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    private void initViews() {
        try {
            progressBar = (ProgressBar) findViewById(R.id.pb_loading);
            messageView = (TextView) findViewById(R.id.tv_message);
            listView = (ListView) findViewById(R.id.lv_notifications);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                    // The adapter renders visibleItems, so a row position indexes that list
                    // directly.
                    Notification item = visibleItems.get(position);
                    openNotification(item);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (totalItemCount > 0) {
                        // Example: with 10 rows shown and nextIndex at 11, reaching the bottom
                        // gives lastVisibleItem 10, which differs from 11, so another page is
                        // appended if the store holds at least 11 notifications. With exactly 10
                        // stored, 11 exceeds items.size() and nothing more loads.
                        int lastVisibleItem = firstVisibleItem + visibleItemCount;
                        if (lastVisibleItem == totalItemCount) {
                            if (nextIndex != lastVisibleItem) {
                                if (nextIndex <= items.size()) {
                                    appendVisibleItems();
                                }
                            }
                        }
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            adapter = new NotificationAdapter(activity, visibleItems);
            listView.setAdapter(adapter);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    private void fetchNotifications(boolean clean) {
        if (loader != null) {
            loader.interrupt();
        }
        // Any earlier "No notifications found" text is hidden while the new request runs.
        messageView.setVisibility(View.GONE);

        if (clean) {
            showLoading();
            items.clear();
            visibleItems.clear();
            adapter.notifyDataSetChanged();
        }

        app.getServerApi().getMyNotifications(activity, new ApiCallback() {
            @Override
            public void onResponse(String s, JSONObject jsonObject, String ex) {
                String message = "";
                if (AppUtils.isNotEmpty(ex)) {
                    Log.e("getMyNotifications()", ex);
                    message = "There was a problem contacting the server, please try again";
                }
                else if (jsonObject != null) {
                    try {
                        // Only an object under "data" that holds a JSON array under
                        // "notifications" is read. Any other shape saves nothing and sets no
                        // message.
                        if (jsonObject.has("data")) {
                            RalreVanDatabaseHelper messageStore = app.getMessageStore();
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            if (dataObject.has("notifications")) {
                                if (dataObject.get("notifications").getClass().getName().equals("org.json.JSONArray")) {
                                    JSONArray notificationsArray = dataObject.getJSONArray("notifications");
                                    for (int i = 0; i < notificationsArray.length(); i++) {
                                        JSONObject notificationObject = notificationsArray.getJSONObject(i);

                                        // Each field is set only when its key is present, and
                                        // notify and read become true only for the integer 1.
                                        Notification item = new Notification();
                                        if (notificationObject.has("id")) item.setId(notificationObject.getString("id"));
                                        if (notificationObject.has("uid")) item.setUid(notificationObject.getString("uid"));
                                        if (notificationObject.has("tuid")) item.setTuid(notificationObject.getString("tuid"));
                                        if (notificationObject.has("type")) item.setType(notificationObject.getInt("type"));
                                        if (notificationObject.has("content")) item.setContent(notificationObject.getString("content"));
                                        if (notificationObject.has("notify")) item.setNotify((notificationObject.getInt("notify") == 1));
                                        if (notificationObject.has("read")) item.setRead((notificationObject.getInt("read") == 1));
                                        if (notificationObject.has("datetime")) item.setDatetime(notificationObject.getString("datetime"));
                                        if (notificationObject.has("timestamp")) item.setTimestamp(notificationObject.getString("timestamp"));
                                        if (notificationObject.has("entity")) item.setEntity(notificationObject.getInt("entity"));
                                        if (notificationObject.has("image")) item.setImage(notificationObject.getString("image"));
                                        if (notificationObject.has("link")) item.setLink(notificationObject.getString("link"));

                                        // Each item is saved as soon as it is parsed, so if a
                                        // later entry throws, the earlier ones stay stored while
                                        // the error message is shown.
                                        messageStore.saveNotification(item);
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                        message = "There was a problem contacting the server, please try again";
                    }
                }
                else {
                    message = "There was a problem contacting the server, please try again";
                }
                // Runs even when the request or parsing fails, so notifications stored on earlier
                // visits are still listed.
                appendVisibleItems();

                if (AppUtils.isNotEmpty(message)) {
                    AppUtils.showToast(context, message, Toast.LENGTH_LONG);
                }
            }
        });
     }

    // Reloads every stored notification, then copies up to pageSize of them onto visibleItems,
    // starting at index nextIndex - 1. loopTo is fixed before the loop, so advancing nextIndex
    // inside it does not lengthen the page. With 25 stored, three calls show indexes 0–9, 10–19
    // and 20–24, leaving nextIndex at 11, 21 and 26.
    private void appendVisibleItems() {
        items.clear();
        items.addAll(notificationStore.getNotifications());

        int loopTo = (nextIndex - 1 + pageSize);
        for (int i = (nextIndex - 1); i < loopTo; i++) {
            if (i < items.size()) {
                // A null entry is skipped without advancing nextIndex.
                if (items.get(i) != null) {
                    visibleItems.add(items.get(i));
                    nextIndex += 1;
                }
            }
        }
        adapter.notifyDataSetChanged();

        // An empty list swaps the list view for the message text, and a non-empty one does the
        // reverse.
        if (visibleItems == null || visibleItems.isEmpty()) {
            messageView.setText("No notifications found");
            messageView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else {
            messageView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // The spinner started by showLoading is hidden in both cases.
        progressBar.setVisibility(View.GONE);
    }

    private void showLoading() {
        if (listView != null) listView.setVisibility(View.GONE);
        if (messageView != null) messageView.setVisibility(View.GONE);
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    // Routes by the notification's integer type into five groups. Meetup links open MeetupDetails,
    // profile links open ProfileDetails, one group opens in the browser under the site root, one
    // switches Home to its screen 2, and any other type opens its link in the browser.
    private void openNotification(Notification item) {
        if (item != null) {
            int notificationType = item.getType();
            String link = item.getLink();
            String siteRoot = AppUtils.getMetaDataString(context, "URL_ROOT");

            // The link is expected to look like "meetups/<slug>/#comment-…". Without "/#comment-"
            // the rest of the link is the slug.
            if (notificationType == 1 || notificationType == 8 || notificationType == 9 || notificationType == 15 ||
                notificationType == 17 || notificationType == 25) {
                if (link != null && !link.isEmpty()) {
                    // Example: "meetups/ride/#comment-7" becomes "ride/#comment-7", and the cut at
                    // "/#comment-" leaves "ride".
                    link = link.replace("meetups/", "");
                    String meetupSlug = link.contains("/#comment-") ? link.substring(0, link.indexOf("/#comment-")) : link;
                    openMeetup(meetupSlug);
                }
            }
            else if (notificationType == 4 || notificationType == 5 || notificationType == 6 || notificationType == 7 ||
                notificationType == 16 || notificationType == 20 || notificationType == 23 || notificationType == 28) {
                if (link != null && !link.isEmpty()) {
                    // Example: "profile/rider/#comments" becomes "rider".
                    link = link.replace("profile/", "").replace("/#comments", "");
                    openProfile(link);
                }
            }
            else if (notificationType == 2 || notificationType == 12 || notificationType == 13 || notificationType == 14 ||
                notificationType == 18 || notificationType == 26) {
                if (link != null && !link.isEmpty()) {
                    // URL_ROOT from the app metadata is prefixed, with one leading slash dropped
                    // from the link. For example, "/photos/3" becomes the site root followed by
                    // "photos/3".
                    String url = siteRoot + (link.startsWith("/") ? link.substring(1) : link);
                    Intent sysIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(sysIntent);
                }
            }
            else if (notificationType == 3 || notificationType == 10 || notificationType == 11 || notificationType == 19 ||
                notificationType == 27) {
                if (link != null && !link.isEmpty()) {
                    if (Home.instance != null) {
                        // The second path segment names the tab for Home, so "forum/general"
                        // selects "general". A link without a slash sets no tab.
                        String[] parts = link.split("/");
                        if (parts.length > 1) {
                            dataManager.setCurrentTab(parts[1]);
                        }
                        // finish() closes this screen so the user returns to the existing Home
                        // screen.
                        Home.instance.showScreen(2);
                        finish();
                    }
                    else { //open in external browser
                        String url = siteRoot + (link.startsWith("/") ? link.substring(1) : link);
                        Intent sysIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(sysIntent);
                    }
                }
            }
            else { //unknown type: open the link relative to the site root
                String url = siteRoot + (link.startsWith("/") ? link.substring(1) : link);
                Intent sysIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(sysIntent);
            }
        }
    }

    // Does nothing for an empty name, or for "anonymous" in any letter case.
    private void openProfile(String username) {
        if (AppUtils.isNotEmpty(username)) {
            if (!username.equalsIgnoreCase("anonymous")) {
                Intent profileViewIntent = new Intent(context, ProfileDetails.class);
                profileViewIntent.putExtra("USER_USERNAME", username);
                startActivity(profileViewIntent);
            }
        }
    }

    private void openMeetup(String meetupSlug) {
        if (meetupSlug != null && !meetupSlug.isEmpty()) {
            Intent meetupViewIntent = new Intent(context, MeetupDetails.class);
            // MeetupDetails reads this extra first when it resolves which meetup to load.
            meetupViewIntent.putExtra("MEETUP_SLUG", meetupSlug);
            startActivity(meetupViewIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The home item is the up button enabled in initApp, and it simply closes this
                // screen.
                finish();
                processed = true;
                break;
            }
            default: {
                processed = super.onOptionsItemSelected(item);
                break;
            }
        }

        return processed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is reported to AppUtils.trackActivity with true on resume and false on pause.
        AppUtils.trackActivity(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.trackActivity(this, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same arguments as the registration in initNotifications, so pushed
        // notifications no longer reach this screen's handler.
        AppUtils.unregisterEventListener(context, "notifications", "notification", getClass().getName());
    }

}
