/*
 * Saves the body of a URL into a file and reports the outcome through a Callback. onStart is
 * posted to the UI thread first, then a new thread fetches the URL and copies the answer into
 * dir/fileName. Unless everything succeeded, the worker deletes the file. Last, it posts
 * onComplete with the outcome and the path.
 */
package com.ralrevan.core;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into a local directory on a worker thread.
 */
public class DownloadHelper {

    public interface Callback {
        void onStart();
        void onComplete(boolean success, String path);
    }

    /**
     * Calls onStart, downloads url to dir/fileName, then calls onComplete with the result and that
     * path. Both callbacks run on the UI thread. A failed download leaves no file behind.
     */
    public static void download(final Activity activity, final String url, final String dir, final String fileName, final Callback callback) {
        // Built once and shared by the worker and the final callback, so onComplete reports this
        // path whether or not a file exists there; dir "/sdcard/app" and fileName "a.jpg" give
        // "/sdcard/app/a.jpg".
        final String path = dir + "/" + fileName;
        // Posted before the worker thread starts, so onStart is run or queued ahead of onComplete.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                File file = new File(path);
                try {
                    // Creates any missing parent folders; the result is ignored, since mkdirs
                    // returns false when they already exist.
                    file.getParentFile().mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Only a 200 answer writes the file; any other status leaves success false, so
                    // the file is deleted below.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file);
                        byte[] buffer = new byte[8192];
                        int read;
                        // Copies in 8192-byte chunks until read returns -1 at the end of the
                        // stream.
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        out.close();
                        in.close();
                        // Set only after both streams close, so an exception while closing still
                        // counts as a failure.
                        success = true;
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("DownloadHelper", "Download failed: " + e.getMessage());
                }
                // Also removes a partly written file when the copy threw midway.
                if (!success) {
                    file.delete();
                }

                // A final copy lets the anonymous Runnable capture the outcome.
                final boolean result = success;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(result, path);
                    }
                });
            }
        }).start();
    }
}
