// Stand-in for the image chooser's ImageChooserListener under its obfuscated name.
package com.kbeanie.imagechooser.a;

public interface f {

    /** onImageChosen */
    void a(c image);

    /** onError */
    void a(String reason);
}
