/*
 * Models one message received in a group chat, as mutable fields with chainable setters. populate
 * fills it from a Smack Message: it takes the current room JID from the app's PublicChatHelper,
 * strips the room prefix from the sender so that from and jid hold the occupant part, stores the
 * body and an avatar preview URL, and marks it unread and not visible. The remaining flags and
 * fields are set only through their setters.
 */
package com.ralrevan.models;

import android.content.Context;

import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.PublicChatHelper;

import org.jivesoftware.smack.packet.Message;

public class IncomingMessage {
    /**
     * Unlike the other String fields, jid has no initializer and stays null until setJid or
     * populate is called.
     */
    String jid;
    String from = "";
    String body = "";
    String preview = "";
    String thread = "";
    String to = "";
    boolean read = false;
    boolean delivered = false;
    boolean visible = false;
    int priority = 0;
    String type = "";
    boolean carbon = false;
    boolean forwarded = false;
    // The local file of an upload placeholder
    String filePath = "";
    // A "$$text$$" spoiler; isForwarded tells whether it has been revealed
    boolean spoiler = false;

    /**
     * Setters return this, so populate and callers can chain them.
     */
    public IncomingMessage setFrom(String from){
        this.from = from;
        return this;
    }

    public String getFrom(){
        return from;
    }

    public IncomingMessage setBody(String body){
        this.body = body;
        return this;
    }

    /**
     * The body is stored raw; the getter applies AppUtils.stripExternalUrl on each read.
     */
    public String getBody(){
        return AppUtils.stripExternalUrl(body);
    }

    public IncomingMessage setThread(String thread){
        this.thread = thread;
        return this;
    }

    public IncomingMessage setPreview(String preview){
        this.preview = preview;
        return this;
    }

    public String getPreview(){
        return preview;
    }

    public IncomingMessage setJid(String jid){
        this.jid = jid;
        return this;
    }

    public String getJid(){
        return jid;
    }

    public IncomingMessage setTo(String to){
        this.to = to;
        return this;
    }

    public String getTo(){
        return to;
    }

    public IncomingMessage setRead(boolean read){
        this.read = read;
        return this;
    }

    public boolean isRead(){
        return read;
    }

    public IncomingMessage setDelivered(boolean delivered){
        this.delivered = delivered;
        return this;
    }

    public boolean isDelivered(){
        return delivered;
    }

    public IncomingMessage setVisible(boolean visible){
        this.visible = visible;
        return this;
    }

    public boolean isVisible(){
        return visible;
    }

    public IncomingMessage setPriority(int priority){
        this.priority = priority;
        return this;
    }

    public int getPriority(){
        return priority;
    }

    public IncomingMessage setType(String type){
        this.type = type;
        return this;
    }

    public String getType(){
        return type;
    }

    public IncomingMessage setCarbon(boolean carbon){
        this.carbon = carbon;
        return this;
    }

    public boolean isCarbon(){
        return carbon;
    }

    public IncomingMessage setForwarded(boolean forwarded){
        this.forwarded = forwarded;
        return this;
    }

    public boolean isForwarded(){
        return forwarded;
    }

    public IncomingMessage setFilePath(String filePath){
        this.filePath = filePath;
        return this;
    }

    public String getFilePath(){
        return filePath;
    }

    public IncomingMessage setSpoiler(boolean spoiler){
        this.spoiler = spoiler;
        return this;
    }

    public boolean isSpoiler(){
        return spoiler;
    }

    /**
     * Requires a Context whose application object is RalreVan, or the cast throws
     * ClassCastException. Fields the method does not assign, such as to, thread and type, keep
     * their current values.
     */
    public IncomingMessage populate(Context context, Message message) {
        RalreVan app = ((RalreVan) context.getApplicationContext());
        PublicChatHelper chatHelper = app.getPublicChatHelper(context);
        Filter listener = chatHelper.getChatListener();
        // A listener, when the helper has one, decides the room through getSortBy; only without
        // one does the helper's own room JID apply.
        String roomJid = (listener != null) ? listener.getSortBy() : chatHelper.getRoomJid();
        String muc = roomJid + "/";
        // String.replace removes every occurrence of "room/": with room "r" and sender "r/bob" the
        // result is "bob". A sender without that prefix passes through unchanged.
        String jid = message.getFrom().replace(muc, "");
        String text = message.getBody();
        this.setFrom(jid);
        this.setBody(text);
        // The preview is the image URL AppUtils.getImageUrl builds for the stripped jid, passing
        // 150 and false.
        String preview = AppUtils.getImageUrl(context, jid, 150, false);
        this.setPreview(preview);
        this.setJid(jid);
        // Both flags are reset explicitly so that reusing an instance for a new message starts it
        // unread and hidden.
        this.setRead(false);
        this.setVisible(false);

        return this;
    }
}
