// Stand-in for the image chooser's ChosenImage under its obfuscated name: the chosen file.
package com.kbeanie.imagechooser.a;

public class c {
    private final String filePath;

    public c(String filePath) {
        this.filePath = filePath;
    }

    /** getFilePathOriginal */
    public String a() {
        return filePath;
    }
}
