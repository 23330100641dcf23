/*
 * Holds a photo's URL and description plus an image bitmap, which has no setter in this class and
 * starts null.
 */
package com.ralrevan.models;

import android.graphics.Bitmap;

public class Photo {

	private String
		url = "",
		description = "";

	private Bitmap
		image = null;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Bitmap getImage() {
		return this.image;
	}
}
