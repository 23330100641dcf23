/*
 * Models a message conversation read from a JSON object string and written back by toJson under
 * the same keys. Counts are kept as strings and only turned into numbers when getUnreadCount
 * subtracts them; markAllRead makes that difference zero. setPreview shortens the preview as it is
 * stored, and the constructor goes through it, so previews are shortened whether they come from
 * JSON or from callers.
 */
package com.ralrevan.models;

import org.json.JSONObject;

import com.ralrevan.core.AppUtils;

public class Conversation {

	private String
		id = "",
		sender = "",
		opposite = "",
		username = "",
		identifier = "",
		messageCount = "",
		readCount = "",
		image = "",
		display = "",
		link = "",
		preview = "",
		sentTime = "",
		lastMessageId = "";

	public Conversation() {
	}

	/**
	 * Null or invalid JSON throws inside the try and leaves every field at its empty default; a
	 * key that fails ends parsing, so the keys after it are skipped.
	 */
	public Conversation(final String json) {
		try {
			JSONObject
				object = new JSONObject(json);

			if (AppUtils.hasValue(object, "id")) setId(object.getString("id"));
			if (AppUtils.hasValue(object, "sender")) setSender(object.getString("sender"));
			if (AppUtils.hasValue(object, "opposite")) setOpposite(object.getString("opposite"));
			if (AppUtils.hasValue(object, "username")) setUsername(object.getString("username"));
			if (AppUtils.hasValue(object, "identifier")) setIdentifier(object.getString("identifier"));
			if (AppUtils.hasValue(object, "message_count")) setMessageCount(object.getString("message_count"));
			if (AppUtils.hasValue(object, "read_count")) setReadCount(object.getString("read_count"));
			if (AppUtils.hasValue(object, "image")) setImage(object.getString("image"));
			if (AppUtils.hasValue(object, "display")) setDisplay(object.getString("display"));
			if (AppUtils.hasValue(object, "link")) setLink(object.getString("link"));
			if (AppUtils.hasValue(object, "preview")) setPreview(object.getString("preview"));
			// Both keys feed sentTime; when both exist, timestamp is read second and wins.
			if (AppUtils.hasValue(object, "sent")) setSentTime(object.getString("sent"));
			if (AppUtils.hasValue(object, "timestamp")) setSentTime(object.getString("timestamp"));
			if (AppUtils.hasValue(object, "last_message_id")) setLastMessageId(object.getString("last_message_id"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setSender(final String sender) {
		this.sender = sender;
	}

	public String getSender() {
		return this.sender;
	}

	public void setOpposite(final String id) {
		this.opposite = id;
	}

	public String getOpposite() {
		return this.opposite;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public String getUsername() {
		return this.username;
	}

	public void setIdentifier(final String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public void setMessageCount(final String messageCount) {
		this.messageCount = messageCount;
	}

	public String getMessageCount() {
		return this.messageCount;
	}

	public void setReadCount(final String readCount) {
		this.readCount = readCount;
	}

	public String getReadCount() {
		return this.readCount;
	}

	/**
	 * Parses both stored strings: message count "12" and read count "9" give 3. If either is
	 * empty, as by default, or not a whole number, parseInt throws and the result is 0.
	 */
	public int getUnreadCount() {
		int count = 0;
		try {
			count = (Integer.parseInt(getMessageCount()) - Integer.parseInt(getReadCount()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Copies the message count so a later getUnreadCount returns 0 whenever the count parses.
	 */
	public Conversation markAllRead() {
		readCount = messageCount;
		return this;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImage() {
		return this.image;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getDisplay() {
		return this.display;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return this.link;
	}

	/**
	 * Strips external URLs first, then keeps at most 50 characters and appends "..." when cut, so
	 * an 80-character preview is stored as its first 50 characters plus the dots, 53 in all.
	 */
	public void setPreview(String preview) {
		String str = AppUtils.stripExternalUrl(preview);
		if (str.length() > 50) str = str.substring(0, 50) + "...";
		this.preview = str;
	}

	public String getPreview() {
		return this.preview;
	}

	public void setSentTime(String time) {
		this.sentTime = time;
	}

	public String getSentTime() {
		return sentTime;
	}

	public String getLastMessageId() {
		return this.lastMessageId;
	}

	public void setLastMessageId(String id) {
		this.lastMessageId = id;
	}

	/**
	 * Writes the same keys the constructor reads, all as strings; sentTime goes under both sent
	 * and timestamp, and preview is written in its shortened form. A failing put is logged and the
	 * partly filled object is still returned.
	 */
	public JSONObject toJson() {
		JSONObject
			object = new JSONObject();

		try {
			object.put("id", getId());
			object.put("sender", getSender());
			object.put("opposite", getOpposite());
			object.put("username", getUsername());
			object.put("identifier", getIdentifier());
			object.put("message_count", getMessageCount());
			object.put("read_count", getReadCount());
			object.put("image", getImage());
			object.put("display", getDisplay());
			object.put("link", getLink());
			object.put("preview", getPreview());
			object.put("sent", getSentTime());
			object.put("timestamp", getSentTime());
			object.put("last_message_id", getLastMessageId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return object;
	}
}
