// Stand-in for the image chooser's ChosenImage: the chosen file.
package com.kbeanie.imagechooser.api;

public class ChosenImage {
    private final String filePath;

    public ChosenImage(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePathOriginal() {
        return filePath;
    }
}
