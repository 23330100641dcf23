package com.ralrevan.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralrevan.core.AppUtils;

import org.json.JSONObject;

/**
 * A user as the app knows them outside a full profile: the signed-in account, and the light
 * reference kept for chat occupants, attendees, voters, friends and organizers.
 */
public class User {
    /**
     * Strings default to empty, not null, so an unparsed account still returns usable values.
     */
    String id = "";
    String username = "";
    String image = "";
    String link = "";
    String color = "";
    String subscriptionType = "";
    int credits = 0;
    boolean subscriber = false;
    // In a chat room: moderator (verified) and owner (premium)
    boolean verified = false;
    boolean premium = false;
    Bitmap avatar = null;
    /**
     * Set on the account by the server until the user has seen the welcome screen.
     */
    public boolean welcomed = false;

    public User() {
        //Do nothing
    }

    /**
     * All other fields keep their defaults: no id, not verified, not premium.
     */
    public User(String username) {
        this.username = username;
    }

    public User(String username, String color) {
        this.username = username;
        this.color = color;
    }

    /**
     * Updates this account in place from the account JSON of the login answer. Keys absent from
     * the JSON leave their fields as they were.
     */
    public User fromJson(Context context, JSONObject json) {
        // Keys are applied in order and a wrong type stops the rest: a non-numeric "credits" keeps
        // id and username but leaves subscriber, welcomed, image and color as they were. link,
        // verified and premium are never taken from this JSON.
        try {
            if (AppUtils.hasValue(json, "id")) {
                this.id = json.getString("id");
            }
            if (AppUtils.hasValue(json, "username")) {
                this.username = json.getString("username");
            }
            if (AppUtils.hasValue(json, "credits")) {
                this.credits = json.getInt("credits");
            }
            if (AppUtils.hasValue(json, "subscriber")) {
                this.subscriber = json.getBoolean("subscriber");
            }
            if (AppUtils.hasValue(json, "subscription_type")) {
                this.subscriptionType = json.getString("subscription_type");
            }
            if (AppUtils.hasValue(json, "welcomed")) {
                this.welcomed = json.getBoolean("welcomed");
            }
            if (AppUtils.hasValue(json, "image")) {
                this.image = json.getString("image");
            }
            if (AppUtils.hasValue(json, "color")) {
                this.color = json.getString("color");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns this same object, so the call can be chained; no new User is made.
        return this;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The same id as getId: a user has one id.
     */
    public String getUserId() {
        return id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    /**
     * The same as getImage: the image is stored as its URL.
     */
    public String getImageUrl() {
        return image;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getCredits() {
        return credits;
    }

    public boolean isSubscriber() {
        return subscriber;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isPremium() {
        return premium;
    }
}
