/*
 * Models an event built from a JSON object string: basic details, permission and attendance flags,
 * location, organizer, and lists of comments, attendees and photos. Scalar fields are read key by
 * key; each list is parsed in its own try block into a fresh list and stored only when its loop
 * finishes, so a bad list leaves the others alone and keeps its own default empty list. The
 * Context is passed to each Comment and used here to prefix photo URLs with the URL_ROOT metadata
 * value.
 */
package com.ralrevan.models;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralrevan.core.AppUtils;

public class Event {

	// Basic Info
	String
		id = "",
		name = "",
		location = "",
		dateTime = "",
		dateTimeSmall = "";

	/**
	 * Filled from the lat and long keys; they stay 0 when a key is absent or parsing stops before
	 * it.
	 */
	double
		lat = 0,
		lng = 0;

	int
		type = 0,
		shareCount = 0;

	// States
	boolean
		canEdit = false,
		canDelete = false,
		addLocation = false,
		canUploadPhotos = false,
		attending = false,
		pastEvent = false,
		attended = false,
		canComment = false;

	// URL / content
	String
		url = "",
		subtitle = "",
		slug = "",
		about = "",
		excerpt = "",
		imagePath = "";

	Bitmap
		thumbnail = null;

	// Comments
	ArrayList<Comment>
		comments = new ArrayList<Comment>();

	// Attendees
	ArrayList<User>
		attendees = new ArrayList<User>();

	// Images
	ArrayList<Photo>
		images = new ArrayList<Photo>();

	/**
	 * Starts as an empty User; the constructor swaps in a new User carrying only the username when
	 * that key is present.
	 */
	User
		organizer = new User();


	public Event () {}

	/**
	 * Unlike Comment, there is no emptiness check before parsing: bad JSON throws into the outer
	 * catch and leaves every default. A scalar key that fails to convert, such as type or a
	 * boolean flag, ends the outer try, so the list blocks after it are skipped too.
	 */
	public Event(final Context context, final String json) {

		try {
			JSONObject
				object = new JSONObject(json);

			if (AppUtils.hasValue(object, "id")) setId(object.getString("id"));
			if (AppUtils.hasValue(object, "name")) setName(object.getString("name"));
			if (AppUtils.hasValue(object, "type")) setType(object.getInt("type"));
			if (AppUtils.hasValue(object, "datetime")) setDateTime(object.getString("datetime"));
			if (AppUtils.hasValue(object, "datetime_small")) setDateTimeSmall(object.getString("datetime_small"));

			if (AppUtils.hasValue(object, "canEdit")) setCanEdit(object.getBoolean("canEdit"));
			if (AppUtils.hasValue(object, "canDelete")) setCanDelete(object.getBoolean("canDelete"));
			if (AppUtils.hasValue(object, "addLocation")) setAddLocation(object.getBoolean("addLocation"));
			if (AppUtils.hasValue(object, "shareCount")) setShareCount(object.getInt("shareCount"));
			if (AppUtils.hasValue(object, "canUploadPhotos")) setCanUploadPhotos(object.getBoolean("canUploadPhotos"));
			if (AppUtils.hasValue(object, "attending")) setAttending(object.getBoolean("attending"));
			if (AppUtils.hasValue(object, "pastEvent")) setPastEvent(object.getBoolean("pastEvent"));
			if (AppUtils.hasValue(object, "attended")) setAttended(object.getBoolean("attended"));
			if (AppUtils.hasValue(object, "canComment")) setCanComment(object.getBoolean("canComment"));

			if (AppUtils.hasValue(object, "slug")) setSlug(object.getString("slug"));
			if (AppUtils.hasValue(object, "about")) setAbout(object.getString("about"));
			if (AppUtils.hasValue(object, "excerpt")) setExcerpt(object.getString("excerpt"));
			if (AppUtils.hasValue(object, "image")) setImagePath(object.getString("image"));
			if (AppUtils.hasValue(object, "username")) {
				User user = new User();
				user.setUsername(object.getString("username"));
				setOrganizer(user);
			}

			if (AppUtils.hasValue(object, "lat")) setLat(object.getDouble("lat"));
			// Longitude comes from the key long, not lng.
			if (AppUtils.hasValue(object, "long")) setLng(object.getDouble("long"));
			if (AppUtils.hasValue(object, "location")) setLocation(object.getString("location"));

			try {
				// There is no has check, so a missing comments key throws from get, is caught
				// below, and leaves the default empty list. An empty array is detected by its text
				// [] and skipped. Each element string goes to the Comment constructor, which
				// handles its own nested replies.
				if (!object.get("comments").toString().equals("[]")) {
					ArrayList<Comment>
						comments = new ArrayList<Comment>();

					JSONArray
						commentArray = object.getJSONArray("comments");

					for (int i = 0; i < commentArray.length(); i++) {
						comments.add(new Comment(context, commentArray.getString(i)));
					}

					// Stored only after the whole loop succeeds, so a failure midway keeps the
					// previous list rather than a partial one.
					setComments(comments);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (object.has("attendees") && !object.get("attendees").toString().equals("[]")) {
					ArrayList<User>
						attendees = new ArrayList<User>();

					JSONArray
						array = object.getJSONArray("attendees");

					for (int i = 0; i < array.length(); i++) {
						JSONObject
							obj = array.getJSONObject(i);

						User
							attendee = new User();
						// Each attendee needs all four keys; a missing one throws, the catch below
						// drops the whole attendee list, and getAttendees keeps its previous list.
						attendee.setUsername(obj.getString("username"));
						attendee.setImage(obj.getString("image"));
						attendee.setId(obj.getString("uid"));
						attendee.setLink(obj.getString("link"));
						attendees.add(attendee);
					}

					setAttendees(attendees);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (object.has("images") && !object.get("images").toString().equals("[]")) {
					ArrayList<Photo>
						images = new ArrayList<Photo>();

					JSONArray
						array = object.getJSONArray("images");

					for (int i = 0; i < array.length(); i++) {
						JSONObject
							obj = array.getJSONObject(i);

						Photo
							img = new Photo();
						String
						url = obj.getString("url");
						// Drops one leading slash before prepending URL_ROOT, so url "/p/3.jpg"
						// becomes the root followed by "p/3.jpg"; each photo also needs a
						// description key, or the whole list is dropped.
						url = (url.startsWith("/") ? url.substring(1) : url);
						img.setUrl(AppUtils.getMetaDataString(context, "URL_ROOT") + url);
						img.setDescription(obj.getString("description"));
						images.add(img);
					}

					setImages(images);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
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

	public void setName(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLat() {
		return this.lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLng() {
		return this.lng;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return this.location;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getDateTime() {
		return this.dateTime;
	}

	public void setDateTimeSmall(String dateTimeSmall) {
		this.dateTimeSmall = dateTimeSmall;
	}

	public String getDateTimeSmall() {
		return this.dateTimeSmall;
	}

	public void setCanEdit(boolean state) {
		this.canEdit = state;
	}

	public void setCanDelete(boolean state) {
		this.canDelete = state;
	}

	public void setAddLocation(boolean state) {
		this.addLocation = state;
	}

	public void setShareCount(int count) {
		this.shareCount = count;
	}

	public void setCanUploadPhotos(boolean state) {
		this.canUploadPhotos = state;
	}

	public void setAttending(boolean state) {
		this.attending = state;
	}

	public boolean isAttending() {
		return this.attending;
	}

	public void setPastEvent(boolean state) {
		this.pastEvent = state;
	}

	public void setAttended(boolean state) {
		this.attended = state;
	}

	public boolean isAttended() {
		return this.attended;
	}

	public void setCanComment(boolean state) {
		this.canComment = state;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	public String getSlug() {
		return this.slug;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public String getAbout() {
		return this.about;
	}

	public void setExcerpt(String excerpt) {
		this.excerpt = excerpt;
	}

	public String getExcerpt() {
		return this.excerpt;
	}

	/**
	 * Replaces the list reference, so a later addComment appends to the list passed in here and
	 * the caller sees that change.
	 */
	public void setComments(final ArrayList<Comment> comments) {
		this.comments = comments;
	}

	public void addComment(final Comment comment) {
		this.comments.add(comment);
	}

	public ArrayList<Comment> getComments() {
		return this.comments;
	}

	public void setAttendees(ArrayList<User> attendees) {
		this.attendees = attendees;
	}

	public ArrayList<User> getAttendees() {
		return this.attendees;
	}

	public void setImages(ArrayList<Photo> images) {
		this.images = images;
	}

	public ArrayList<Photo> getImages() {
		return this.images;
	}

	public void setImagePath(String path) {
		// Drops one leading slash without adding a root, unlike photo URLs: "/img/a.jpg" becomes
		// "img/a.jpg". A null path throws NullPointerException.
		path = (path.startsWith("/") ? path.substring(1) : path);
		this.imagePath = path;
	}

	public String getImagePath() {
		return this.imagePath;
	}

	public void setThumbnail(Bitmap image) {
		this.thumbnail = image;
	}

	public void setOrganizer(final User profile) {
		this.organizer = profile;
	}

	public User getOrganizer() {
		return this.organizer;
	}
}
