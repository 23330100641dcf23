// Stand-in for Universal Image Loader's ImageLoadingListener.
package com.nostra13.universalimageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

public interface ImageLoadingListener {

    /** onLoadingStarted */
    void a(String imageUri, View view);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    /** onLoadingCancelled: the view was given another image before this one arrived. */
    void b(String imageUri, View view);
}
