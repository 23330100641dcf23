/*
 * Shows a web login page in a WebView and watches each page start for an ext_session cookie. When
 * the cookie is found, its value is saved as the session id and the server login call builds and
 * stores the user account, then the user goes on to Welcome or Home. If that call fails, cookies,
 * cache and history are cleared and initViews reloads the page for a retry. When the device is
 * offline, a message replaces the page. The views, the progress dialog and sessionManager are
 * shared by the page callback and the login callback.
 */
package com.ralrevan.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.User;

import org.json.JSONObject;

@SuppressLint({"SetTextI18n", "SetJavaScriptEnabled"})
public class Login extends AppCompatActivity {

    TextView messageView;
    ImageView logoView;
    WebView webView;
    ProgressDialog progressDialog;

    // Both point to this activity once initFields runs; context goes to the utilities, while
    // activity goes to the login API call and clearCookies.
    Activity activity;
    Context context;
    RalreVan app;
    SessionState sessionManager;
    android.support.v7.app.ActionBar actionBar;
    // Created once and reused, so the repeated loadLoginPage calls after a failed login all share
    // one client.
    WebViewClient webViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initFields must run before initViews, because loadLoginPage needs context for the
        // network check and the device id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_login);
        initFields();
        initViews();
    }

    // Returns true unless one of the assignments throws; any field after the failing step stays
    // null.
    private boolean initFields(){
        boolean status = true;
        try{
            activity = this;
            context = this;
            app = (RalreVan) context.getApplicationContext();
            sessionManager = app.getUserSession();
            actionBar = getSupportActionBar();
            progressDialog = new ProgressDialog(context);
            // The back key can cancel the dialog, but a tap outside it cannot.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);

        }catch(Exception e){
            status = false;
            e.printStackTrace();
        }
        return status;
    }

    // Runs again after a failed or offline login, so the views are looked up again and the page is
    // reloaded.
    private void initViews(){
        if(actionBar != null) {
            actionBar.hide();
        }

        logoView = findViewById(R.id.iv_logo);
        webView = findViewById(R.id.wv_login);
        messageView = findViewById(R.id.tv_message);

        loadLoginPage();
    }

    // Returns true unless a step throws. Offline, the page is hidden and only the message shows.
    private boolean loadLoginPage(){
        boolean status = true;
        try{

            webView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);

            if(AppUtils.isNetworkConnected(context)){
                webView.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);

                if(webViewClient == null){
                    webViewClient = new WebViewClient(){
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            // A set ext_session cookie means the web login has finished
                            String cookieString = CookieManager.getInstance().getCookie(url);
                            // The case-insensitive contains check is only a quick filter; the
                            // exact name match comes below.
                            if(AppUtils.isNotEmpty(cookieString) && cookieString.toLowerCase().contains("ext_session")){
                                webView.setVisibility(View.GONE);
                                // A header such as "a=1; ext_session=xyz" splits into "a=1" and
                                // "ext_session=xyz", and each of those splits on "=" into a name
                                // and a value.
                                String[] cookies = cookieString.split("; ");
                                boolean status = false;
                                for(String cookie : cookies){
                                    String[] cookieFeatures = cookie.split("=");
                                    // An entry with no "=" has no value to use and is skipped.
                                    if(cookieFeatures.length < 2){
                                        continue;
                                    }
                                    String cookieName = cookieFeatures[0];
                                    String cookieValue = cookieFeatures[1];

                                    // The first entry named ext_session, in any case, with a
                                    // non-empty value wins, and the loop stops there.
                                    if(cookieName.equalsIgnoreCase("ext_session") && AppUtils.isNotEmpty(cookieValue)){
                                        status = true;
                                        // Loading stops so the web page does not go on while the
                                        // native login runs.
                                        webView.stopLoading();
                                        AppUtils.saveSessionId(context, cookieValue);
                                        attemptLogin();
                                        break;
                                    }
                                }

                                // The filter matched, but no pair had exactly that name, for
                                // example "my_ext_session=1", so the page is shown again.
                                if(!status){
                                    webView.setVisibility(View.VISIBLE);
                                    AppUtils.showToast(context, "Failed to login, please try again", Toast.LENGTH_LONG);
                                }
                            }
                        }
                    };
                }

                webView.setWebViewClient(webViewClient);
                webView.getSettings().setJavaScriptEnabled(true);
                String url = "https://app.example/?device_id=" + AppUtils.getDeviceUniqueId(context) + "&device_salt=" + AppUtils.getDeviceSalt(context) + "&mobile=1";
                webView.loadUrl(url);

            }else{
                webView.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText("The device has no valid internet connection, please connect and retry");
            }

        }catch(Exception e){
            status = false;
            e.printStackTrace();
        }
        return status;
    }

    // On API 21 and up, removal is asynchronous and the callback's result goes unused; older
    // releases use the synchronous call.
    public void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    handleResult((Boolean) value);
                }

                public void handleResult(Boolean result) {
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }

    }

    // An account already in the session skips the server and goes straight on. Otherwise the
    // server login runs when online; when offline, user data is cleared and the page reloads.
    private void attemptLogin(){
        if(sessionManager.getAccount(context) != null){
            navigateToNextScreen();
        }else{
            if(AppUtils.isNetworkConnected(context)){
                try {
                    // If showing the dialog fails, the error is only logged and the login call
                    // still goes ahead.
                    progressDialog.setMessage("Logging in...");
                    progressDialog.show();
                }catch (Exception e){
                    e.printStackTrace();
                }

                app.getServerApi().login(activity, true, new ApiCallback(){
                    @Override
                    public void onResponse(String url, JSONObject result, String error) {
                        super.onResponse(url, result, error);

                        // Only a fully stored account clears this flag, so an error string,
                        // missing data, an empty uid or any thrown exception all lead to the reset
                        // below.
                        boolean errorEncountered = true;
                        if(AppUtils.isNotEmpty(error)) {
                            Log.e("getUserAccount", error);
                        }else if(result != null && AppUtils.hasValue(result, "data")){

                            try {
                                JSONObject userData = result.getJSONObject("data");
                                // A response without a "session" object throws here, and the catch
                                // leaves the flag set.
                                JSONObject sessionData = result.getJSONObject("session");
                                String _uid = sessionData.getString("uid");

                                if(AppUtils.isNotEmpty(_uid)){
                                    // A uid that is not numeric throws NumberFormatException,
                                    // which is caught. An account already known by this id is
                                    // updated; otherwise a new profile is initialised first.
                                    User userProfile = sessionManager.findAccountById(Integer.valueOf(_uid));
                                    if(userProfile == null){
                                        userProfile = new User();
                                        AppUtils.initProfile(context, userProfile);
                                    }
                                    // The profile is filled from the data before it becomes the
                                    // session account and before its subscriber flag is copied.
                                    userProfile.fromJson(context, userData);
                                    sessionManager.setAccount(userProfile);
                                    sessionManager.setSubscribed(context, userProfile.isSubscriber());
                                    AppUtils.saveUserUid(context, _uid);
                                    AppUtils.generateSessionUnique(context);
                                    errorEncountered = false;
                                }else{
                                    AppUtils.showToast(context, "Account not found", Toast.LENGTH_LONG);
                                }



                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        if(errorEncountered){
                            if(progressDialog != null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }

                            // Cookies, cache and history are cleared so the reloaded page starts
                            // without the old session cookie.
                            clearCookies(activity);
                            webView.clearCache(true);
                            webView.clearHistory();

                            initViews();
                        }else{
                            navigateToNextScreen();
                        }
                    }
                });

            }else{
                AppUtils.clearUserData(context);
                initViews();
            }
        }
    }

    private void navigateToNextScreen(){
        // An account not yet welcomed goes to Welcome and any other to Home; finish() removes
        // login from the back stack.
        if(!sessionManager.getAccount(context).welcomed){
            startActivity(new Intent(context, Welcome.class));
        }else{
            startActivity(new Intent(context, Home.class));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and leaves the activity only when there is none.
        if(webView != null && webView.canGoBack()){
            webView.goBack();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Tracking is switched on here and off in onPause, so the two calls always come in pairs.
        AppUtils.trackActivity(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.trackActivity(this, false);
    }
}
