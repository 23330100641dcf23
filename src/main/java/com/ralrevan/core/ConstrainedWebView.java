package com.ralrevan.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that list rows and comment blocks embed.
 */
public class ConstrainedWebView extends WebView {

    /**
     * Inflated from layout XML; adds no behaviour beyond the plain WebView.
     */
    public ConstrainedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
