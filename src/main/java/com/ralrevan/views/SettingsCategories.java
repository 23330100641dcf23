/*
 * A settings hub that sends taps on each row to its own settings screen. onCreate inflates the
 * layout, then initState binds the activity, application and session and sets up the action bar,
 * and setupListeners finds each row and attaches a click handler. The general, chat, profile and
 * subscription rows open their screens directly. The viewed-you row first checks the "show_viewed"
 * subscription feature and otherwise offers an upgrade. Logout goes through a confirmation dialog.
 * onResume and onPause report the screen to AppUtils.trackActivity as it enters and leaves the
 * foreground.
 */
package com.ralrevan.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;

public class SettingsCategories extends AppCompatActivity {

    // Activity
    Activity activity;
    Context context;
    RalreVan app;

    // Helpers
    SessionState accountManager;

    // Views
    ActionBar actionBar;
    TextView generalSettings;
    TextView chatSettings;
    TextView profileSettings;
    TextView subscriptionSettings;
    RelativeLayout viewedYouLayout;
    RelativeLayout logoutLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupListeners runs, because findViewById returns null
        // until then and the setOnClickListener calls would throw.
        setContentView(R.layout.screen_settings_categories);

        // Initialise the state
        initState();

        // Initialise the listeners
        setupListeners();
    }


    /**
     * Initialise the state
     *
     * @return boolean
     */
    private boolean initState() {
        // Activity
        activity = this;
        context = this;
        // The cast only succeeds when the application class is RalreVan; any other application
        // object throws ClassCastException here.
        app = (RalreVan) context.getApplicationContext();

        // Session
        accountManager = app.getUserSession();

        // Set up the action bar.
        actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, and then the title,
        // icon and Up arrow are skipped.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            // A tap on the Up arrow reaches onOptionsItemSelected as android.R.id.home, which
            // closes this screen.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Settings");
            actionBar.setIcon(getResources().getDrawable(R.drawable.icon_holo_dark_settings));
        }

        // Always returns true, and onCreate ignores the result.
        return true;
    }


    /**
     * Setup the listeners
     *
     * @return boolean
     */
    private boolean setupListeners() {
        // General Settings
        generalSettings = (TextView) findViewById(R.id.tv_settings_general);
        generalSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SettingsGeneral.class);
                startActivity(intent);
            }
        });

        // Chat Settings
        chatSettings = (TextView) findViewById(R.id.tv_settings_chat);
        chatSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SettingsChat.class);
                startActivity(intent);
            }
        });

        // Profile Settings
        profileSettings = (TextView) findViewById(R.id.tv_settings_edit_my_profile);
        profileSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SettingsProfile.class);
                startActivity(intent);
            }
        });

        // Manage subscriptions
        subscriptionSettings = (TextView) findViewById(R.id.tv_settings_manage_my_subscription);
        subscriptionSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SettingsSubscription.class);
                startActivity(intent);
            }
        });

        // Who viewed you
        viewedYouLayout = (RelativeLayout) findViewById(R.id.rl_settings_viewed_you);
        viewedYouLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The feature is checked on every tap rather than once at setup, so the outcome
                // follows the subscription state at the moment of the tap.
                if (AppUtils.hasSubscriptionFeature(context, "show_viewed")) {
                    // Show those that viewed you
                    Intent intent = new Intent(context, ViewedYou.class);
                    startActivity(intent);
                } else {
                    // Show an upgrade
                    AppUtils.showUpgradeDialog(activity, "Upgrade?", "This is a PRO subscription only feature, would you like to upgrade?");
                }
            }
        });

        // Logout
        logoutLayout = (RelativeLayout) findViewById(R.id.rl_settings_logout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showLogoutDialog();
            }
        });

        return true;
    }


    /**
     * Show logout dialog
     */
    private void showLogoutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Logout?");
        builder.setMessage("Are you sure you want to log out?");

        builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Now logout
                AppUtils.logout(activity, true);
            }
        });

        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                // finish() pops this screen and returns to whatever activity is beneath it on the
                // back stack.
                finish();
                return true;

            default:
                // Do nothing
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Paired with onPause, which passes false, so the tracking covers exactly the time this screen
     * is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set the current activity
        AppUtils.trackActivity(this, true);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Remove the current activity
        AppUtils.trackActivity(this, false);
    }
}
