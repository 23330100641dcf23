// Stand-in for Universal Image Loader's ImageLoader: loads http(s) and file images into views off the main thread.
package com.nostra13.universalimageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process-wide image loader. displayImage reports onLoadingStarted at once, fetches and
 * decodes the image on a worker thread, then on the main thread sets it on the view and reports
 * onLoadingComplete, or sets the failure image and reports onLoadingFailed. If the view was
 * given another uri meanwhile, it is left alone and onLoadingCancelled is reported instead.
 */
public class ImageLoader {
    /** The largest side a bitmap may keep (a common maximum texture size). */
    private static final int MAX_SIDE = 2048;
    private static ImageLoader instance;

    private final ExecutorService workers = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "image-loader");
        t.setDaemon(true);
        return t;
    });
    /** The uri each view was last asked to show. */
    private final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<>());
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private ImageLoaderConfiguration config;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public boolean isInited() {
        return config != null;
    }

    /** The first configuration stays; later calls are ignored. */
    public synchronized void init(ImageLoaderConfiguration configuration) {
        if (config == null) {
            config = configuration;
        }
    }

    public void displayImage(String uri, ImageView view, DisplayImageOptions options, ImageLoadingListener listener) {
        if (config == null) {
            throw new IllegalStateException("ImageLoader must be initialised with a configuration before use");
        }
        Context context = view != null ? view.getContext() : config.context;
        if (view != null) {
            wanted.put(view, String.valueOf(uri));
        }
        if (listener != null) {
            listener.onLoadingStarted(uri, view);
        }

        Bitmap cached = options.cacheInMemory && uri != null ? memory.get(uri) : null;
        if (cached != null) {
            finish(uri, view, options, listener, cached);
            return;
        }
        if (view != null && options.imageOnLoading != 0) {
            view.setImageResource(options.imageOnLoading);
        }
        workers.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = load(context, uri, options);
            } catch (Exception | OutOfMemoryError e) {
                // reported as a failure
            }
            Bitmap loaded = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> finish(uri, view, options, listener, loaded));
        });
    }

    /** Runs on the main thread once the bitmap (or the failure) is known. */
    private void finish(String uri, ImageView view, DisplayImageOptions options, ImageLoadingListener listener, Bitmap bitmap) {
        if (view != null && !String.valueOf(uri).equals(wanted.get(view))) {
            if (listener != null) {
                listener.onLoadingCancelled(uri, view);
            }
            return;
        }
        if (view != null) {
            wanted.remove(view);
        }
        if (bitmap != null) {
            if (options.cacheInMemory) {
                memory.put(uri, bitmap);
            }
            if (view != null) {
                view.setImageBitmap(bitmap);
            }
            if (listener != null) {
                listener.onLoadingComplete(uri, view, bitmap);
            }
        } else {
            if (view != null && options.imageOnFail != 0) {
                view.setImageResource(options.imageOnFail);
            }
            if (listener != null) {
                listener.onLoadingFailed(uri, view, new FailReason());
            }
        }
    }

    private Bitmap load(Context context, String uri, DisplayImageOptions options) throws IOException {
        if (uri == null || uri.isEmpty()) {
            throw new IOException("Empty image uri");
        }
        byte[] data;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            data = fetch(context, uri, options.cacheOnDisk);
        } else if (uri.startsWith("file://") || uri.startsWith("/")) {
            String path = uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
            try (InputStream in = new FileInputStream(path)) {
                data = in.readAllBytes();
            }
        } else {
            throw new IOException("Unsupported image uri: " + uri);
        }
        Bitmap bitmap = decode(data, options.bitmapConfig);
        if (bitmap == null) {
            throw new IOException("Image can't be decoded: " + uri);
        }
        return options.considerExif ? rotate(bitmap, data) : bitmap;
    }

    /** Downloads an http(s) image, reading and filling the disk cache when asked to. */
    private byte[] fetch(Context context, String uri, boolean useDisk) throws IOException {
        File cached = new File(new File(context.getCacheDir(), "uil-images"), Integer.toHexString(uri.hashCode()));
        if (useDisk && cached.isFile()) {
            try (InputStream in = new FileInputStream(cached)) {
                return in.readAllBytes();
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        byte[] data;
        try {
            if (conn.getResponseCode() >= 400) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + uri);
            }
            try (InputStream in = conn.getInputStream()) {
                data = in.readAllBytes();
            }
        } finally {
            conn.disconnect();
        }
        if (useDisk) {
            // A cache that can't be written only costs a download next time.
            cached.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(cached)) {
                out.write(data);
            } catch (IOException e) {
                cached.delete();
            }
        }
        return data;
    }

    /** Decodes at full size, halving only while a side is over MAX_SIDE (NONE_SAFE). */
    private static Bitmap decode(byte[] data, Bitmap.Config config) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (opts.outWidth / opts.inSampleSize > MAX_SIDE || opts.outHeight / opts.inSampleSize > MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        opts.inPreferredConfig = config;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /** Turns the bitmap upright by its EXIF orientation, if it has one. */
    private static Bitmap rotate(Bitmap bitmap, byte[] data) {
        int degrees;
        try {
            int orientation = new ExifInterface(new ByteArrayInputStream(data))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException | RuntimeException e) {
            degrees = 0;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
