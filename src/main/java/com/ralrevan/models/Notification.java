/*
 * Models one notification parsed from a JSON object string and written back by toJson under the
 * same key names. The ids, content, times, image and link are strings, type and entity are ints,
 * and notify and read are booleans. The avatar bitmap is held only in memory.
 */
package com.ralrevan.models;

import android.graphics.Bitmap;

import org.json.JSONObject;

import com.ralrevan.core.AppUtils;

public class Notification {

	private String
		id = "",
		uid = "",
		tuid = "",
		content = "",
		datetime = "",
		timestamp = "",
		image = "",
		link = "";

	private int
		type = 0,
		entity = 0;

	private boolean
		notify = false,
		read = false;

	private Bitmap
		avatar = null;

	public Notification() {
	}

	/**
	 * No emptiness check: null or invalid JSON throws into the catch and leaves all defaults. Keys
	 * are read in order, so if one fails to convert, such as a type that getInt cannot read, every
	 * key after it keeps its default.
	 */
	public Notification(final String json) {
		try {
			JSONObject
				object = new JSONObject(json);

			if (AppUtils.hasValue(object, "id")) setId(object.getString("id"));
			if (AppUtils.hasValue(object, "uid")) setUid(object.getString("uid"));
			if (AppUtils.hasValue(object, "tuid")) setTuid(object.getString("tuid"));
			if (AppUtils.hasValue(object, "type")) setType(object.getInt("type"));
			if (AppUtils.hasValue(object, "content")) setContent(object.getString("content"));
			if (AppUtils.hasValue(object, "notify")) setNotify(object.getBoolean("notify"));
			if (AppUtils.hasValue(object, "read")) setRead(object.getBoolean("read"));
			if (AppUtils.hasValue(object, "datetime")) setDatetime(object.getString("datetime"));
			if (AppUtils.hasValue(object, "timestamp")) setTimestamp(object.getString("timestamp"));
			if (AppUtils.hasValue(object, "entity")) setEntity(object.getInt("entity"));
			if (AppUtils.hasValue(object, "image")) setImage(object.getString("image"));
			if (AppUtils.hasValue(object, "link")) setLink(object.getString("link")); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return this.uid;
	}

	public void setTuid(String tuid) {
		this.tuid = tuid;
	}

	public String getTuid() {
		return this.tuid;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return this.content;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public boolean isNotify() {
		return this.notify;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isRead() {
		return this.read;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getDatetime() {
		return this.datetime;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public void setEntity(int entity) {
		this.entity = entity;
	}

	public int getEntity() {
		return this.entity;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImage() {
		return this.image;
	}

	/**
	 * The avatar has no getter here and is left out of toJson, so it is lost when a notification
	 * is serialized.
	 */
	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return this.link;
	}

	/**
	 * Writes every key the constructor reads under the same name, with type and entity as numbers
	 * and notify and read as booleans, so new Notification(n.toJson().toString()) rebuilds the
	 * same fields apart from the avatar. A failing put is logged and the partly filled object is
	 * returned.
	 */
	public JSONObject toJson() {
		JSONObject
			object = new JSONObject();

		try {
			object.put("id", getId());
			object.put("uid", getUid());
			object.put("tuid", getTuid());
			object.put("type", getType());
			object.put("content", getContent());
			object.put("notify", isNotify());
			object.put("read", isRead());
			object.put("datetime", getDatetime());
			object.put("timestamp", getTimestamp());
			object.put("entity", getEntity());
			object.put("image", getImage());
			object.put("link", getLink());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return object;
	}

}
