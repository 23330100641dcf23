// Stand-in for Universal Image Loader's ImageLoaderConfiguration and its Builder.
package com.nostra13.universalimageloader.core;

import android.content.Context;

public class ImageLoaderConfiguration {
    final Context context;

    ImageLoaderConfiguration(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(context);
        }
    }
}
