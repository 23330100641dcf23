/*
 * Activity that inflates the web-view login layout and sets up login fields in onCreate: itself as
 * activity, the application context as context, the app object and its user session, and a
 * progress dialog that the back key can cancel but an outside tap cannot. Only the layout affects
 * what the user sees.
 */
package com.ralrevan.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.core.SessionState;

public class LoginWebView extends Activity {
    Activity activity;
    Context context;
    RalreVan app;
    SessionState sessionManager;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_login_webview);

        activity = this;
        context = activity.getApplicationContext();
        app = (RalreVan) context.getApplicationContext();
        sessionManager = app.getUserSession();

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }
}
