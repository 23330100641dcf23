/*
 * Shows one meetup as a set of swipeable tabs, with an attend or unattend action in the menu.
 * onCreate resolves the meetup slug from the intent or the session, and loadDetails then requests
 * the meetup from the server. Only a response with no error and a non-null result reaches
 * parseDetails, which builds the Event and then calls setupTabs, so the tabs and the attend icon
 * appear only after the network call. Tab clicks and swipes are kept in step through the ViewPager
 * and the action bar tabs. The static currentTab decides which tab fragment is set up or resumed
 * while the others are torn down or paused. The progress dialog shown by loadDetails is dismissed
 * on every outcome of the response.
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
import com.ralrevan.fragments.MeetupAbout;
import com.ralrevan.fragments.MeetupAttendees;
import com.ralrevan.fragments.MeetupComments;
import com.ralrevan.fragments.MeetupImages;
import com.ralrevan.fragments.MeetupMap;
import com.ralrevan.models.Event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen for a single meetup. The fields below are filled during onCreate before loadDetails
 * starts the request, and meetup holds the parsed Event only once parseDetails succeeds.
 */
public class MeetupDetails extends AppCompatActivity {

    Context context;
    Activity activity;
    RalreVan app;
    ProgressDialog progressDialog;
    SessionState dataManager;
    Event meetup;

    /**
     * Set to the most recently created screen in onCreate, giving other code a static handle to
     * it.
     */
    public static MeetupDetails instance;
    /**
     * Title of the tab the user last picked. The tab listener writes it and onPageSelected reads
     * it. Because it is static, it keeps its value across instances of this screen.
     */
    public static String currentTab;
    /**
     * Starts empty and is replaced in initContext by the intent extra or by the session meetup's
     * slug.
     */
    String meetupSlug = "";

    ActionBar actionBar;
    MenuItem messagingItem, attendItem;

    ViewPager viewPager;
    TabFragmentAdapter pagerAdapter;
    /**
     * The same list object is handed to the pager adapter in initContext. setupTabs appends to it
     * and then notifies the adapter.
     */
    ArrayList<Fragment> fragmentList = new ArrayList<>();
    /**
     * Insertion-ordered, so the map's order gives both the action bar tab positions and the pager
     * page positions.
     */
    LinkedHashMap<String, Fragment> tabFragments = new LinkedHashMap<>();

    AdView adBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_view_meetup);

        instance = MeetupDetails.this;
        initContext();
        initViews();
        setupAdBanner();
        loadDetails();
    }

    /**
     * Any exception during setup closes the screen, because the later steps dereference app,
     * dataManager and the dialog.
     */
    private void initContext() {
        try {
            activity = MeetupDetails.this;
            context = MeetupDetails.this;
            app = (RalreVan) context.getApplicationContext();
            dataManager = app.getUserSession();

            pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), fragmentList);
            progressDialog = new ProgressDialog(context);
            // The back key can cancel the dialog, but a touch outside it cannot.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);

            // The intent extra wins. Only when it is missing or empty does the session's stored
            // meetup supply the slug, and if that meetup is null the slug stays as read from the
            // intent.
            meetupSlug = getIntent().getStringExtra("MEETUP_SLUG");
            if (!AppUtils.isNotEmpty(meetupSlug)) {
                meetup = dataManager.getMeetup();
                if (meetup != null) {
                    meetupSlug = meetup.getSlug();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    private void initViews() {
        try {
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setHomeButtonEnabled(false);
                // Tab navigation mode is what lets setupTabs add action bar tabs that mirror the
                // pager pages.
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            }

            viewPager = (ViewPager) findViewById(R.id.vp_meetup);
            // A limit of 20 keeps every page of this pager (four at most) alive, so the fragments
            // cast in onPageSelected stay instantiated while off screen.
            viewPager.setOffscreenPageLimit(20);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    /**
     * Runs only after the meetup is parsed. It wires the page listener, builds the tab map,
     * mirrors the map into the action bar and the pager list, and then sets the attend item from
     * the meetup.
     */
    private void setupTabs() {
        try {
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Mirrors a swipe onto the action bar tab, so both controls show the same
                    // position.
                    actionBar.setSelectedNavigationItem(position);
                    // Nothing is set up or paused until a tab has been picked through the tab
                    // listener, the only place currentTab is written.
                    if (!currentTab.equals("")) {
                        // Every fragment is looked up by title, and a title missing from the map
                        // yields null so its calls are skipped. setupTabs never puts an "Images"
                        // entry, so images is null here.
                        Fragment about = tabFragments.get("About");
                        Fragment map = tabFragments.get("Map");
                        Fragment comments = tabFragments.get("Comments");
                        Fragment whosGoing = tabFragments.get("Who's Going");
                        Fragment images = tabFragments.get("Images");
                        // Acts only when the picked title names a fragment in the map. For
                        // example, "Map" for a meetup whose type is not 1 gives null, and nothing
                        // changes.
                        Fragment curFrag = tabFragments.get(currentTab);
                        if (curFrag != null) {
                            switch (currentTab) {
                                // In every case below, Map and Images are paused unless they are
                                // the current tab, and About, Comments and Who's Going are torn
                                // down unless they are current.
                                case "About": {
                                    if (about != null) ((MeetupAbout) about).onSetup();
                                    if (map != null) ((MeetupMap) map).onPauseHook();
                                    if (comments != null) ((MeetupComments) comments).onTeardown();
                                    if (whosGoing != null) ((MeetupAttendees) whosGoing).onTeardown();
                                    if (images != null) ((MeetupImages) images).onPauseHook();
                                    break;
                                }
                                case "Map": {
                                    if (about != null) ((MeetupAbout) about).onTeardown();
                                    if (map != null) ((MeetupMap) map).onResumeHook();
                                    if (comments != null) ((MeetupComments) comments).onTeardown();
                                    if (whosGoing != null) ((MeetupAttendees) whosGoing).onTeardown();
                                    if (images != null) ((MeetupImages) images).onPauseHook();
                                    break;
                                }
                                case "Comments": {
                                    if (about != null) ((MeetupAbout) about).onTeardown();
                                    if (map != null) ((MeetupMap) map).onPauseHook();
                                    if (comments != null) ((MeetupComments) comments).onSetup();
                                    if (whosGoing != null) ((MeetupAttendees) whosGoing).onTeardown();
                                    if (images != null) ((MeetupImages) images).onPauseHook();
                                    break;
                                }
                                case "Who's Going": {
                                    if (about != null) ((MeetupAbout) about).onTeardown();
                                    if (map != null) ((MeetupMap) map).onPauseHook();
                                    if (comments != null) ((MeetupComments) comments).onTeardown();
                                    if (whosGoing != null) ((MeetupAttendees) whosGoing).onSetup();
                                    if (images != null) ((MeetupImages) images).onPauseHook();
                                    break;
                                }
                                case "Images": {
                                    if (about != null) ((MeetupAbout) about).onTeardown();
                                    if (map != null) ((MeetupMap) map).onPauseHook();
                                    if (comments != null) ((MeetupComments) comments).onTeardown();
                                    if (whosGoing != null) ((MeetupAttendees) whosGoing).onTeardown();
                                    if (images != null) ((MeetupImages) images).onResumeHook();
                                    break;
                                }
                            }
                        }
                    }
                }
            });

            tabFragments.put("About", new MeetupAbout());
            // Only type 1 meetups get a Map tab, so the positions shift. With a map the tabs are
            // About 0, Map 1, Comments 2, Who's Going 3; without it Comments is 1 and Who's Going
            // is 2.
            if (meetup.getType() == 1) tabFragments.put("Map", new MeetupMap());
            tabFragments.put("Comments", new MeetupComments());
            tabFragments.put("Who's Going", new MeetupAttendees());
            // The map is stored in the session, and the loop below reads it back from there.
            dataManager.setCachedFragments(tabFragments);

            for (Map.Entry<String, Fragment> entry : dataManager.getCachedFragments().entrySet()) {
                String tabTitle = entry.getKey();
                // The page and the tab are added in the same iteration, which keeps each tab's
                // index equal to its page index.
                fragmentList.add(entry.getValue());
                ActionBar.Tab actionTab = actionBar.newTab();
                actionTab.setText(tabTitle);
                actionTab.setTabListener(new ActionBar.TabListener() {
                    @Override
                    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                        // currentTab is written before the pager moves, so onPageSelected, which
                        // setCurrentItem triggers, reads the newly picked title.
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
                actionBar.addTab(actionTab);
            }
            // The adapter was given fragmentList while it was still empty, so it must be told that
            // the list has grown.
            pagerAdapter.notifyDataSetChanged();

            // attendItem is assigned in onCreateOptionsMenu, so this step needs the menu to exist
            // before the details arrive. When the account is the organizer, the attend action is
            // hidden.
            if (meetup.getOrganizer().getId().equals(dataManager.getAccount(context).getId())) {
                attendItem.setVisible(false);
            }
            else {
                // The item offers the opposite of the current state: an attended meetup shows the
                // cancel icon and the unattend title.
                if (meetup.isAttended()) {
                    attendItem.setIcon(R.drawable.icon_cancel);
                    attendItem.setTitle(R.string.unattend);
                }
                else {
                    attendItem.setIcon(R.drawable.icon_attend_meetup);
                    attendItem.setTitle(R.string.attend);
                }
            }
        }
        catch (Exception ex) {
            // A failure here is only logged, and whatever tabs were already added stay in place.
            ex.printStackTrace();
        }

        // Dismissed whether or not the tabs were built.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns whether AppUtils.loadAd reported success. A layout without the banner view is logged
     * and gives false, and onCreate ignores the result.
     */
    private boolean setupAdBanner() {
        boolean success = false;

        adBanner = (AdView) findViewById(R.id.av_banner);
        if (adBanner == null) {
            Log.e(getClass().getName(), "Could not get 'adBanner'");
        }
        else {
            success = AppUtils.loadAd(context, adBanner);
        }

        return success;
    }

    private void loadDetails() {
        try {
            // Shown before the request starts. A failure to show it is logged and does not stop
            // the request.
            progressDialog.setMessage("Getting meetup details...");
            progressDialog.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // An empty slug, which happens when neither the intent nor the session's meetup supply
        // one, is still passed to the server call.
        app.getServerApi().getMeetup(activity, meetupSlug, new ApiCallback() {
            @Override
            public void onResponse(String method, JSONObject result, String ex) {
                super.onResponse(method, result, ex);

                String message = "";
                // There are three outcomes. An error string or a null result sets the message,
                // which shows a toast and closes the screen; otherwise parseDetails builds the
                // screen.
                if (AppUtils.isNotEmpty(ex)) {
                    message = "There was a problem getting details for this meetup, please try again";
                }
                else if (result != null) {
                    parseDetails(result);
                }
                else {
                    message = "There was a problem getting details for this meetup, please try again";
                }

                // The dialog is dismissed before any toast, on every outcome.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (AppUtils.isNotEmpty(message)) {
                    AppUtils.showToast(context, message, Toast.LENGTH_LONG);
                    finish();
                }
            }
        });
    }

    /**
     * Clears the stored meetup first, so a response without "data" leaves both the field and the
     * session's meetup as null and builds no tabs.
     */
    private void parseDetails(JSONObject json) {
        try {
            meetup = null;
            dataManager.setMeetup(null);
            if (AppUtils.hasValue(json, "data")) {
                Log.d("Meetup JSON", json.toString());
                // The "data" value is read as a string and passed to the Event constructor. A
                // parsing failure shows the same error as a failed request and closes the screen,
                // but setupTabs catches its own exceptions, so those never reach this handler.
                meetup = new Event(context, json.getString("data"));
                dataManager.setMeetup(meetup);
                setupTabs();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showToast(context, "There was a problem getting details for this meetup, please try again", Toast.LENGTH_LONG);
            finish();
        }
    }

    /**
     * Asks the user to confirm the action opposite to meetup.isAttending(). "No" only closes the
     * dialog, and "Yes" starts the matching server call.
     */
    private void showAttendDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (meetup.isAttending()) {
            builder.setMessage("Stop attending " + meetup.getName() + "?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    unattendMeetup();
                }
            });
        }
        else {
            builder.setMessage("Attend " + meetup.getName() + "?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    attendMeetup();
                }
            });
        }
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * A result that is non-null and comes with no error string switches the menu to the unattend
     * state and marks the local meetup as attending, so the next dialog offers to stop attending.
     * On failure both are left unchanged.
     */
    private void attendMeetup() {
        app.getServerApi().attendMeetup(activity, meetup.getSlug(), new ApiCallback() {
            @Override
            public void onResponse(String method, JSONObject result, String ex) {
                super.onResponse(method, result, ex);
                String message = "";
                if (AppUtils.isNotEmpty(ex)) {
                    message = "There was a problem adding you to this meetup, please try again";
                }
                else if (result != null) {
                    message = "You are now attending this meetup";
                    attendItem.setIcon(R.drawable.icon_cancel);
                    attendItem.setTitle(R.string.unattend);
                    meetup.setAttending(true);
                }
                else {
                    message = "There was a problem adding you to this meetup, please try again";
                }

                if (AppUtils.isNotEmpty(message)) {
                    AppUtils.showToast(context, message, Toast.LENGTH_LONG);
                }
            }
        });
    }

    private void unattendMeetup() {
        // Mirror of attendMeetup: success switches the menu back to the attend state and clears
        // the attending flag.
        app.getServerApi().unattendMeetup(activity, meetup.getSlug(), new ApiCallback() {
            @Override
            public void onResponse(String method, JSONObject result, String ex) {
                super.onResponse(method, result, ex);
                String message = "";
                if (AppUtils.isNotEmpty(ex)) {
                    message = "There was a problem removing you from this meetup, please try again";
                }
                else if (result != null) {
                    message = "You were removed from this meetup";
                    attendItem.setIcon(R.drawable.icon_attend_meetup);
                    attendItem.setTitle(R.string.attend);
                    meetup.setAttending(false);
                }
                else {
                    message = "There was a problem removing you from this meetup, please try again";
                }

                if (AppUtils.isNotEmpty(message)) {
                    AppUtils.showToast(context, message, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Any unread count above zero picks the unread icon. Before the menu is created messagingItem
     * is null, and both icon helpers do nothing.
     */
    public void updateMessagesIcon() {
        int unreadCount = AppUtils.getUnreadCount(context);
        if (unreadCount > 0) {
            showUnreadIcon();
        }
        else {
            showMessagesIcon();
        }
    }

    private void showMessagesIcon() {
        if (messagingItem != null) {
            messagingItem.setIcon(R.drawable.icon_holo_dark_messages);
        }
    }

    private void showUnreadIcon() {
        if (messagingItem != null) {
            messagingItem.setIcon(R.drawable.icon_holo_dark_messages_unread);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.meetup, menu);
        // References to both items are kept so that setupTabs, the attend callbacks and
        // updateMessagesIcon can change them later.
        messagingItem = menu.findItem(R.id.messaging);
        attendItem = menu.findItem(R.id.attend);
        AppUtils.refreshViews(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case R.id.messaging: {
                Intent messagingIntent = new Intent(context, PrivateConversations.class);
                // Tells the conversations screen that it was opened from an activity.
                messagingIntent.putExtra("source_type", "activity");
                startActivity(messagingIntent);
                processed = true;
                break;
            }
            case R.id.notifications: {
                Intent notificationsIntent = new Intent(MeetupDetails.this, Notifications.class);
                startActivity(notificationsIntent);
                processed = true;
                break;
            }
            case R.id.attend: {
                // The dialog needs the meetup, which is there once the details have loaded
                if (meetup != null) {
                    showAttendDialog();
                }
                // The tap is consumed even when the meetup is not loaded yet, so it does nothing
                // rather than falling through to the superclass.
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
        // The messages icon is refreshed each time the screen returns.
        AppUtils.trackActivity(this, true);
        updateMessagesIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.trackActivity(this, false);
    }

}
