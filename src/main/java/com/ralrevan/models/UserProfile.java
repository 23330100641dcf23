/*
 * Holds a user's profile and builds it from a server JSON object. The constructor first copies
 * scalar fields whose keys AppUtils.hasValue accepts, then, only when the profile is not private,
 * parses the friends, images, comments, imgur comments and imgur favourites arrays. Each array is
 * parsed in its own try block, so one malformed list is dropped without affecting the others.
 * Relative image and link paths are joined to the app's URL_ROOT metadata, which is why the
 * constructor needs a Context. The rest is plain mutable state behind getters and setters.
 */
package com.ralrevan.models;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralrevan.core.AppUtils;

public class UserProfile {
    String id = "";
    String uid = "";
    String tagline = "";
    String username = "";
    String firstName = "";
    String lastName = "";
    String name = "";
    String location = "";
    double latitude = 0.00;
    double longitude = 0.00;
    /**
     * These ints have no initializer and so start at 0; of them, the JSON constructor fills only
     * age.
     */
    int genderId;
    int age;
    int relationshipStatusId;
    int educationLevelId;
    int jobId = 0;
    String gender = "";
    String relationshipStatus = "";
    String educationLevel = "";
    String job = "";
    String about = "";
    String life = "";
    String favourite = "";
    String secret = "";
    Bitmap avatar = null;
    boolean friendRequested = false;
    boolean friendAccepted = false;
    boolean canBeMessaged = false;
    boolean canComment = false;
    boolean profilePrivate = false;
    /**
     * Filled from the JSON key "friendRequestedUID", whose capitalization differs from the field
     * name.
     */
    int friendRequestedUid = 0;
    String status = "";
    String statusText = "";
    /**
     * timestamp is kept as the raw string from JSON, while joinTimestamp and cakeDay are read with
     * getInt.
     */
    String timestamp = "";
    int joinTimestamp = 0;
    int cakeDay = 0;
    /**
     * Lists start empty rather than null, so callers can iterate them even when the JSON lacks the
     * key or the profile is private.
     */
    ArrayList<User> friends = new ArrayList<>();
    ArrayList<Photo> images = new ArrayList<>();
    ArrayList<Comment> comments = new ArrayList<>();
    ArrayList<Comment> imgurComments = new ArrayList<>();
    ArrayList<Choice> imgurFavourites = new ArrayList<>();

    public UserProfile() {
        //Do nothing
    }

    /**
     * Scalar keys are read in order under one outer try; a getInt or getBoolean that throws, for
     * example "age" holding non-numeric text, skips every later key and all the lists, leaving
     * them at their defaults.
     */
    public UserProfile(Context context, String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            if (AppUtils.hasValue(jsonObject, "id")) {
                this.setId(jsonObject.getString("id"));
            }
            if (AppUtils.hasValue(jsonObject, "uid")) {
                this.setUid(jsonObject.getString("uid"));
            }
            if (AppUtils.hasValue(jsonObject, "tagline")) {
                this.setTagline(jsonObject.getString("tagline"));
            }
            if (AppUtils.hasValue(jsonObject, "name")) {
                this.setName(jsonObject.getString("name"));
            }
            if (AppUtils.hasValue(jsonObject, "username")) {
                this.setUsername(jsonObject.getString("username"));
            }
            if (AppUtils.hasValue(jsonObject, "location")) {
                this.setLocation(jsonObject.getString("location"));
            }
            if (AppUtils.hasValue(jsonObject, "gender")) {
                this.setGender(jsonObject.getString("gender"));
            }
            if (AppUtils.hasValue(jsonObject, "age")) {
                this.setAge(jsonObject.getInt("age"));
            }
            if (AppUtils.hasValue(jsonObject, "relationshipStatus")) {
                this.setRelationshipStatus(jsonObject.getString("relationshipStatus"));
            }
            if (AppUtils.hasValue(jsonObject, "educationLevel")) {
                this.setEducationLevel(jsonObject.getString("educationLevel"));
            }
            if (AppUtils.hasValue(jsonObject, "job")) {
                this.setJob(jsonObject.getString("job"));
            }
            if (AppUtils.hasValue(jsonObject, "about")) {
                this.setAbout(jsonObject.getString("about"));
            }
            if (AppUtils.hasValue(jsonObject, "life")) {
                this.setLife(jsonObject.getString("life"));
            }
            if (AppUtils.hasValue(jsonObject, "favourite")) {
                this.setFavourite(jsonObject.getString("favourite"));
            }
            if (AppUtils.hasValue(jsonObject, "secret")) {
                this.setSecret(jsonObject.getString("secret"));
            }
            if (AppUtils.hasValue(jsonObject, "friendRequested")) {
                this.setFriendRequested(jsonObject.getBoolean("friendRequested"));
            }
            // Note the uppercase "UID" in the key.
            if (AppUtils.hasValue(jsonObject, "friendRequestedUID")) {
                this.setFriendRequestedUid(jsonObject.getInt("friendRequestedUID"));
            }
            if (AppUtils.hasValue(jsonObject, "friendAccepted")) {
                this.setFriendAccepted(jsonObject.getBoolean("friendAccepted"));
            }
            if (AppUtils.hasValue(jsonObject, "canBeMessaged")) {
                this.setCanBeMessaged(jsonObject.getBoolean("canBeMessaged"));
            }
            if (AppUtils.hasValue(jsonObject, "canComment")) {
                this.setCanComment(jsonObject.getBoolean("canComment"));
            }
            // This read has its own try, so a "profilePrivate" value getBoolean rejects leaves
            // profilePrivate false and parsing goes on, which means the lists are then parsed.
            try {
                if (AppUtils.hasValue(jsonObject, "profilePrivate")) {
                    this.setProfilePrivate(jsonObject.getBoolean("profilePrivate"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (AppUtils.hasValue(jsonObject, "status")) {
                this.setStatus(jsonObject.getString("status"));
            }
            if (AppUtils.hasValue(jsonObject, "statusText")) {
                this.setStatusText(jsonObject.getString("statusText"));
            }
            if (AppUtils.hasValue(jsonObject, "joinTimestamp")) {
                this.setJoinTimestamp(jsonObject.getInt("joinTimestamp"));
            }
            if (AppUtils.hasValue(jsonObject, "cakeDay")) {
                this.setCakeDay(jsonObject.getInt("cakeDay"));
            }
            if (AppUtils.hasValue(jsonObject, "timestamp")) {
                this.setTimestamp(jsonObject.getString("timestamp"));
            }
            // profilePrivate must already be set here: a true value skips all list parsing, and
            // the lists stay empty.
            if (!this.isProfilePrivate()) {
                try {
                    // Each list follows the same pattern: build a new list, fill it entry by
                    // entry, and install it only after the loop, so any missing key or wrong type
                    // in one entry throws and discards that whole list.
                    if (AppUtils.hasValue(jsonObject, "friends")) {
                        ArrayList<User> items = new ArrayList<>();
                        JSONArray friendsArray = jsonObject.getJSONArray("friends");
                        for (int i = 0; i < friendsArray.length(); i++) {
                            JSONObject friendObj = friendsArray.getJSONObject(i);
                            // Only the username of each friend is copied into the User.
                            User friend = new User();
                            friend.setUsername(friendObj.getString("username"));
                            items.add(friend);
                        }
                        this.setFriends(items);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (AppUtils.hasValue(jsonObject, "images")) {
                        ArrayList<Photo> items = new ArrayList<>();
                        JSONArray imageArray = jsonObject.getJSONArray("images");
                        for (int i = 0; i < imageArray.length(); i++) {
                            JSONObject imageObj = imageArray.getJSONObject(i);
                            Photo image = new Photo();
                            // URL_ROOT comes from the app's metadata through
                            // AppUtils.getMetaDataString.
                            String urlRoot = AppUtils.getMetaDataString(context, "URL_ROOT");
                            String imageUrl = imageObj.getString("url");
                            // One leading "/" is removed before the root is prepended, so with a
                            // root ending in "/", both "/img/a.png" and "img/a.png" become root +
                            // "img/a.png". No separator is inserted, so a root without a trailing
                            // "/" is joined directly to the path.
                            if (imageUrl.startsWith("/")) {
                                imageUrl = imageUrl.substring(1);
                            }
                            imageUrl = urlRoot + imageUrl;
                            image.setUrl(imageUrl);
                            image.setDescription(imageObj.getString("description"));
                            items.add(image);
                        }
                        this.setImages(items);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (AppUtils.hasValue(jsonObject, "comments")) {
                        String urlRoot = AppUtils.getMetaDataString(context, "URL_ROOT");
                        ArrayList<Comment> items = new ArrayList<>();
                        JSONArray commentArray = jsonObject.getJSONArray("comments");
                        for (int i = 0; i < commentArray.length(); i++) {
                            JSONObject commentObj = commentArray.getJSONObject(i);
                            Comment comment = new Comment();
                            // id and user must be JSON numbers because getInt is used; they are
                            // then stored as strings.
                            comment.setId(String.valueOf(commentObj.getInt("id")));
                            comment.setUserId(String.valueOf(commentObj.getInt("user")));
                            comment.setComment(commentObj.getString("comment"));
                            comment.setUsername(commentObj.getString("username"));
                            // Link and image paths are joined to URL_ROOT the same way as profile
                            // images.
                            String linkUrl = commentObj.getString("link");
                            if (linkUrl.startsWith("/")) {
                                linkUrl = linkUrl.substring(1);
                            }
                            linkUrl = urlRoot + linkUrl;
                            comment.setLink(linkUrl);
                            String imageUrl = commentObj.getString("image");
                            if (imageUrl.startsWith("/")) {
                                imageUrl = imageUrl.substring(1);
                            }
                            imageUrl = urlRoot + imageUrl;
                            comment.setImage(imageUrl);
                            comment.setDate(commentObj.getString("date"));
                            comment.setDateTime(commentObj.getString("datetime"));
                            items.add(comment);
                        }
                        this.setComments(items);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Imgur comment links are kept as given, with no URL_ROOT joining; "points"
                    // becomes the score and "timestamp" the time.
                    if (AppUtils.hasValue(jsonObject, "imgurComments")) {
                        ArrayList<Comment> items = new ArrayList<>();
                        JSONArray comments = jsonObject.getJSONArray("imgurComments");
                        for (int i = 0; i < comments.length(); i++) {
                            JSONObject commentObj = comments.getJSONObject(i);
                            Comment comment = new Comment();
                            comment.setLink(commentObj.getString("link"));
                            comment.setComment(commentObj.getString("comment"));
                            comment.setScore(commentObj.getInt("points"));
                            comment.setTime(commentObj.getString("timestamp"));
                            items.add(comment);
                        }
                        this.setImgurComments(items);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (AppUtils.hasValue(jsonObject, "imgurFavourites")) {
                        ArrayList<Choice> items = new ArrayList<>();
                        JSONArray comments = jsonObject.getJSONArray("imgurFavourites");
                        for (int i = 0; i < comments.length(); i++) {
                            JSONObject commentObj = comments.getJSONObject(i);
                            Choice choice = new Choice();
                            // The favourite's name is a gallery URL made from the fixed imgur
                            // gallery prefix and the entry's id, and its value is the entry's
                            // image.
                            choice.setName("https://www.imgur.com/gallery/" + commentObj.getString("id"));
                            choice.setValue(commentObj.getString("image"));
                            items.add(choice);
                        }
                        this.setImgurFavourites(items);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        } catch (Exception e) {
            // Invalid JSON text ends up here before any field is set, leaving a profile with all
            // default values.
            e.printStackTrace();
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getTagline() {
        return tagline;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setGenderId(int genderId) {
        this.genderId = genderId;
    }

    public int getGenderId() {
        return this.genderId;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAge() {
        return this.age;
    }

    public void setRelationshipStatusId(int relationshipStatusId) {
        this.relationshipStatusId = relationshipStatusId;
    }

    public int getRelationshipStatusId() {
        return this.relationshipStatusId;
    }

    public void setEducationLevelId(int educationLevelId) {
        this.educationLevelId = educationLevelId;
    }

    public int getEducationLevelId() {
        return this.educationLevelId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public int getJobId() {
        return this.jobId;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Ages of 0 or below show as an empty string; 27 shows as "27".
     */
    public String getAgeText() {
        return (this.getAge() > 0) ? String.valueOf(this.getAge()) : "";
    }

    public void setRelationshipStatus(String status) {
        this.relationshipStatus = status;
    }

    public void setEducationLevel(String educationLevel) {
        this.educationLevel = educationLevel;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getAbout() {
        return this.about;
    }

    public void setLife(String life) {
        this.life = life;
    }

    public String getLife() {
        return this.life;
    }

    public void setFavourite(String favourite) {
        this.favourite = favourite;
    }

    public String getFavourite() {
        return this.favourite;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getSecret() {
        return this.secret;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setJoinTimestamp(int joinTimestamp) {
        this.joinTimestamp = joinTimestamp;
    }

    public void setCakeDay(int cakeDay) {
        this.cakeDay = cakeDay;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    /**
     * The avatar is never set by the JSON constructor; only this setter assigns it.
     */
    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public void setFriendRequested(boolean friendRequested) {
        this.friendRequested = friendRequested;
    }

    public boolean isFriendRequested() {
        return this.friendRequested;
    }

    public void setFriendRequestedUid(int uid) {
        this.friendRequestedUid = uid;
    }

    public int getFriendRequestedUid() {
        return this.friendRequestedUid;
    }

    public void setFriendAccepted(boolean friendAccepted) {
        this.friendAccepted = friendAccepted;
    }

    public boolean isFriendAccepted() {
        return this.friendAccepted;
    }

    public void setCanBeMessaged(boolean canBeMessaged) {
        this.canBeMessaged = canBeMessaged;
    }

    public void setCanComment(boolean canComment) {
        this.canComment = canComment;
    }

    /**
     * Set whether the user's profile is private.
     */
    public void setProfilePrivate(boolean profilePrivate) {
        this.profilePrivate = profilePrivate;
    }

    public boolean isProfilePrivate() {
        return this.profilePrivate;
    }

    /**
     * The list is stored by reference, not copied, so the caller and this profile share it.
     */
    public void setFriends(ArrayList<User> friends) {
        this.friends = friends;
    }

    public ArrayList<User> getFriends() {
        return this.friends;
    }

    public void setImages(ArrayList<Photo> images) {
        this.images = images;
    }

    public ArrayList<Photo> getImages() {
        return this.images;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    /**
     * Appends to whatever list is current; after setComments(list), this also changes the caller's
     * list.
     */
    public void addComment(Comment comment) {
        this.comments.add(comment);
    }

    public ArrayList<Comment> getComments() {
        return this.comments;
    }

    public void setImgurComments(ArrayList<Comment> comments) {
        this.imgurComments = comments;
    }

    public ArrayList<Comment> getImgurComments() {
        return this.imgurComments;
    }

    public void setImgurFavourites(ArrayList<Choice> favourites) {
        this.imgurFavourites = favourites;
    }

    public ArrayList<Choice> getImgurFavourites() {
        return this.imgurFavourites;
    }

}
