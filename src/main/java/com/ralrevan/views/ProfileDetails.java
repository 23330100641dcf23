/*
 * Shows another user's profile, fetched by the username passed in the launching intent, as
 * swipeable pages paired with action bar tabs, with friend and messaging actions in the options
 * menu. onCreate sets up fields, the action bar and the pager, loads an ad banner, then requests
 * the profile. The response callback parses the data into a UserProfile and only then builds the
 * pages and tabs and labels the friend menu item, so that code depends on the profile having
 * arrived. The selected tab title is kept in a static field that the page listener reads. Friend
 * actions go through a confirmation dialog and a server call, then update the local profile flags
 * and relabel the menu item.
 */
package com.ralrevan.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.TabFragmentAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.fragments.ProfileAbout;
import com.ralrevan.fragments.ProfileComments;
import com.ralrevan.fragments.ProfileFriends;
import com.ralrevan.fragments.ProfileGalleryFavourites;
import com.ralrevan.fragments.ProfileImages;
import com.ralrevan.fragments.ProfileImgurComments;
import com.ralrevan.models.Conversation;
import com.ralrevan.models.UserProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Its state is filled in stages: plain fields in onCreate, menu item references in
 * onCreateOptionsMenu, and the profile, pages and tabs in the profile response callback.
 */
public class ProfileDetails extends AppCompatActivity {

    /**
     * Set to this activity in onCreate, so it refers to the most recently created profile screen.
     */
    public static ProfileDetails instance = null;

    // Declare global variables
    Activity activity;
    /**
     * Both context and activity refer to this activity; they are set in initFields and used for
     * dialogs, toasts, server calls and session lookups.
     */
    Context context;
    /**
     * Application object cast from the application context; it supplies the session, the server
     * API and the message store.
     */
    RalreVan app;
    /**
     * User session taken from the application; setupTabs stores the page map on it, and
     * handleProfileResponse stores the viewed profile on it.
     */
    SessionState session;

    /**
     * Shown while the profile request runs. Both setupTabs and the response callback dismiss it,
     * and the isShowing check makes the second dismissal do nothing.
     */
    ProgressDialog progressDialog;

    // Action bar
    ActionBar actionBar;

    // Adapter
    TabFragmentAdapter pagerAdapter;

    // Ads
    AdView adBanner;

    // Pager
    ViewPager viewPager;

    /**
     * Pages in display order. The list is handed to the pager adapter while still empty and filled
     * in setupTabs. An index here must match the tab position, because the tab listener passes
     * tab.getPosition() straight to setCurrentItem.
     */
    ArrayList<Fragment> fragmentList =
            new ArrayList<>();

    /**
     * Maps each tab title to its page. A LinkedHashMap keeps insertion order, which matches the
     * order of fragmentList, so the tab loop can read the map back and create tab N for page N.
     */
    LinkedHashMap<String, Fragment> fragmentMap =
            new LinkedHashMap<>();

    // User profile
    UserProfile profile;

    // Title of the currently selected tab
    public static String currentTab;

    // Menu item
    MenuItem messagesItem;
    /**
     * Null until onCreateOptionsMenu runs. updateFriendMenu uses this item and addFriendItem
     * without a null check, so it expects the menu to exist before the profile response arrives.
     */
    MenuItem sendMessageItem;
    /**
     * Its title and icon are chosen by updateFriendMenu from the profile's friend flags.
     */
    MenuItem addFriendItem;

    // Variables
    String username = "";

    /**
     * initFields must run before setupActionBar, because the title comes from the username it
     * reads. The fetch comes last because its callback uses the pager, the action bar and the
     * progress dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflates the profile screen layout, which must contain the view pager and the ad view
        // looked up below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_view_profile);

        // Publishes this activity through the static field.
        instance = this;

        // Call the necessary methods to initialize variables
        initFields();

        // Set up the action bar and view pager
        setupActionBar();

        // Load the ad banner
        loadAdBanner();

        // Fetch the user details
        fetchUserDetails();
    }

    /**
     * Any exception during setup is logged and the activity is finished.
     */
    private void initFields() {
        try {
            // Reference app context
            context = this;
            activity = this;
            // The application object must be a RalreVan for this cast to succeed; if it is not,
            // the catch below finishes the activity.
            app = (RalreVan)context.getApplicationContext();
            session = app.getUserSession();

            // The adapter is built over the empty page list; setupTabs adds the pages later and
            // then calls notifyDataSetChanged.
            pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragmentList);

            progressDialog = new ProgressDialog(context);
            // The back button can cancel the dialog, but a touch outside it cannot.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);

            // Get extras
            username = getIntent().getStringExtra("USER_USERNAME");
        } catch(Exception ex) {
            // Logs the failure and closes the screen.
            ex.printStackTrace();
            finish();
        }
    }

    /**
     * The title starts as the username from the intent, so it shows before the profile loads.
     */
    private void setupActionBar() {
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(username);
            // Tab navigation mode is needed for the tabs that setupTabs adds once the profile is
            // known.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        // Setup the fragment view pager
        viewPager = (ViewPager)findViewById(R.id.vp_user_profile);
        // The limit of 20 is well above the four pages setupTabs can create, so every page stays
        // alive once built and keeps its state across swipes.
        viewPager.setOffscreenPageLimit(20);
    }

    /**
     * Called only from handleProfileResponse after the profile is set, because it reads
     * isProfilePrivate. Any exception is logged, and the progress dialog is still dismissed
     * afterwards.
     */
    private void setupTabs() {
        try {
            // Set the adapter
            viewPager.setAdapter(pagerAdapter);

            // Set screen number change listener
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Keeps the tab strip in step with a swipe.
                    actionBar.setSelectedNavigationItem(position);

                    // An empty currentTab title skips the show/hide step.
                    if (!currentTab.equals("")) {
                        // Looks up every known title. Titles that setupTabs never adds, such as
                        // "On Imgur" and "Gallery Favourites", and any page missing from a private
                        // profile return null, which is why each call below is guarded.
                        Fragment about = fragmentMap.get("About");
                        Fragment images = fragmentMap.get("Images");
                        Fragment imgurComments = fragmentMap.get("On Imgur");
                        Fragment comments = fragmentMap.get("Comments");
                        Fragment galleryFavourites = fragmentMap.get("Gallery Favourites");
                        Fragment friends = fragmentMap.get("Friends");

                        // Null when currentTab is not a key in the map, in which case no page is
                        // shown or hidden.
                        Fragment currentFragment = fragmentMap.get(currentTab);

                        if (currentFragment != null) {
                            // Each case shows the page named by the current tab and hides all the
                            // others. A new page type needs its own case here and a hide call in
                            // every existing case.
                            switch (currentTab) {
                                case "About":
                                    if (about != null)
                                        ((ProfileAbout)about).showTab();

                                    if (images != null)
                                        ((ProfileImages)images).hideTab();

                                    if (imgurComments != null)
                                        ((ProfileImgurComments)imgurComments).hideTab();

                                    if (comments != null)
                                        ((ProfileComments)comments).hideTab();

                                    if (galleryFavourites != null)
                                        ((ProfileGalleryFavourites)galleryFavourites).hideTab();

                                    if (friends != null)
                                        ((ProfileFriends)friends).hideTab();
                                    break;

                                case "Images":
                                    if (about != null)
                                        ((ProfileAbout)about).hideTab();

                                    if (images != null)
                                        ((ProfileImages)images).showTab();

                                    if (imgurComments != null)
                                        ((ProfileImgurComments)imgurComments).hideTab();

                                    if (comments != null)
                                        ((ProfileComments)comments).hideTab();

                                    if (galleryFavourites != null)
                                        ((ProfileGalleryFavourites)galleryFavourites).hideTab();

                                    if (friends != null)
                                        ((ProfileFriends)friends).hideTab();
                                    break;

                                case "On Imgur":
                                    if (about != null)
                                        ((ProfileAbout)about).hideTab();

                                    if (images != null)
                                        ((ProfileImages)images).hideTab();

                                    if (imgurComments != null)
                                        ((ProfileImgurComments)imgurComments).showTab();

                                    if (comments != null)
                                        ((ProfileComments)comments).hideTab();

                                    if (galleryFavourites != null)
                                        ((ProfileGalleryFavourites)galleryFavourites).hideTab();

                                    if (friends != null)
                                        ((ProfileFriends)friends).hideTab();
                                    break;

                                case "Comments":
                                    if (about != null)
                                        ((ProfileAbout)about).hideTab();

                                    if (images != null)
                                        ((ProfileImages)images).hideTab();

                                    if (imgurComments != null)
                                        ((ProfileImgurComments)imgurComments).hideTab();

                                    if (comments != null)
                                        ((ProfileComments)comments).showTab();

                                    if (galleryFavourites != null)
                                        ((ProfileGalleryFavourites)galleryFavourites).hideTab();

                                    if (friends != null)
                                        ((ProfileFriends)friends).hideTab();
                                    break;

                                case "Gallery Favourites":
                                    if (about != null)
                                        ((ProfileAbout)about).hideTab();

                                    if (images != null)
                                        ((ProfileImages)images).hideTab();

                                    if (imgurComments != null)
                                        ((ProfileImgurComments)imgurComments).hideTab();

                                    if (comments != null)
                                        ((ProfileComments)comments).hideTab();

                                    if (galleryFavourites != null)
                                        ((ProfileGalleryFavourites)galleryFavourites).showTab();

                                    if (friends != null)
                                        ((ProfileFriends)friends).hideTab();
                                    break;

                                case "Friends":
                                    if (about != null)
                                        ((ProfileAbout)about).hideTab();

                                    if (images != null)
                                        ((ProfileImages)images).hideTab();

                                    if (imgurComments != null)
                                        ((ProfileImgurComments)imgurComments).hideTab();

                                    if (comments != null)
                                        ((ProfileComments)comments).hideTab();

                                    if (galleryFavourites != null)
                                        ((ProfileGalleryFavourites)galleryFavourites).hideTab();

                                    if (friends != null)
                                        ((ProfileFriends)friends).showTab();
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });

            // About is always the first page. For example, a private profile gets one page and one
            // tab, while a public profile gets About, Images, Comments and Friends in that order.
            fragmentMap.put("About", new ProfileAbout());
            fragmentList.add(fragmentMap.get("About"));

            // Each map entry is added to the list right after it is put, so the list order and the
            // map's insertion order stay the same.
            if (!profile.isProfilePrivate()) {
                fragmentMap.put("Images", new ProfileImages());
                fragmentList.add(fragmentMap.get("Images"));

                fragmentMap.put("Comments", new ProfileComments());
                fragmentList.add(fragmentMap.get("Comments"));

                fragmentMap.put("Friends", new ProfileFriends());
                fragmentList.add(fragmentMap.get("Friends"));
            }
            // Stores the page map on the session. The tabs below are then built from the map the
            // session returns.
            session.setFragments(fragmentMap);

            for (Map.Entry<String, Fragment> entry : session.getFragments().entrySet()) {
                // The key becomes the tab text, and onTabSelected copies it into currentTab. The
                // keys must therefore match the case labels in the page listener exactly.
                String tabName = entry.getKey();

                // Tabs are added in map order, so each tab's position is the index of its page in
                // fragmentList.
                ActionBar.Tab tab = actionBar.newTab();
                tab.setText(tabName);
                tab.setTabListener(new ActionBar.TabListener() {
                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                        // Records the selected title for the page listener, then moves the pager
                        // to the page at the same index.
                        currentTab = tab.getText().toString();
                        viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                    }

                    @Override
                    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                    }
                });
                actionBar.addTab(tab);
            }

            // Tells the adapter that the page list has grown from empty.
            pagerAdapter.notifyDataSetChanged();

            // The profile now exists, so the friend menu item can be labelled.
            updateFriendMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Close the progress dialog if open
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Labels the friend item from the profile flags: accepted gives "Remove friend"; a pending
     * request gives "Cancel friend request" if the logged-in user sent it, otherwise "Accept
     * friend request"; no relation gives "Add friend". For example, after sendFriendRequest
     * succeeds, the requested flag is true and the requester uid equals this account's id, so the
     * item reads "Cancel friend request".
     */
    private void updateFriendMenu() {
        // Set up menu item
        if (!profile.getUsername().equals(session.getAccount(context).getUsername()) && !profile.isProfilePrivate()) {
            // If they are already a friend, update the menu to offer removal
            if (profile.isFriendAccepted()) {
                addFriendItem.setTitle("Remove friend");
                addFriendItem.setIcon(R.drawable.icon_remove_friend);

            // If they have a pending request, update the menu to offer cancelling the request
            } else if (profile.isFriendRequested()) {
                // If the request has come from the current user, update the menu to offer cancellation
                if (profile.getFriendRequestedUid() == Integer.valueOf(session.getAccount(context).getUserId())) {
                    addFriendItem.setTitle("Cancel friend request");
                    addFriendItem.setIcon(R.drawable.icon_remove_friend);

                // Otherwise update the menu to offer acceptance
                } else {
                    addFriendItem.setTitle("Accept friend request");
                    addFriendItem.setIcon(R.drawable.icon_add_friend);
                }

            // Otherwise, offer to send a friend request
            } else {
                addFriendItem.setTitle("Add friend");
                addFriendItem.setIcon(R.drawable.icon_add_friend);
            }

        // Otherwise hide the option completely
        } else {
            // On the user's own profile, or on a private one, both the friend item and the send
            // message item are hidden.
            addFriendItem.setVisible(false);
            sendMessageItem.setVisible(false);
        }
    }

    /**
     * Returns false when the layout has no banner view, otherwise whatever AppUtils.loadAd
     * returns. onCreate ignores the result.
     */
    private boolean loadAdBanner() {
        adBanner = (AdView)findViewById(R.id.av_banner);

        if (adBanner == null) {
            Log.e(this.getClass().getName(), "Could not get 'adBanner'");
            return false;
        } else {
            return AppUtils.loadAd(context, adBanner);
        }
    }

    // Fetch the user's details
    private void fetchUserDetails() {
        // Open the progress dialog if not open
        try {
            // Showing the dialog is wrapped in its own try block, so a failure here does not stop
            // the request below.
            progressDialog.setMessage("Getting user details...");
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Request the profile for this username
        app.getServerApi().getProfile(activity, username, new ApiCallback() {
            @Override
            public void onResponse(String identifier, JSONObject response, String error) {
                // Calls the base callback before handling the result.
                super.onResponse(identifier, response, error);

                // An empty message means success. Any other value is shown as a toast, and the
                // screen is then closed.
                String message = "";
                // A reported error takes priority over any response body.
                if (AppUtils.isNotEmpty(error)) {
                    message = "There was a problem getting details for this user, please try again";
                } else if (response != null) {
                    // A response without a "data" value leaves the message empty. The screen then
                    // stays open with no pages and no toast.
                    handleProfileResponse(response);
                } else {
                    message = "There was a problem getting details for this user, please try again";
                }

                // Close the progress dialog if open
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // Display any error messages as toasts
                if (AppUtils.isNotEmpty(message)) {
                    AppUtils.showToast(context, message, Toast.LENGTH_LONG);
                    // A failed load closes the screen rather than leaving an empty profile.
                    finish();
                }
            }
        });
    }

    /**
     * Clears the profile on both the activity and the session first, so a failed parse leaves
     * profile null. The menu handlers check for null before they act.
     */
    private void handleProfileResponse(JSONObject response) {
        try {
            profile = null;
            session.setViewedProfile(null);

            // Update the profile if 'data'
            if (AppUtils.hasValue(response, "data")) {
                // Logs the full response at debug level.
                Log.d("Profile JSON", response.toString());

                // The "data" value is passed as a string to the UserProfile constructor for
                // parsing.
                profile = new UserProfile(context, response.getString("data"));
                session.setViewedProfile(profile);
                // Pages are built only after the profile is set, because setupTabs reads it.
                setupTabs();
            }
        } catch (Exception ex) {
            // A parse or setup failure shows the same message as a failed request and closes the
            // screen.
            ex.printStackTrace();
            AppUtils.showToast(context, "There was a problem getting details for this user, please try again", Toast.LENGTH_LONG);
            finish();
        }
    }

    /**
     * Uses the same branches as updateFriendMenu, so the question matches the menu label. Only
     * "Yes" makes a server call; "No" has no listener and only closes the dialog. The caller
     * checks that profile is not null.
     */
    private void showFriendDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (profile.isFriendAccepted()) {
            builder.setMessage("Remove " + profile.getUsername() + " as a friend?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    removeFriend();
                }
            });

        } else if (profile.isFriendRequested()) {
            // Build the alert message
            if (profile.getFriendRequestedUid() == Integer.valueOf(session.getAccount(context).getUserId())) {
                builder.setMessage("Cancel your friend request to " + profile.getUsername() + "?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelFriendRequest();
                    }
                });
            } else {
                builder.setMessage("Accept friend request from " + profile.getUsername() + "?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        acceptFriendRequest();
                    }
                });
            }

        } else {
            builder.setMessage("Send " + profile.getUsername() + " a friend request?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendFriendRequest();
                }
            });
        }
        // A null listener means "No" only closes the dialog.
        builder.setNegativeButton("No", null);

        builder.show();
    }

    /**
     * The profile flags change only when the call succeeds. The response body is checked only for
     * null, and a toast is shown whether the call succeeds or fails.
     */
    private void sendFriendRequest() {
        app.getServerApi().sendFriendRequest(activity, profile.getId(), new ApiCallback() {
            @Override
            public void onResponse(String identifier, JSONObject response, String error) {
                super.onResponse(identifier, response, error);

                String message = "";
                if (AppUtils.isNotEmpty(error)) {
                    message = "There was a problem sending the friend request, please try again";
                } else if (response != null) {
                    message = "Friend request successfully sent";

                    // Set that the profile's user is pending, update menu
                    profile.setFriendRequested(true);
                    // Recording this account as the requester makes updateFriendMenu offer
                    // cancellation next.
                    profile.setFriendRequestedUid(Integer.valueOf(session.getAccount(context).getUserId()));
                    updateFriendMenu();
                } else {
                    message = "There was a problem sending the friend request, please try again";
                }
                AppUtils.showToast(context, message, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * On success, sets accepted and clears requested, so updateFriendMenu next shows "Remove
     * friend".
     */
    private void acceptFriendRequest() {
        app.getServerApi().confirmFriendRequest(activity, profile.getId(), new ApiCallback() {
            @Override
            public void onResponse(String identifier, JSONObject response, String error) {
                super.onResponse(identifier, response, error);

                String message = "";
                if (AppUtils.isNotEmpty(error)) {
                    message = "There was a problem accepting the friend request, please try again";
                } else if (response != null) {
                    message = "Friend request successfully accepted";

                    // Set that the profile's user is a friend, update menu
                    profile.setFriendAccepted(true);
                    profile.setFriendRequested(false);
                    updateFriendMenu();
                } else {
                    message = "There was a problem accepting the friend request, please try again";
                }
                AppUtils.showToast(context, message, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * On success, clears both flags, so updateFriendMenu falls through to "Add friend".
     */
    private void cancelFriendRequest() {
        app.getServerApi().cancelFriendRequest(activity, profile.getId(), new ApiCallback() {
            @Override
            public void onResponse(String identifier, JSONObject response, String error) {
                super.onResponse(identifier, response, error);

                String message = "";
                if (AppUtils.isNotEmpty(error)) {
                    message = "There was a problem canceling the friend request, please try again";
                } else if (response != null) {
                    message = "Friend request successfully canceled";

                    // Set that the profiles user is not a friend and no friend request is pending, update menu
                    profile.setFriendAccepted(false);
                    profile.setFriendRequested(false);
                    updateFriendMenu();
                } else {
                    message = "There was a problem canceling the friend request, please try again";
                }
                AppUtils.showToast(context, message, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * On success, clears both flags, as cancelFriendRequest does, so the item returns to "Add
     * friend".
     */
    private void removeFriend() {
        app.getServerApi().removeFriend(activity, profile.getId(), new ApiCallback() {
            @Override
            public void onResponse(String identifier, JSONObject response, String error) {
                super.onResponse(identifier, response, error);

                String message = "";
                if (AppUtils.isNotEmpty(error)) {
                    message = "There was a problem removing the user from your friends, please try again";
                } else if (response != null) {
                    message = "User successfully removed from your friends";

                    // Set that the profiles user is not a friend and no friend request is pending, update menu
                    profile.setFriendAccepted(false);
                    profile.setFriendRequested(false);
                    updateFriendMenu();
                } else {
                    message = "There was a problem removing the user from your friends, please try again";
                }
                AppUtils.showToast(context, message, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Called from onResume. Before the menu exists both indicator methods do nothing, because
     * messagesItem is still null.
     */
    public void updateMessageIcon() {
        // Any unread count above zero switches to the unread icon; zero switches back to the plain
        // icon.
        if (AppUtils.getUnreadCount(context) > 0)
            showUnreadIndicator();
        else
            clearUnreadIndicator();
    }

    private void clearUnreadIndicator() {
        if (messagesItem != null)
            messagesItem.setIcon(R.drawable.icon_holo_dark_messages);
    }

    private void showUnreadIndicator() {
        if (messagesItem != null)
            messagesItem.setIcon(R.drawable.icon_holo_dark_messages_unread);
    }

    /**
     * Stores the menu items in fields for updateFriendMenu and the unread indicator methods.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile, menu);

        // The messaging item gets its icon from updateMessageIcon, through the two indicator
        // methods.
        messagesItem = menu.findItem(R.id.messaging);
        sendMessageItem = menu.findItem(R.id.send_message);
        addFriendItem = menu.findItem(R.id.add_friend);

        // Passes this activity to AppUtils.refreshViews after the menu items are stored.
        AppUtils.refreshViews(activity);

        return true;
    }

    // Set callbacks for menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home button finishes this screen rather than starting a parent activity.
            case android.R.id.home:
                finish();
                return true;

            case R.id.messaging:
                Intent messagesIntent = new Intent(context, PrivateConversations.class);
                // Marks the conversation list as opened from an activity.
                messagesIntent.putExtra("source_type", "activity");
                startActivity(messagesIntent);
                return true;

            case R.id.notifications:
                startActivity(new Intent(this, Notifications.class));
                return true;

            case R.id.send_message:
                // Get the opposite user for this conversation, known once the profile has arrived
                String conversantUsername = profile != null ? profile.getUsername() : null;

                // Only open the messages if the username is known
                if (AppUtils.isNotEmpty(conversantUsername)) {
                    Intent privateMessageIntent = new Intent(context, PrivateMessages.class);
                    privateMessageIntent.putExtra("conversant_username", conversantUsername);

                    // Set the identifier and id if it exists
                    Conversation conversation = app.getMessageStore().getConversationByUsername(conversantUsername);
                    if (conversation != null) {
                        privateMessageIntent.putExtra("conversant_id", conversation.getOpposite());
                        privateMessageIntent.putExtra("conversation_identifier", conversation.getIdentifier());
                    }

                    // Marks the message screen as opened from an activity, as the conversation
                    // list is.
                    privateMessageIntent.putExtra("source_type", "activity");
                    startActivity(privateMessageIntent);

                } else {
                    // Reached when the profile has not loaded or has no username.
                    AppUtils.showToast(context, "There was a problem opening this user's messages, please try again", Toast.LENGTH_LONG);
                }
                return true;

            case R.id.add_friend:
                // The dialog needs the profile, which is there once the details have loaded
                if (profile != null)
                    showFriendDialog();
                return true;
        }
        // Items not handled above are passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers this screen as the active one, then refreshes the unread icon, which may have
     * changed while the screen was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Track the currently active activity
        AppUtils.trackActivity(this, true);

        // Update the message icon
        updateMessageIcon();
    }

    /**
     * Undoes the registration made in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Clear the currently active activity
        AppUtils.trackActivity(this, false);
    }
}
