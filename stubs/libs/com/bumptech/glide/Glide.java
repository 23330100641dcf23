// Stand-in for Glide: with(context).load(url).into(imageView) loads the image off the main thread.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One class plays all three steps of the chain (Glide, RequestManager and the request):
 * with(context) gives a request maker, load(url) a request for that url, and into(imageView)
 * clears the view and loads the url into it. A view that is given another url before the first
 * arrives keeps only the latest.
 */
public class Glide {
    private static final ExecutorService workers = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "glide-loader");
        t.setDaemon(true);
        return t;
    });
    /** The request each view was last given. */
    private static final Map<ImageView, Glide> wanted = Collections.synchronizedMap(new WeakHashMap<>());

    private final URL url;

    private Glide(URL url) {
        this.url = url;
    }

    /** with */
    public static Glide with(Context context) {
        return new Glide(null);
    }

    /** load */
    public Glide load(URL url) {
        return new Glide(url);
    }

    /** into: the image is left empty when the url can't be loaded. */
    public void into(ImageView view) {
        view.setImageDrawable(null);
        wanted.put(view, this);
        // Unlike Glide, nothing is cached, so every into() downloads the url again, and the bitmap
        // is decoded at full size.
        workers.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap loaded = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (loaded != null && wanted.get(view) == this) {
                    wanted.remove(view);
                    view.setImageBitmap(loaded);
                }
            });
        });
    }
}
