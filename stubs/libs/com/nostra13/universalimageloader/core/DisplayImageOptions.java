// Stand-in for Universal Image Loader's DisplayImageOptions and its Builder.
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * How one image is shown: the placeholder while loading, the image for a failure, the bitmap
 * config and whether the caches and EXIF orientation are used.
 */
public class DisplayImageOptions {
    final int imageOnLoading;
    final int imageOnFail;
    final Bitmap.Config bitmapConfig;
    final boolean cacheInMemory;
    final boolean cacheOnDisk;
    final boolean considerExif;

    DisplayImageOptions(Builder b) {
        imageOnLoading = b.imageOnLoading;
        imageOnFail = b.imageOnFail;
        bitmapConfig = b.bitmapConfig;
        cacheInMemory = b.cacheInMemory;
        cacheOnDisk = b.cacheOnDisk;
        considerExif = b.considerExif;
    }

    public static class Builder {
        private int imageOnLoading;
        private int imageOnFail;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private boolean cacheInMemory;
        private boolean cacheOnDisk;
        private boolean considerExif;

        public Builder showImageOnLoading(int resId) {
            imageOnLoading = resId;
            return this;
        }

        /** Also used for an empty uri. */
        public Builder showImageOnFail(int resId) {
            imageOnFail = resId;
            return this;
        }

        /** NONE_SAFE, the only scale type, is what the loader always does. */
        public Builder imageScaleType(ImageScaleType type) {
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config config) {
            bitmapConfig = config;
            return this;
        }

        public Builder cacheInMemory(boolean cache) {
            cacheInMemory = cache;
            return this;
        }

        public Builder cacheOnDisk(boolean cache) {
            cacheOnDisk = cache;
            return this;
        }

        public Builder considerExifParams(boolean consider) {
            considerExif = consider;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
