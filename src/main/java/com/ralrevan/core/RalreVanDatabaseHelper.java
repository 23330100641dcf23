/*
 * Keeps the app's local SQLite data: a typed cache of strings with expiry times, private
 * conversations, private messages, notifications and cached image URLs. createTables builds the
 * schema for both a fresh install and an upgrade. Most rows store the model's full JSON in
 * json_data, and readers rebuild Conversation, ChatMessage and Notification objects from that
 * column alone, so the other columns serve only for lookup and ordering. saveMessage is the main
 * write path for chat: it upserts the message and then calls saveConversation, which keeps each
 * conversation's message and read counts from going down. Every method gets the database from
 * getWritableDatabase itself, so the methods can be called in any order.
 */
package com.ralrevan.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralrevan.RalreVan;
import com.ralrevan.models.ChatMessage;
import com.ralrevan.models.Conversation;
import com.ralrevan.models.Notification;
import com.ralrevan.views.PrivateMessages;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class RalreVanDatabaseHelper extends SQLiteOpenHelper {

	public static final String[] PRIVATE_CONVERSATION_COUNT_COLUMNS = new String[] {
		"ROWID",
		"identifier",
		"messages_count",
		"messages_read_count"
	};
	
	/**
	 * Readers fetch json_data with getString(5), so its position in this array matters; reordering
	 * these names breaks getConversationByIdentifier and getConversationByUsername.
	 */
	public static final String[] CONVERSATION_COLUMNS = new String[] {
		"ROWID",
		"id",
		"identifier",
		"message_count",
		"read_count",
		"json_data",
		"timestamp",
	};
	
	/**
	 * json_data sits at index 5, and getMessageById, getMessageByDisplayUnique and
	 * getMessagesByIdentifier read it by that position.
	 */
	public static final String[] MESSAGE_COLUMNS = new String[] {
		"ROWID",
		"id",
		"identifier",
		"sender_id",
		"receiver_id",
		"json_data",
		"timestamp",
	};
	
	/**
	 * json_data is read by position 3 in getNotificationById and getNotifications.
	 */
	public static final String[] NOTIFICATION_COLUMNS = new String[] {
		"ROWID",
		"id",
		"type",
		"json_data",
		"timestamp",
	};
	
	/**
	 * getCachedImage copies indexes 0 to 4 into its map in this order.
	 */
	public static final String[] CACHED_IMAGE_COLUMNS = new String[] {
		"ROWID",
		"entity_id",
		"entity_type",
		"image_url",
		"timestamp",
	};
	
	/**
	 * getCacheByType and getCacheById copy indexes 0 to 3 into the returned map under the keys id,
	 * type, data and expiry.
	 */
	public static final String[] CACHE_COLUMNS = new String[] {
		"ROWID",
		"type",
		"data",
		"expiry",
	};
	
	/**
	 * Used only in saveMessage, to find the signed-in user's id and to reach the application
	 * context.
	 */
	RalreVan app;
	
	public RalreVanDatabaseHelper(RalreVan _app) {
		
		// SQLiteOpenHelper compares this schema version with the one on disk and calls onCreate or
		// onUpgrade. Raising it needs a matching newVersion branch in createTables, and onCreate
		// must pass the same number.
		super(_app, "ralrevan.db", null, 9);
		
		app = _app;
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// A fresh database runs every step up to version 9. For a new table, the ALTER steps add
		// the columns that later code writes, such as display_unique and datetime.
		createTables(db, 0, 9);
		
	}
	
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// oldVersion is passed on but createTables never reads it, so each upgrade replays every
		// step up to newVersion. The IF NOT EXISTS clauses and the caught ALTER failures make that
		// replay harmless.
		createTables(db, oldVersion, newVersion);
		
	}
	
	/**
	 * Each block adds what one schema version introduced, and the steps are gated only by
	 * newVersion. Example: an upgrade from 4 to 9 reruns the CREATEs for 1 to 4 as no-ops, adds
	 * display_unique, conversant_username and datetime, and skips versions 7 and 8, which have no
	 * blocks.
	 */
	private void createTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		db.execSQL(
			"CREATE TABLE IF NOT EXISTS `cache` (" +
				"`type` varchar(255) NOT NULL, " + // String
				"`data` text NOT NULL, " + // String
				"`expiry` varchar(255) NOT NULL" + // String
			")"
		);
		
		if (newVersion >= 2) {
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS `conversation_messages_count` (" +
						"`identifier` varchar(255) NOT NULL, " + // String
						"`messages_count` int(20) NOT NULL, " +
						"`messages_read_count` int(20) NOT NULL" +
					")"
			);
		}
	
		if (newVersion >= 3) {
		
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS `private_conversations` (" +
						"`id` varchar(255) NOT NULL, " + // String
						"`identifier` varchar(255) NOT NULL, " + // String
						"`message_count` int(20) NOT NULL, " +
						"`read_count` int(20) NOT NULL, " +
						"`json_data` text NOT NULL, " + // String
						"`timestamp` varchar(255) NOT NULL" + // String
					")"
			);
			
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS `private_messages` (" +
						"`id` int(20) NOT NULL, " + // int
						"`identifier` varchar(255) NOT NULL, " + // String
						"`sender_id` varchar(255) NOT NULL, " + // String
						"`receiver_id` varchar(255) NOT NULL, " + // String
						"`json_data` text NOT NULL, " + // String
						"`timestamp` varchar(255) NOT NULL" + // String
					")"
			);
			
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS `notifications` (" +
						"`id` varchar(255) NOT NULL, " + // String
						"`type` varchar(255) NOT NULL, " + // String
						"`json_data` text NOT NULL, " + // String
						"`timestamp` varchar(255) NOT NULL" + // String
					")"
			);
		
		}
		
		if (newVersion >= 4) {
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS `cached_image_urls` (" +
						"`entity_id` varchar(255) NOT NULL, " + // String
						"`entity_type` varchar(255) NOT NULL, " + // String
						"`image_url` text NOT NULL, " + // String
						"`timestamp` varchar(255) NOT NULL" + // String
					")"
			);
		}
		
		// The ALTER sits in a try because on a replay the column already exists and SQLite throws
		// a duplicate-column error. Catching it lets the later steps still run.
		if (newVersion >= 5) { // `display_unique` added to private_messages.
			try {
				db.execSQL(
						"ALTER TABLE `private_messages`" +
							"ADD COLUMN `display_unique` text NOT NULL DEFAULT ''"
				);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// IF NOT EXISTS makes this a no-op whenever the version 4 block has already created
			// the table.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS `cached_image_urls` (" +
						"`entity_id` varchar(255) NOT NULL, " + // String
						"`entity_type` varchar(255) NOT NULL, " + // String
						"`image_url` text NOT NULL, " + // String
						"`timestamp` varchar(255) NOT NULL" + // String
					")"
			);
		}
		
		if (newVersion >= 6) {
			// As with the version 5 step, an existing column makes the ALTER throw, and the catch
			// keeps the upgrade going.
			try {
				db.execSQL(
						"ALTER TABLE `private_conversations`" +
						"ADD COLUMN `conversant_username` text NOT NULL DEFAULT ''"
				);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (newVersion >= 9) { // `datetime` added to private_messages.
			try {
				db.execSQL(
						"ALTER TABLE `private_messages`" +
							"ADD COLUMN `datetime` text NOT NULL DEFAULT ''"
				);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Upserts the single entry for a type and returns it re-read from the table as a map, with a
	 * fresh expiry seven days from now on every call.
	 */
	public HashMap<String, String> putCache(String type, String data) {
		
		Log.d("Cache", "Updated the \"" + type + "\" cache");
		
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		Calendar expiry = Calendar.getInstance();
		
		// Example: a call at time T stores T plus 604800000 ms. The millisecond long goes into a
		// varchar column, so getCacheByType hands it back as a string.
		expiry.add(Calendar.DATE, 7);
		
		values.put("type", type);
		values.put("data", data);
		values.put("expiry", expiry.getTimeInMillis());
		
		long id;
		
		// Check if we already have a value here, and update it if necessary, otherwise make a new entry
		HashMap<String, String> cacheEntry = getCacheByType(type);
		
		if (cacheEntry != null) {
			
			// Every row with this type is rewritten. The entry returned afterwards is still the
			// one getCacheByType found first, by lowest ROWID.
			db.update("cache", values, "type = ?", new String[] {type});
			
			// update() returns a row count, so keep the existing entry's row id
			id = Long.valueOf(cacheEntry.get("id"));
			
		}
		else {
		
			id = db.insert("cache", null, values);
			
		}
		
		// Re-reading gives the caller the stored strings, including id and expiry, rather than the
		// values just put.
		cacheEntry = getCacheById(String.valueOf(id));
		
		return cacheEntry;
		
	}
	
	public void clearCache() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete("cache", null, null);
		
		return;
		
	}
	
	public void removeCache(String type) {
		
		Log.i("Cache", "Clearing \"" + type + "\" from the cache");
				
		SQLiteDatabase db = this.getWritableDatabase();
		
		// LIKE treats % and _ in type as wildcards and, in SQLite, ignores ASCII case, so this can
		// delete more than an exact match on type would.
		db.delete("cache", "type LIKE ?", new String[] { type });
		
		return;
		
	}
	
	/**
	 * Returns null when no row matches. A null or empty type leaves the query without a filter, so
	 * the first cache row by ROWID comes back whatever its type.
	 */
	public HashMap<String, String> getCacheByType(String type) {
		
		HashMap<String, String> cacheEntry = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		String where = "";
		String[] args = null;
		
		if (type != null && !type.isEmpty()) {
			where = "type = ?";
			args = new String[] { type };
		}
		
		Cursor cursor = db.query("cache", CACHE_COLUMNS, where,	args, null, null, "ROWID ASC",	null);
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				cacheEntry = new HashMap<String, String>();
				
				cacheEntry.put("id", String.valueOf(cursor.getInt(0)));
				cacheEntry.put("type", cursor.getString(1));
				cacheEntry.put("data", cursor.getString(2));
				cacheEntry.put("expiry", cursor.getString(3));
				
			}
			
			cursor.close();
			
		}
		
		return cacheEntry;
				
	}
	
	/**
	 * Works like getCacheByType but matches on ROWID. A null or empty id likewise returns the
	 * oldest cache row.
	 */
	public HashMap<String, String> getCacheById(String id) {
		
		HashMap<String, String> cacheEntry = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		String where = "";
		String[] args = null;
		
		if (id != null && !id.isEmpty()) {
			where = "ROWID = ?";
			args = new String[] { id };
		}
		
		Cursor cursor = db.query("cache", CACHE_COLUMNS, where, args, null, null, "ROWID ASC", null);
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				cacheEntry = new HashMap<String, String>();
				
				cacheEntry.put("id", String.valueOf(cursor.getInt(0)));
				cacheEntry.put("type", cursor.getString(1));
				cacheEntry.put("data", cursor.getString(2));
				cacheEntry.put("expiry", cursor.getString(3));
				
			}
			
			cursor.close();
			
		}
		
		return cacheEntry;
		
	}
	
	/**
	 * Upserts by identifier and returns the same Conversation object. On an update its counts may
	 * have been raised to the stored values; on an insert its id is set to the new ROWID, or to -1
	 * if the insert fails.
	 */
	public Conversation saveConversation(Conversation conversation) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("id", conversation.getId());
		values.put("identifier", conversation.getIdentifier());
		values.put("conversant_username", conversation.getUsername());
		values.put("message_count", conversation.getMessageCount());
		values.put("read_count", conversation.getReadCount());
		values.put("json_data", conversation.toJson().toString());
		values.put("timestamp", conversation.getSentTime());
		
		// If there's already a conversation here, update it. If the calculated count is less than the currently stored count, use the stored count.
		
		Conversation existingConversation = getConversationByIdentifier(conversation.getIdentifier());
		
		if (existingConversation != null) {
			
			// The counts are strings, so a non-numeric stored or incoming count makes parseInt
			// throw NumberFormatException.
			int messageCount = Integer.parseInt(existingConversation.getMessageCount());
			int readCount = Integer.parseInt(existingConversation.getReadCount());
			
			// Each count keeps the larger of the stored and incoming values. Example: stored 5/3
			// and incoming 4/4 save 5 messages and 4 read.
			if (messageCount <= Integer.parseInt(conversation.getMessageCount())) {
				messageCount = Integer.parseInt(conversation.getMessageCount());
			}
			
			if (readCount <= Integer.parseInt(conversation.getReadCount())) {
				readCount = Integer.parseInt(conversation.getReadCount());
			}
			
			values.put("message_count", messageCount);
			values.put("read_count", readCount);
			
			conversation.setMessageCount(String.valueOf(messageCount));
			conversation.setReadCount(String.valueOf(readCount));
			
			// The JSON is rebuilt after the counts are set, so the json_data that readers use
			// matches the message_count and read_count columns.
			values.put("json_data", conversation.toJson().toString());
			
			db.update("private_conversations", values, "identifier = ?", new String[] { conversation.getIdentifier() });
			
		}
		else {
			
			conversation.setId(String.valueOf(db.insert("private_conversations", null, values)));
			
		}
		
		return conversation;
		
	}
	
	public void clearConversations() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete("private_conversations", null, null);
		
		return;
		
	}
	
	public Conversation getConversationByIdentifier(String identifier) {
		
		// Null or empty identifiers return null without a query. The first row by ROWID wins if
		// several share the identifier.
		if (identifier == null || identifier.isEmpty()) {
			return null;
		}
		
		Conversation conversation = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query("private_conversations", CONVERSATION_COLUMNS, "identifier = ?", new String[] { identifier }, null, null, "ROWID ASC", null);
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				String json_data = cursor.getString(5);
				
				if (json_data != null && !json_data.isEmpty()) {
					conversation = new Conversation(json_data);
				}
				
			}
			
			cursor.close();
			
		}
		
		return conversation;
		
	}
	
	/**
	 * Depends on the conversant_username column from the version 6 step. A row whose json_data is
	 * empty gives null.
	 */
	public Conversation getConversationByUsername(String username) {
		
		if (!AppUtils.isNotEmpty(username)) {
			return null;
		}
		
		Conversation conversation = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query("private_conversations", CONVERSATION_COLUMNS, "conversant_username = ?", new String[] { username }, null, null, "ROWID ASC", null);
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				String json_data = cursor.getString(5);
				
				if (json_data != null && !json_data.isEmpty()) {
					conversation = new Conversation(json_data);
				}
				
			}
			
			cursor.close();
			
		}
		
		return conversation;
		
	}
	
	/**
	 * Rows whose rebuilt Conversation has an empty username are left out. getColumnIndex here
	 * returns the same json_data index that the other readers hard-code.
	 */
	public ArrayList<Conversation> getConversations() {
		
		ArrayList<Conversation> conversations = new ArrayList<Conversation>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query("private_conversations", CONVERSATION_COLUMNS, null, null, null, null, "timestamp DESC", null);
		
		if (cursor != null) {
			
			while(cursor.moveToNext()) {
				
				Conversation conversation = new Conversation(cursor.getString(cursor.getColumnIndex("json_data")));
				
				if (AppUtils.isNotEmpty(conversation.getUsername())) {
					conversations.add(conversation);
				}
				
			}
			
			cursor.close();
			
		}
		
		return conversations;
		
	}
	
	/**
	 * The comparison is done in SQL on the count columns, which saveConversation keeps in step
	 * with the JSON. Rows with an empty username are skipped, so the total matches what
	 * getConversations lists.
	 */
	public int countUnreadConversations() {
		
		int unreadConversations = 0;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query("private_conversations", CONVERSATION_COLUMNS, "message_count > read_count", null, null, null, "timestamp DESC", null);
		
		if (cursor != null) {
			
			while (cursor.moveToNext()) {
				
				Conversation conversation = new Conversation(cursor.getString(cursor.getColumnIndex("json_data")));
				
				if (AppUtils.isNotEmpty(conversation.getUsername())) {
					unreadConversations++;
				}
				
			}
			
			cursor.close();
			
		}
		
		return unreadConversations;
		
	}
	
	public boolean saveMessage(ChatMessage message) {
		return saveMessage(message, false);
	}
	
	/**
	 * Returns true when a row was inserted or updated; forceUpdateConversation bumps the
	 * conversation counts even for an already stored message. Synchronized, because a fetched
	 * conversation is saved on its own thread while pushes save the same messages on another, and
	 * both would find the message missing and insert it twice.
	 */
	public synchronized boolean saveMessage(ChatMessage message, boolean forceUpdateConversation) {
		
		boolean newMessage = false;
		boolean updatedMessage = false;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		// id is matched first and display_unique second, so a message can be found again even when
		// its id has changed.
		String id = message.getId();
		String display_unique = message.getDisplayUnique();
		
		values.put("id", id);
		values.put("display_unique", display_unique);
		values.put("identifier", message.getIdentifier());
		values.put("sender_id", message.getSender());
		values.put("receiver_id", message.getRecipient());
		values.put("json_data", message.toJson().toString());
		values.put("datetime", message.getDatetime());
		values.put("timestamp", message.getTimestamp());
		
		// If there's already a message here, update it. Otherwise, save it as a new message.
		
		ChatMessage existingMessage = getMessageById(id);
		
		if (existingMessage != null) {
			
			// update returns the number of rows changed, so updatedMessage becomes true only if a
			// row was actually rewritten.
			if (db.update("private_messages", values, "id = ?", new String[] { id }) != 0) {
				updatedMessage = true;
			}
			
		}
		else {
			
			// An empty display_unique makes getMessageByDisplayUnique return null, and that case
			// falls through to an insert.
			existingMessage = getMessageByDisplayUnique(display_unique);
			
			if (existingMessage != null) {
				
				if (db.update("private_messages", values, "display_unique = ?", new String[] { display_unique }) != 0) {
					updatedMessage = true;
				}
				
			}
			else {
			
				// insert returns -1 on failure, which leaves newMessage false.
				if (db.insert("private_messages", null, values) != -1) {
					newMessage = true;
				}
			}
			
		}
		
		// With forceUpdateConversation set, the conversation counts are bumped even for a message
		// that was only updated, so repeated forced saves of one message count it more than once.
		if (forceUpdateConversation || newMessage) {
			
			// Update the appropriate conversation
			Conversation conversation = getConversationByIdentifier(message.getIdentifier());
			
			// If there isn't a conversation record, make a new one
			if (conversation == null) {
				
				// A first message for this identifier starts a conversation at counts 0/0. Those
				// are raised to 1 below before it is saved.
				conversation = new Conversation();
				
				conversation.setSender(message.getSender());
				conversation.setOpposite(message.getSender()); // Which user is the opposite end of the conversation is indeterminate in this context
				conversation.setUsername(message.getUsername());
				conversation.setIdentifier(message.getIdentifier());
				conversation.setImage(message.getImage());
				conversation.setLink(message.getLink());
				conversation.setLastMessageId(message.getId());
				conversation.setMessageCount("0");
				conversation.setReadCount("0");
				
			}
			
			conversation.setPreview(message.getMessage());
			conversation.setSentTime(String.valueOf(message.getTimestamp()));
			
			// Increment the count
			conversation.setMessageCount(String.valueOf(Long.valueOf(conversation.getMessageCount()) + 1));
			
			// If we're the sender, bump the read_count as well so we don't count the message as unread
			String userId = app.getUserSession().resolveUserId(app.getApplicationContext());
			
			// The message counts as read when the signed-in user sent it, or when the open
			// PrivateMessages screen is showing a conversation with its sender.
			if (message.getSender().equals(userId) || (PrivateMessages.instance != null && PrivateMessages.instance.conversantId.equals(message.getSender()))) {
				conversation.setReadCount(String.valueOf(Long.valueOf(conversation.getReadCount()) + 1));
			}
			
			// saveConversation matches on the message's identifier, so this updates the row found
			// above or inserts the new one.
			saveConversation(conversation);
			
			// The message and conversation are already stored by this point, so a failed view
			// refresh is only logged and the method still reports the save.
			try {
				AppUtils.refreshViews();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		return newMessage || updatedMessage;
		
	}
	
	public void clearMessages() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete("private_messages", null, null);
		
		return;
		
	}
	
	/**
	 * Null or empty ids return null without a query. A row with an empty json_data also gives
	 * null, which makes saveMessage fall back to the display_unique lookup.
	 */
	public ChatMessage getMessageById(String id) {
		
		if (!AppUtils.isNotEmpty(id)) {
			return null;
		}
		
		ChatMessage message = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query("private_messages", MESSAGE_COLUMNS, "id = ?", new String[] { id }, null, null, null, null);
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				String json_data = cursor.getString(5);
				
				if (json_data != null && !json_data.isEmpty()) {
					message = new ChatMessage(json_data);
				}
				
			}
			
			cursor.close();
			
		}
		
		return message;
		
	}
	
	/**
	 * Depends on the display_unique column added in the version 5 step.
	 */
	public ChatMessage getMessageByDisplayUnique(String display_unique) {
		
		if (!AppUtils.isNotEmpty(display_unique)) {
			return null;
		}
		
		ChatMessage message = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query("private_messages", MESSAGE_COLUMNS, "display_unique = ?", new String[] { display_unique }, null, null, null, null);
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				String json_data = cursor.getString(5);
				
				if (json_data != null && !json_data.isEmpty()) {
					message = new ChatMessage(json_data);
				}
				
			}
			
			cursor.close();
			
		}
		
		return message;
		
	}
	
	/**
	 * The id column was declared int(20), which gives it INTEGER affinity in SQLite, so numeric
	 * ids sort as numbers and the messages come back in id order.
	 */
	public ArrayList<ChatMessage> getMessagesByIdentifier(String identifier) {
		
		if (identifier == null || identifier.isEmpty()) {
			return new ArrayList<ChatMessage>();
		}
		
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query("private_messages", MESSAGE_COLUMNS, "identifier = ?", new String[] { identifier }, null, null, "id ASC", null);
		
		if (cursor != null) {
			
			while (cursor.moveToNext()) {
				
				String json_data = cursor.getString(5);
				
				if (json_data != null && !json_data.isEmpty()) {
					messages.add(new ChatMessage(json_data));
				}
				
			}
			
			cursor.close();
			
		}
		
		return messages;
		
	}
	
	/**
	 * Upserts by id, with no return value. A null or empty id makes getNotificationById return
	 * null, so such a notification is always inserted as a new row.
	 */
	public void saveNotification(Notification notification) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("id", notification.getId());
		values.put("type", notification.getType());
		values.put("json_data", notification.toJson().toString());
		values.put("timestamp", notification.getTimestamp());
		
		// If there's already a notification here, update it. Otherwise, save it as a new notification.
		
		Notification existingNotification = getNotificationById(notification.getId());
		
		if (existingNotification != null) {
			
			db.update("notifications", values, "id = ?", new String[] { notification.getId() });
			
		}
		else {
			
			db.insert("notifications", null, values);
			
		}
		
		return;
		
	}
	
	public void clearNotifications() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete("notifications", null, null);
		
		return;
		
	}
	
	public Notification getNotificationById(String id) {
		
		if (id == null || id.isEmpty()) {
			return null;
		}
		
		Notification notification = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query("notifications", NOTIFICATION_COLUMNS, "id = ?", new String[] { id }, null, null, "ROWID ASC", null);
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				String json_data = cursor.getString(3);
				
				if (json_data != null && !json_data.isEmpty()) {
					notification = new Notification(json_data);
				}
				
			}
			
			cursor.close();
			
		}
		
		return notification;
		
	}
	
	/**
	 * Rows whose json_data is null or empty are skipped rather than rebuilt.
	 */
	public ArrayList<Notification> getNotifications() {
		
		ArrayList<Notification> notifications = new ArrayList<Notification>();
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query("notifications", NOTIFICATION_COLUMNS, null, null, null, null, "timestamp DESC", null);
		
		if (cursor != null) {
			
			while(cursor.moveToNext()) {
				
				String json_data = cursor.getString(3);
				
				if (json_data != null && !json_data.isEmpty()) {
					notifications.add(new Notification(json_data));
				}
			}
			
			cursor.close();
			
		}
		
		return notifications;
		
	}
	
	public void clearCachedImages() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete("cached_image_urls", null, null);
		
		return;
		
	}
	
	/**
	 * Returns an empty map, never null, when either key is missing or nothing matches, so callers
	 * test for the image_url key. Every value is read with getString, including the ROWID.
	 */
	public HashMap<String, String> getCachedImage(String entity_id, String entity_type) {
		
		HashMap<String, String> savedImageUrl = new HashMap<String, String> ();
		
		if (entity_id == null || entity_id.isEmpty() || entity_type == null || entity_type.isEmpty()) {
			return savedImageUrl;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.query("cached_image_urls", CACHED_IMAGE_COLUMNS, "entity_id = ? AND entity_type = ?", new String[] { entity_id, entity_type }, null, null, "ROWID ASC", null);
		
		if (cursor != null) {
			
			if (cursor.moveToFirst()) {
				
				savedImageUrl.put("id", cursor.getString(0));
				savedImageUrl.put("entity_id", cursor.getString(1));
				savedImageUrl.put("entity_type", cursor.getString(2));
				savedImageUrl.put("image_url", cursor.getString(3));
				savedImageUrl.put("timestamp", cursor.getString(4));
				
				Log.d("getCachedImage", "Got cached image");
				
			}
			
			cursor.close();
			
		}
		
		return savedImageUrl;
		
	}
	
}
