/*
 * Models one comment parsed from a JSON object string, with its vote score, vote state and nested
 * replies. The Context constructor reads each known key, prefixes the link with the URL_ROOT
 * metadata value, and builds child comments recursively from the children array, so a whole thread
 * becomes a tree. The vote state lives in upClass and downClass: upvote, downvote and clearVote
 * move the selected marker between them and adjust score to match. Setters return this so calls
 * can be chained.
 */
package com.ralrevan.models;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralrevan.core.AppUtils;

public class Comment {

	private String
		id = "",
		userId = "",
		username = "",
		comment = "",
		link = "",
		image = "";

	private Bitmap
		thumbnail = null;

	private String
		date = "",
		dateTime = "",
		time = "";

	// Upvotes, downvotes, etc. count
	private int
		score = 0;

	// selection class
	private String
		upClass = "",
		downClass = "";

	/**
	 * Marker stored in upClass or downClass for the current vote; hasUpClass and hasDownClass only
	 * test for a non-empty string, so any non-empty class read from JSON also counts as a vote.
	 */
	private final String
		selectedClass = " selected";

	/**
	 * Id of the parent comment and nesting depth, taken as given from JSON; nothing in this class
	 * links them to the children list.
	 */
	int
		parent = 0,
		level = 0;

	ArrayList<Comment> children = new ArrayList<Comment>();

	public Comment() {
	}

	/**
	 * Every field is optional: a key that hasValue rejects keeps its default. If a lookup throws,
	 * such as id holding text that getInt cannot read, the outer catch ends parsing and the fields
	 * after it keep their defaults.
	 */
	public Comment(final Context context, final String json) {
		if (AppUtils.isNotEmpty(json)) {
			try {
				String
					root = AppUtils.getMetaDataString(context, "URL_ROOT");

				JSONObject
					object = new JSONObject(json);

				if (AppUtils.hasValue(object, "id")) setId(String.valueOf(object.getInt("id")));
				if (AppUtils.hasValue(object, "user")) setUserId(String.valueOf(object.getInt("user")));
				if (AppUtils.hasValue(object, "comment")) setComment(object.getString("comment"));
				if (AppUtils.hasValue(object, "username")) setUsername(object.getString("username"));
				if (AppUtils.hasValue(object, "score")) setScore(object.getInt("score"));
				if (AppUtils.hasValue(object, "upclass")) setUpClass(object.getString("upclass"));
				if (AppUtils.hasValue(object, "downclass")) setDownClass(object.getString("downclass"));
				if (AppUtils.hasValue(object, "parent")) setParent(object.getInt("parent"));
				if (AppUtils.hasValue(object, "level")) setLevel(object.getInt("level"));

				if (AppUtils.hasValue(object, "link")) {
					String link = object.getString("link");
					// Drops one leading slash before the root is prepended, so link "/c/7" is
					// stored as root + "c/7".
					link = (link.startsWith("/") ? link.substring(1) : link);
					setLink(root + link);
				}

				if (AppUtils.hasValue(object, "image")) setImage(object.getString("image"));

				if (AppUtils.hasValue(object, "date")) setDate(object.getString("date"));
				if (AppUtils.hasValue(object, "datetime")) setDateTime(object.getString("datetime"));

				if (AppUtils.hasValue(object, "children")) {
					// The children value is read as text and reparsed; each element goes through
					// this same constructor, so replies of any depth become a tree. The inner try
					// means a failure reading one element skips only that child.
					JSONArray array = new JSONArray(object.getString("children"));

					for (int i = 0; i < array.length(); i++ ) {
						try {
							addChild(new Comment(context, array.getString(i)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Comment setId(final String id) {
		this.id = id;
		return this;
	}

	public String getId() {
		return id;
	}

	public Comment setUserId(final String id) {
		this.userId = id;
		return this;
	}

	public String getUserId() {
		return userId;
	}

	public Comment setUsername(final String username) {
		this.username = username;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public Comment setComment(final String comment) {
		this.comment = comment;
		return this;
	}

	public String getComment() {
		// Returns the text after AppUtils.stripExternalUrl; the stored field keeps the raw text.
		return AppUtils.stripExternalUrl(comment);
	}

	public Comment setLink(final String link) {
		this.link = link;
		return this;
	}

	public String getLink() {
		return link;
	}

	public Comment setImage(final String url) {
		this.image = url;
		return this;
	}

	public String getImage() {
		return image;
	}

	public Comment setDate(final String date) {
		this.date = date;
		return this;
	}

	public String getDate() {
		return date;
	}

	public Comment setDateTime(final String dateTime) {
		this.dateTime = dateTime;
		return this;
	}

	public String getDateTime() {
		return dateTime;
	}

	public Comment setTime(final String time) {
		this.time = time;
		return this;
	}

	public String getTime() {
		return time;
	}

	public Comment setScore(final int score) {
		this.score = score;
		return this;
	}

	public int getScore() {
		return score;
	}

	public Comment setUpClass(final String upClass) {
		this.upClass = upClass;
		return this;
	}

	public String getUpClass() {
		return upClass;
	}

	public Comment setDownClass(final String downClass) {
		this.downClass = downClass;
		return this;
	}

	public String getDownClass() {
		return downClass;
	}

	public boolean hasUpClass() {
		return AppUtils.isNotEmpty(getUpClass());
	}

	public boolean hasDownClass() {
		return AppUtils.isNotEmpty(getDownClass());
	}

	/**
	 * Trace from score 5: with a downvote selected, the first step undoes it to 6 and the last
	 * adds 1, giving 7; with no vote it gives 6. Either way only the up class is left set.
	 */
	public Comment upvote() {
		if (hasDownClass()) score++;
		setDownClass("");
		setUpClass(selectedClass);
		score++;
		return this;
	}

	/**
	 * Downvotes: the mirror of upvote, removing an existing upvote before taking 1 off.
	 */
	public Comment downvote() {
		if (hasUpClass()) score--;
		// The down class is set before the up class is cleared, the reverse of upvote; the end
		// state is the same.
		setDownClass(selectedClass);
		setUpClass("");
		score--;
		return this;
	}

	/**
	 * Undoes a vote: with an up class set it clears it and takes 1 off; in every other case it
	 * clears the down class and adds 1, so 7 with an upvote returns to 6 and 4 with a downvote
	 * returns to 5.
	 */
	public Comment clearVote() {
		if (hasUpClass()) {
			setUpClass("");
			score--;
		} else {
			setDownClass("");
			score++;
		}
		return this;
	}

	public Comment setParent(final int id) {
		this.parent = id;
		return this;
	}

	public int getParent() {
		return parent;
	}

	public Comment setLevel(final int level) {
		this.level = level;
		return this;
	}

	public int getLevel() {
		return level;
	}

	public void addChild(final Comment comment) {
		children.add(comment);
	}

	public ArrayList<Comment> getChildren() {
		return children;
	}
}
