/*
 * Fetches the users who viewed the current user's profile and shows each as a username over a time
 * in a two-line list, where tapping a row opens ProfileDetails for that username. onCreate binds
 * one SimpleAdapter to the viewers list and starts loadViewers, whose callback refills that same
 * list in place and notifies the adapter, so the adapter and the click handler read the same rows.
 * A progress bar shows while the request runs, and afterwards either the rows or a message are
 * shown.
 */
package com.ralrevan.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists who viewed the user's profile, in the server's order (newest first). A row opens that
 * user's profile.
 */
public class ViewedYou extends AppCompatActivity {

    Activity activity;
    Context context;
    RalreVan app;

    ListView viewerList;
    ProgressBar loadingView;
    TextView messageView;

    /**
     * Rows shared by the adapter and the click handler, each map keyed by "username" and
     * "datetime"; the adapter holds this reference, so the list is refilled in place rather than
     * replaced.
     */
    ArrayList<HashMap<String, String>> viewers = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_viewed_you);
        setTitle("Who viewed you");

        activity = this;
        context = this;
        app = (RalreVan) context.getApplicationContext();

        viewerList = (ListView) findViewById(R.id.lv_viewed_you);
        loadingView = (ProgressBar) findViewById(R.id.pb_loading);
        messageView = (TextView) findViewById(R.id.tv_message);

        // Binds "username" to text1 and "datetime" to text2 of the platform's two-line row layout.
        viewerList.setAdapter(new SimpleAdapter(context, viewers, android.R.layout.simple_list_item_2,
                new String[] { "username", "datetime" }, new int[] { android.R.id.text1, android.R.id.text2 }));
        viewerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ProfileDetails.class);
                // The adapter shows viewers unfiltered and in order, so the clicked position
                // indexes the same row here.
                intent.putExtra("USER_USERNAME", viewers.get(position).get("username"));
                startActivity(intent);
            }
        });

        loadViewers();
    }

    private void loadViewers() {
        loadingView.setVisibility(View.VISIBLE);
        // Hides any message left from an earlier result before the new request starts.
        messageView.setVisibility(View.GONE);

        app.getServerApi().getRecentlyViewed(activity, new ApiCallback() {
            @Override
            public void onResponse(String url, JSONObject response, String error) {
                super.onResponse(url, response, error);
                // The progress bar goes away whatever the outcome.
                loadingView.setVisibility(View.GONE);

                // The message starts as the failure text and changes only when the whole array is
                // read: an error, a response without data, or a parse exception keeps it, an empty
                // array gives the no-viewers text, and one or more rows give null so no message
                // shows.
                String message = "There was a problem getting who viewed you, please try again";
                if (!AppUtils.isNotEmpty(error) && AppUtils.hasValue(response, "data")) {
                    try {
                        JSONArray data = response.getJSONArray("data");
                        viewers.clear();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject viewer = data.getJSONObject(i);
                            HashMap<String, String> row = new HashMap<String, String>();
                            // getString throws on an entry without a username and sends control to
                            // the catch, while a missing datetime becomes an empty string through
                            // optString.
                            row.put("username", viewer.getString("username"));
                            row.put("datetime", viewer.optString("datetime"));
                            viewers.add(row);
                        }
                        ((SimpleAdapter) viewerList.getAdapter()).notifyDataSetChanged();
                        message = viewers.isEmpty() ? "No one has viewed your profile yet" : null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (message != null) {
                    messageView.setText(message);
                    messageView.setVisibility(View.VISIBLE);
                }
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
