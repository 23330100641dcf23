package com.ralrevan.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Asks for the password when the server wants the session verified. Requests parked for the
 * verification wait in the session as callbacks and are sent again once the password is accepted.
 */
public class TwoStepAuthentication extends AppCompatActivity {

    /**
     * Called when the session has been verified.
     */
    public interface VerificationCallback {
        void onSessionVerified();
    }

    public interface SessionListener extends VerificationCallback {
    }

    Activity activity;
    Context context;
    RalreVan app;
    /**
     * Holds the requests parked until verification, as callbacks.
     */
    SessionState session;

    EditText passwordField;
    Button verifyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_two_step_authentication);

        activity = this;
        context = this;
        app = (RalreVan) context.getApplicationContext();
        session = app.getUserSession();

        passwordField = (EditText) findViewById(R.id.et_two_step_password);
        verifyButton = (Button) findViewById(R.id.btn_two_step_verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verify(passwordField.getText().toString());
            }
        });
    }

    /**
     * Sends the password. An empty one only gets ApiService's toast.
     */
    private void verify(String password) {
        app.getServerApi().authenticateSession(activity, password, new ApiCallback() {
            @Override
            public void onResponse(String url, JSONObject response, String error) {
                super.onResponse(url, response, error);

                // The server answers data true when it accepts the password
                if (!AppUtils.isNotEmpty(error) && response != null && response.optBoolean("data", false)) {
                    // The list is cleared before the parked requests are sent again, so a request
                    // that is parked anew is kept for the next verification
                    ArrayList<VerificationCallback> callbacks = new ArrayList<VerificationCallback>(session.getVerificationCallbacks());
                    session.clearVerificationCallbacks();
                    // The copy is walked, so a callback that parks again adds to the session's
                    // list and not to the list being iterated.
                    for (VerificationCallback callback : callbacks) {
                        callback.onSessionVerified();
                    }
                    // Closes only on acceptance. A rejected password keeps the screen open for
                    // another try.
                    finish();
                } else {
                    // Parked requests stay in the session after a rejection.
                    AppUtils.showToast(context, "The password was not accepted, please try again", Toast.LENGTH_LONG);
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
