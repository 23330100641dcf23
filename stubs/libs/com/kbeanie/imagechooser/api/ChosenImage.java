// Stand-in for the image chooser's ChosenImage: the chosen file, also usable as the obfuscated c.
package com.kbeanie.imagechooser.api;

import com.kbeanie.imagechooser.a.c;

public class ChosenImage extends c {

    public ChosenImage(String filePath) {
        super(filePath);
    }
}
