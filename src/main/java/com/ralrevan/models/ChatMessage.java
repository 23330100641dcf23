/*
 * Holds one chat message as mutable fields, filled either through chainable setters or from a JSON
 * string by the second constructor, and turned back into a JSONObject by toJson. The JSON
 * constructor copies only the keys AppUtils.hasValue accepts, so each missing key leaves its field
 * at the declared default. The constructor and toJson use mostly the same key names, but toJson
 * writes its own subset of fields. getMessage always runs the stored text through
 * AppUtils.stripExternalUrl, so callers never see the raw message by that route.
 */
package com.ralrevan.models;

import org.json.JSONObject;

import com.ralrevan.core.AppUtils;

public class ChatMessage {
    /**
     * String fields start as "" and numbers at 0 or false; the JSON constructor only overwrites
     * them with values from getString or getLong, so null appears only if a setter is given null.
     */
    String id = "";
    String displayUnique = "";
    String sender = "";
    String recipient = "";
    String identifier = "";
    String username = "";
    String rusername = "";
    String message = "";
    String image = "";
    String link = "";
    String status = "";
    String datetime = "";
    String opposite = "";
    long timestamp = 0;
    /**
     * subject, read, count and the later-declared description are never read by the JSON
     * constructor or written by toJson; only their setters change them.
     */
    String subject = "";
    boolean read = false;
    int count = 0;

    public ChatMessage() {
        //Do nothing
    }

    /**
     * Keys are read in a fixed order (id, display_unique, sender, opposite, recipient, and so on),
     * and the whole body shares one try, so a failure partway keeps every field set before it.
     */
    public ChatMessage(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            // A field is assigned only when AppUtils.hasValue(jsonObject, key) returns true;
            // otherwise it keeps its default.
            if (AppUtils.hasValue(jsonObject, "id")) {
                this.setId(jsonObject.getString("id"));
            }
            if (AppUtils.hasValue(jsonObject, "display_unique")) {
                this.setDisplayUnique(jsonObject.getString("display_unique"));
            }
            if (AppUtils.hasValue(jsonObject, "sender")) {
                this.setSender(jsonObject.getString("sender"));
            }
            if (AppUtils.hasValue(jsonObject, "opposite")) {
                this.setOpposite(jsonObject.getString("opposite"));
            }
            if (AppUtils.hasValue(jsonObject, "recipient")) {
                this.setRecipient(jsonObject.getString("recipient"));
            }
            if (AppUtils.hasValue(jsonObject, "identifier")) {
                this.setIdentifier(jsonObject.getString("identifier"));
            }
            if (AppUtils.hasValue(jsonObject, "username")) {
                this.setUsername(jsonObject.getString("username"));
            }
            if (AppUtils.hasValue(jsonObject, "rusername")) {
                this.setRusername(jsonObject.getString("rusername"));
            }
            if (AppUtils.hasValue(jsonObject, "message")) {
                this.setMessage(jsonObject.getString("message"));
            }
            if (AppUtils.hasValue(jsonObject, "image")) {
                this.setImage(jsonObject.getString("image"));
            }
            if (AppUtils.hasValue(jsonObject, "link")) {
                this.setLink(jsonObject.getString("link"));
            }
            if (AppUtils.hasValue(jsonObject, "status")) {
                this.setStatus(jsonObject.getString("status"));
            }
            if (AppUtils.hasValue(jsonObject, "datetime")) {
                this.setDatetime(jsonObject.getString("datetime"));
            }
            // "last_timestamp" takes precedence over "timestamp"
            if (AppUtils.hasValue(jsonObject, "last_timestamp")) {
                this.setTimestamp(jsonObject.getLong("last_timestamp"));
            } else if (AppUtils.hasValue(jsonObject, "timestamp")) {
                this.setTimestamp(jsonObject.getLong("timestamp"));
            }

        } catch (Exception e) {
            // Invalid JSON or a failing getLong on a non-numeric timestamp lands here: the trace
            // is printed and the object stays usable. For example, if "last_timestamp" is not
            // numeric, all the string fields are already set and timestamp stays 0.
            e.printStackTrace();
        }
    }

    /**
     * Each setter returns this so calls can be chained, as in new
     * ChatMessage().setId(a).setSender(b).
     */
    public ChatMessage setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public ChatMessage setDisplayUnique(String displayUnique) {
        this.displayUnique = displayUnique;
        return this;
    }

    public String getDisplayUnique() {
        return displayUnique;
    }

    public ChatMessage setSender(String sender) {
        this.sender = sender;
        return this;
    }

    public String getSender() {
        return sender;
    }

    public ChatMessage setRecipient(String recipient) {
        this.recipient = recipient;
        return this;
    }

    public String getRecipient() {
        return recipient;
    }

    public ChatMessage setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public String getIdentifier() {
        return identifier;
    }

    public ChatMessage setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public ChatMessage setRusername(String rusername) {
        this.rusername = rusername;
        return this;
    }

    public String getRusername() {
        return rusername;
    }

    public ChatMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * setMessage stores the text unchanged; this getter returns it after
     * AppUtils.stripExternalUrl, and toJson uses this getter, so the serialized "message" is the
     * processed form.
     */
    public String getMessage() {
        return AppUtils.stripExternalUrl(this.message);
    }

    public ChatMessage setImage(String image) {
        this.image = image;
        return this;
    }

    public String getImage() {
        return image;
    }

    public ChatMessage setLink(String link) {
        this.link = link;
        return this;
    }

    public String getLink() {
        return link;
    }

    public ChatMessage setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public ChatMessage setDatetime(String datetime) {
        this.datetime = datetime;
        return this;
    }

    public String getDatetime() {
        return datetime;
    }

    public ChatMessage setOpposite(String opposite) {
        this.opposite = opposite;
        return this;
    }

    public String getOpposite() {
        return opposite;
    }

    public ChatMessage setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ChatMessage setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    String description = "";
    public ChatMessage setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ChatMessage setRead(boolean read) {
        this.read = read;
        return this;
    }

    public boolean isRead() {
        return read;
    }

    public ChatMessage setCount(int count) {
        this.count = count;
        return this;
    }

    public int getCount() {
        return count;
    }

    /**
     * Builds a new JSONObject on every call from the getters, not from the fields directly.
     * "last_timestamp", "subject", "read", "count" and "description" are not written, so feeding
     * this output back to the JSON constructor takes the time from "timestamp".
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a field set to null through its
            // setter is absent from the output.
            jsonObject.put("id", this.getId());
            jsonObject.put("sender", this.getSender());
            jsonObject.put("opposite", this.getOpposite());
            jsonObject.put("recipient", this.getRecipient());
            jsonObject.put("identifier", this.getIdentifier());
            jsonObject.put("username", this.getUsername());
            jsonObject.put("rusername", this.getRusername());
            jsonObject.put("message", this.getMessage());
            jsonObject.put("image", this.getImage());
            jsonObject.put("link", this.getLink());
            jsonObject.put("status", this.getStatus());
            jsonObject.put("datetime", this.getTimestamp());
            jsonObject.put("timestamp", this.getTimestamp());
            jsonObject.put("display_unique", this.getDisplayUnique());
        } catch (Exception e) {
            // If a put throws, the object is still returned with the keys added before the
            // failure.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
