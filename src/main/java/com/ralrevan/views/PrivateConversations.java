/*
 * Shows the user's private conversations as a paged list with pull-to-refresh. onCreate wires up
 * the shared app objects, the views and the ad banner. It then calls refreshConversations, which
 * first redraws the list from the local store and then asks the server API for conversations since
 * a timestamp. Results are parsed and saved on a background thread, after which the UI thread
 * rebuilds the list with unread conversations first and shows a growing prefix of it through the
 * adapter. The loading flag is shared by the swipe refresh, the menu refresh and the API callback,
 * so a new request is not started while one is outstanding.
 */
package com.ralrevan.views;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.ConversationAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.api.ApiService;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.RalreVanDatabaseHelper;
import com.ralrevan.models.Conversation;
import com.ralrevan.services.NetworkEventHandlerServiceReceiver;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * List state lives in fields shared by the listeners, the API callback and the storage thread. The
 * static instance points at this screen from onCreate until onDestroy.
 */
public class PrivateConversations extends AppCompatActivity {

    /* Globals */

    public static PrivateConversations instance;

    /* Objects */

    Context context;
    /**
     * Both context and activity refer to this screen; they are set in initialize before any view
     * or callback uses them.
     */
    Activity activity;

    RalreVan app;
    SessionState session;

    /**
     * Local conversation store: the background thread writes parsed conversations into it, and
     * rebuildConversationList reads the whole set back.
     */
    RalreVanDatabaseHelper conversationStore;
    ApiService conversationApi;

    ImageHelper imageLoader;

    Resources resources;

    AdView adBanner;

    ActionBar actionBar;

    SwipeRefreshLayout swipeRefresh;

    ListView conversationList;
    TextView emptyMessage;

    /* Arrays */

    ArrayList<Conversation> allConversations = new ArrayList<>();
    /**
     * allConversations holds every displayable conversation, unread first. After loadNextPage,
     * visibleConversations, which backs the adapter, holds its first displayedCount entries in the
     * same order.
     */
    ArrayList<Conversation> visibleConversations = new ArrayList<>();

    /* Adapters */

    ConversationAdapter conversationAdapter;

    /* Variables */

    int displayedCount = 0, pageSize = 10;

    /**
     * Set when a request starts and cleared by the API callback or the storage thread; while it is
     * true, loadConversations and the menu refresh do nothing.
     */
    boolean loading = false;

    /**
     * Starts as "" and is reset in onDestroy. The intent extra may turn it into null, so it is
     * null-checked before the switch.
     */
    String sourceType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView (R.layout.screen_private_conversations);

		/* Setup the instance */

        instance = PrivateConversations.this;

		/* Initialize the activity */

        if (!initialize() || !setupViews() || !setupAdBanner()) {
            // The || chain short-circuits, so a failed step skips the later setup steps and the
            // screen closes without loading anything.
            this.finish();
        }
        else {
			/* Load conversations */

			refreshConversations(true);

			/* Get the notification content */

            NetworkEventHandlerServiceReceiver.Insta_PendingMessages pendingMessageNotification = AppUtils.getNotificationContent(context);

			/* Clear the content */

            pendingMessageNotification.clear();

            // The emptied pending-message content is saved back before the stored content is
            // cleared and all of the app's notifications are cancelled, so none are left once the
            // list is opened.
            AppUtils.saveNotificationContent(context, pendingMessageNotification);

            AppUtils.clearNotificationContent(context);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    private boolean initialize() {
		/* Setup screen */

        activity = this;

        context = this;

		/* Get the global state objects */

        app = (RalreVan) context.getApplicationContext();

        session = app.getUserSession();

		/* Get the store and api */

        conversationStore = app.getMessageStore();

        conversationApi = app.getServerApi();

		/* Setup the image loader */

        imageLoader = new ImageHelper(context);

		/* Get resources */

        resources = getResources();

		/* Setup the action bar */

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setIcon(resources.getDrawable(R.drawable.icon_holo_dark_messages));
            actionBar.setTitle("Messaging");
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // If there are no extras, sourceType keeps its "" default, and no case of the switch below
        // matches.
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            sourceType = extras.getString("source_type");
        }

        // getString returns null when the key is missing, and a switch on a null String throws
        // NullPointerException, so this check is required.
        if(sourceType != null) {
            switch (sourceType) {
                case "notification":
                    AppUtils.clearNotificationContent(context);

                    if (actionBar != null) {
                        actionBar.setHomeButtonEnabled(false);
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }

                    break;
                // Only an in-app launch shows the up arrow; its android.R.id.home click is handled
                // in onOptionsItemSelected by finishing the screen.
                case "activity":
                    if (actionBar != null) {
                        actionBar.setHomeButtonEnabled(true);
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }

                    break;
                case "external":
                    if (actionBar != null) {
                        actionBar.setHomeButtonEnabled(false);
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }

                    break;
            }
        }

        return true;
    }

    private boolean setupViews() {
        // A missing swipe layout or list view makes this false, which makes onCreate finish the
        // screen. The empty-message view is looked up but not checked.
        boolean statusCode = true;

		/* Get the refresh view */

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srl_swipe_container);

        if(swipeRefresh == null) {
            Log.e(getClass().getName (), "Could not get 'srlSwipeContainer'");

            statusCode = false;
        }
        else {
			/* Setup the refresh colors */

            swipeRefresh.setColorSchemeColors(resources.getColor(R.color.website_menu), resources.getColor(R.color.website_header), resources.getColor(R.color.website_menu), resources.getColor(R.color.website_header));

            // A swipe reloads the first page with start timestamp 0, so loadConversations falls
            // back to the sent time of the top conversation.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    AppUtils.showToast(context, "Refreshing conversations...", Toast.LENGTH_LONG);

                    refreshConversations(true);
                }
            });

			/* Get the list view */

            conversationList = (ListView) findViewById(R.id.lv_private_conversations);

            if(conversationList == null) {
                Log.e(getClass().getName (), "Could not get 'lvPrivateConversations'");

                statusCode = false;
            }
            else {
				/* Listen for 'item click' events */

                conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // The position indexes allConversations directly. This works because the
                    // adapter's list is a prefix of allConversations in the same order, so row 3
                    // is entry 3 in both lists.
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						/* Get the conversant */

                        Conversation conversation = allConversations.get(position);

						/* Launch the messaging screen */

                        Intent intent = new Intent(context, PrivateMessages.class);

                        intent.putExtra("conversant_id", conversation.getOpposite());
                        intent.putExtra("conversant_username", conversation.getUsername());
                        intent.putExtra("conversation_identifier", conversation.getIdentifier());
                        intent.putExtra("source_type", "activity");

                        startActivity(intent);

                        // displayedCount is not reset here, so the rebuild adds one more page to
                        // what was shown. For example, 10 rows shown become up to 20.
                        rebuildConversationList();
                    }
                });

				/* Listen for 'scroll' events */

                conversationList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView listView, int scrollState) {
						/* We don't need to do anything */
                    }

                    // Fires when the last row is on screen. For example, with 10 rows and rows 4
                    // to 9 visible, 4 + 6 == 10, so if allConversations holds more than
                    // displayedCount entries, another page is appended.
                    @Override
                    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						/* If we have reached the end of the list */

                        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
							/* If there are still conversations to be displayed */

                            if (allConversations.size() > displayedCount) {
								/* Load the next page */

                                loadNextPage();
                            }
                        }
                    }
                });

				/* Initialize the entries adapter */

                conversationAdapter = new ConversationAdapter(activity, visibleConversations);

                conversationList.setAdapter(conversationAdapter);

				/* Get the views */

                emptyMessage = (TextView) findViewById(R.id.tv_message);
            }
        }

        return statusCode;
    }

    /**
     * List positions map straight into visibleConversations because it backs the adapter. The
     * result is the rows from the first to the last on-screen position, inclusive.
     */
    public ArrayList<Conversation> getVisibleConversations() {
        ArrayList<Conversation> drawnConversations = new ArrayList<>();

        int firstVisibleItem = conversationList.getFirstVisiblePosition();
        int lastVisibleItem = conversationList.getLastVisiblePosition();

        for(int index = firstVisibleItem; index <= lastVisibleItem; index++) {
            drawnConversations.add(visibleConversations.get(index));
        }

        return drawnConversations;
    }

    public void refreshConversations(boolean firstPage) {
        loadConversations(firstPage, 0);
    }

    /**
     * A startTimestamp of 0 means "since the newest known conversation". The swipe and onCreate
     * pass 0, and the menu refresh passes an explicit time.
     */
    public void loadConversations(boolean firstPage, long startTimestamp) {
        if(!loading) {
            loading = true;

            if(firstPage) {
                showRefreshing();
            }

            // Resetting the count and rebuilding from the store shows cached conversations at
            // once, starting again from the first page, before the network answers.
            displayedCount = 0;

            rebuildConversationList();

            long timestamp;

            // This runs after the rebuild, so entry 0 is the first unread conversation, or the
            // first read one if none are unread. Its sent time is parsed as a long; a non-numeric
            // value throws here.
            if(startTimestamp == 0 && allConversations.size() > 0) {
				/* Use the sent time of the first conversation */

                timestamp = Long.parseLong(allConversations.get(0).getSentTime());
            }
            else {
                timestamp = startTimestamp;
            }

			/* Get the conversations since the timestamp */

            app.getServerApi().getConversations(activity, context, timestamp, new ApiCallback() {
                @Override
                public void onResponse(String requestUrl, JSONObject jsonObject, String errorMessage) {
                    // If there is no error text but the JSON object is null, nothing is stored and
                    // no message is shown; only loading and the spinner are reset.
                    super.onResponse(requestUrl, jsonObject, errorMessage);

					/* Define the UI message */

					String message = null;

					/* If the data was retrieved */

					if(!AppUtils.isNotEmpty(errorMessage)) {
						/* If a result was returned */

						if(jsonObject != null) {
                            // The saved retrieval time only moves forward: the current clock is
                            // stored only if it is later than the stored value.
                            try {
								/* Get the data */

                                JSONObject requestData = jsonObject.getJSONObject("data");

								/* Get the current date */

                                long newTimestamp = System.currentTimeMillis();

								/* Get the previous timestamp */

                                long oldTimestamp = AppUtils.getConversationsTimestamp(context);

								/* If the new timestamp is later than the old one */

                                if(newTimestamp > oldTimestamp) {
									/* Save the last message retrieval time */

                                    AppUtils.saveConversationsTimestamp(context, newTimestamp);
                                }

								/* Store conversations */

                                storeConversations(requestData.toString());
                            }
                            catch (Exception e) {
                                // A missing "data" key or a parse failure lands here with message
                                // still null, so the user sees no error text.
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        // Only an error string from the API produces a visible error; the list
                        // area is swapped for this text by showMessage.
                        message = "There was a problem getting your conversations";
                    }

					/* Indicate the load is complete */

                    loading = false;

					/* Hide the refreshing indicator */

                    hideRefreshing();

					/* If we have a message to display */

                    if(message != null) {
						/* Notify the user */

                        showMessage(message);
                    }
                }
            });
        }
    }

    /**
     * Empty data ends the load at once with the no-conversations text. Otherwise parsing and
     * saving run off the UI thread, and the list is rebuilt afterwards on the UI thread.
     */
    private void storeConversations(final String jsonData) {
        if(!AppUtils.isNotEmpty(jsonData)) {
            loading = false;

            hideRefreshing();

            showMessage("You don't have any conversations");
        }
        else {
            /* Store the conversations in a separate thread */

            Thread storageThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each parsed conversation is saved one by one, so a failure partway leaves
                    // the earlier ones in the store.
                    for(Conversation conversation: AppUtils.parseConversations(jsonData)) {
                        Log.d("ConversationsThread", "Conversant username: " + conversation.getUsername());

                        conversationStore.saveConversation(conversation);
                    }

                    // The rebuild goes through runOnUiThread because views and the adapter's list
                    // may only be touched on the UI thread.
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading = false;

                                hideRefreshing();

                                rebuildConversationList();
                            }
                        });
                    }
                }
            });

            storageThread.start();
        }
    }

    /**
     * Returns false when the banner view is missing; otherwise it returns whatever AppUtils.loadAd
     * reports. Either false makes onCreate finish the screen.
     */
    private boolean setupAdBanner() {
        boolean statusCode;

		/* Cache views */

        adBanner = (AdView) findViewById(R.id.av_banner);

        if(adBanner == null) {
            Log.e(getClass().getName(), "Could not get 'adBanner'");

            statusCode = false;
        }
        else {
			/* Load the ad */

            statusCode = AppUtils.loadAd(context, adBanner);
        }

        return statusCode;
    }

    /**
     * Conversations with an empty username are skipped. Unread ones are added as they come and
     * read ones are appended after, each group keeping store order. For example, a store of [A
     * read, B unread, C unread] gives [B, C, A].
     */
    public void rebuildConversationList() {
        ArrayList<Conversation> readConversations = new ArrayList<>();

		/* Clear the conversations */

        allConversations.clear();

		/* Iterate through the conversations */

        for(Conversation conversation: conversationStore.getConversations()) {
			/* If the username exists */

            if(AppUtils.isNotEmpty(conversation.getUsername())) {
				/* If the conversation has unread messages */

                if(conversation.getUnreadCount() > 0) {
                    allConversations.add(conversation);
                }
				/* Otherwise */

                else {
                    readConversations.add(conversation);
                }
            }
        }

		/* Add the read conversations */

        allConversations.addAll(readConversations);

		/* If there are no conversations */

        if(allConversations.isEmpty()) {
            // With no conversations, loadNextPage is not called, so visibleConversations keeps
            // whatever it last held while the list view is hidden.
            showMessage("You don't have any conversations");
        }
        else {
			/* Load the first page */

            loadNextPage();

			/* Display the list */

            showList();
        }
    }

    /**
     * The adapter list is refilled from index 0 each time rather than appended to, so it always
     * starts at the top of allConversations.
     */
    private void loadNextPage() {
		/* Clear the list */

        visibleConversations.clear();

		/* Set the start index */

        int startIndex = displayedCount;

        int endIndex = startIndex + pageSize;

        // Indices below startIndex are re-added but not counted. For example, with displayedCount
        // 10, pageSize 10 and 15 conversations, the loop adds entries 0 to 14 and counts 10 to 14,
        // so displayedCount becomes 15.
        for(int i = 0; i < endIndex; i++) {
			/* If we can add the conversation */

            if(i < allConversations.size()) {
				/* Add the conversation */

                visibleConversations.add(allConversations.get(i));

				/* Count only the conversations that were not displayed before */

                if(i >= startIndex) {
                    displayedCount++;
                }
            }
        }

		/* Update the UI */

        conversationAdapter.notifyDataSetChanged();
    }

    private void showList() {
        conversationList.setVisibility(View.VISIBLE);
        emptyMessage.setVisibility(View.GONE);
    }

    /**
     * The message replaces the list view entirely; showList reverses this.
     */
    private void showMessage(String message) {
        conversationList.setVisibility(View.GONE);

        emptyMessage.setText(message);
        emptyMessage.setVisibility(View.VISIBLE);
    }

    private void showRefreshing() {
        if(swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    private void hideRefreshing() {
        if(swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		/* Inflate the menu items for the action bar */

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.private_conversations, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		/* Handle action bar item clicks */

        boolean statusCode = true;

        switch(menuItem.getItemId()) {
            // Ignored while a load is running. Otherwise it empties the local store and requests
            // everything from six months back, dividing by 1000 to turn the millisecond clock
            // value into seconds.
            case R.id.refresh_conversations:
				/* If the conversations are not being retrieved */

                if(!loading) {
					/* Display a message */

                    AppUtils.showToast(context, "Refreshing conversations...", Toast.LENGTH_LONG);

					/* Clear the conversations */

                    conversationStore.clearConversations();

					/* Get the other date */

                    Calendar otherDate = Calendar.getInstance();

					/* Get the date 6 months ago */

                    otherDate.add(Calendar.MONTH, -6);

					/* Load conversations */

                    loadConversations(true, otherDate.getTimeInMillis() / 1000);
                }

                break;
            case android.R.id.home:
                this.finish();

                break;
            default:
                // Any other item is left to the base class, whose result is returned.
                statusCode = super.onOptionsItemSelected(menuItem);

                break;
        }

        return statusCode;
    }

    /**
     * The paired calls in onResume and onPause report when this screen is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

		/* Log that the activity is starting */

        AppUtils.trackActivity(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();

		/* Log that the activity is stopping */

        AppUtils.trackActivity(this, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the static reference keeps other code from reaching a destroyed screen.
        instance = null;

        sourceType = "";

        // Both "message" and "messages" listeners under "messaging" are removed, keyed by this
        // class's name.
        AppUtils.unregisterEventListener(context, "messaging", "message", getClass().getName ());

        AppUtils.unregisterEventListener(context, "messaging", "messages", getClass().getName ());
    }
}
