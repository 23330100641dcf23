// Stand-in for the image chooser's ImageChooserManager: the real-named face of the obfuscated g.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.imagechooser.a.g;

public class ImageChooserManager extends g {

    public ImageChooserManager(Activity activity, int type) {
        super(activity, type);
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        a(listener);
    }

    public void submit(int requestCode, Intent data) {
        a(requestCode, data);
    }
}
