/*
 * Greets the logged-in account by username and, when the user continues, posts welcomed=1 to the
 * server. A successful answer marks the account object welcomed, opens Home and closes this
 * screen, while a failed one re-enables the button and shows a toast so the user can try again.
 */
package com.ralrevan.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.models.User;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Greets a new account once. Going on tells the server the welcome was seen, then opens Home.
 */
public class Welcome extends AppCompatActivity {

    Activity activity;
    Context context;
    RalreVan app;

    Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_welcome);

        activity = this;
        context = this;
        app = (RalreVan) context.getApplicationContext();

        // May be null, in which case the title keeps the layout's text and no welcomed flag is
        // set; it is final so the callback below can read it.
        final User account = app.getUserSession().getAccount(context);
        if (account != null) {
            ((TextView) findViewById(R.id.tv_welcome_title)).setText("Welcome, " + account.getUsername() + "!");
        }

        continueButton = (Button) findViewById(R.id.btn_welcome_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled so repeated taps cannot send a second save while the first is pending.
                continueButton.setEnabled(false);

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("welcomed", "1");
                app.getServerApi().saveWelcome(activity, params, new ApiCallback() {
                    @Override
                    public void onResponse(String url, JSONObject response, String error) {
                        super.onResponse(url, response, error);

                        // Only an error text or a missing response counts as failure; the body is
                        // not inspected, so any non-null response without an error goes on to
                        // Home.
                        if (AppUtils.isNotEmpty(error) || response == null) {
                            continueButton.setEnabled(true);
                            AppUtils.showToast(context, "There was a problem saving your welcome, please try again", Toast.LENGTH_LONG);
                        } else {
                            if (account != null) {
                                account.welcomed = true;
                            }
                            startActivity(new Intent(context, Home.class));
                            // Finishing removes this screen, so going back from Home does not show
                            // the welcome again.
                            finish();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.trackActivity(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.trackActivity(this, false);
    }
}
