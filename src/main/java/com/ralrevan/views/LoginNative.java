/*
 * Activity that only inflates the native login layout when it is created, with no fields, views or
 * logic of its own.
 */
package com.ralrevan.views;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralrevan.R;

@SuppressLint({"SetTextI18n", "SetJavaScriptEnabled"})
public class LoginNative extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_login_native);
    }


}
