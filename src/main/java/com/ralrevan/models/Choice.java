/*
 * Holds a name, a value and an icon bitmap; name and value have setters and getters, and the icon
 * has neither and stays null.
 */
package com.ralrevan.models;

import android.graphics.Bitmap;

public class Choice {

	private String
		name = "",
		value = "";

	private Bitmap
		icon = null;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

}
