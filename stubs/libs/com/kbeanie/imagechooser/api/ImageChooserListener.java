// Stand-in for the image chooser's ImageChooserListener; the obfuscated calls land on the real-named methods.
package com.kbeanie.imagechooser.api;

import com.kbeanie.imagechooser.a.c;
import com.kbeanie.imagechooser.a.f;

public interface ImageChooserListener extends f {

    void onImageChosen(ChosenImage image);

    void onError(String reason);

    @Override
    default void a(c image) {
        onImageChosen((ChosenImage) image);
    }

    @Override
    default void a(String reason) {
        onError(reason);
    }
}
