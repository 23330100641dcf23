// Stand-in for the image chooser's ImageChooserManager: starts a picker and reports the chosen file's path.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * choose() opens the system picker for an image with the chooser type as request code (291 picks a
 * picture). The activity hands the result to submit(requestCode, data), which works out a readable
 * file for the chosen Uri on a worker thread and reports its path to the listener from there:
 * a file Uri's own path, a content Uri's file if it is readable, otherwise a copy of the content
 * in the cache directory under the content's own name.
 */
public class ImageChooserManager {
    private final Activity activity;
    private final int type;
    private ImageChooserListener listener;

    public ImageChooserManager(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    public void choose() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, type);
    }

    public void submit(int requestCode, Intent data) {
        Uri uri = data != null ? data.getData() : null;
        new Thread(() -> {
            String path;
            try {
                path = toFilePath(uri);
            } catch (IOException | RuntimeException e) {
                if (listener != null) {
                    listener.onError("Could not read the chosen image: " + e.getMessage());
                }
                return;
            }
            if (listener != null) {
                listener.onImageChosen(new ChosenImage(path));
            }
        }, "image-chooser").start();
    }

    private String toFilePath(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("no image was chosen");
        }
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = activity.getContentResolver();
        String name = null;
        String mimeType = null;
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = data >= 0 ? cursor.getString(data) : null;
                if (path != null && new File(path).canRead()) {
                    return path;
                }
                int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                name = display >= 0 ? cursor.getString(display) : null;
            }
            mimeType = resolver.getType(uri);
        } catch (RuntimeException e) {
            // A provider that can't describe the Uri may still open it.
        }
        if (name == null) {
            name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "image";
        }
        name = new File(name).getName();
        if (!name.contains(".") && mimeType != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            name = extension != null ? name + "." + extension : name;
        }
        File dir = new File(activity.getCacheDir(), "chosen-images");
        dir.mkdirs();
        File copy = new File(dir, System.currentTimeMillis() + "_" + name);
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                throw new IOException("no content at " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return copy.getAbsolutePath();
    }
}
