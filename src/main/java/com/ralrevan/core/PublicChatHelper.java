/*
 * Holds the state of one public multi-user chat room: its name, title, JID, the MultiUserChat, the
 * user's nickname, and listener objects that callers create and hand in. It also keeps a list of
 * known rooms and manages a server-side privacy list named "ignore" for blocking users. The
 * privacy methods all go through PrivacyListManager for the connection set with setConnection, so
 * that call must come first. Each ignore lookup or change reads the list from the server, creates
 * it when the server reports it missing, and makes it the active list.
 */
package com.ralrevan.core;

import android.content.Context;
import android.util.Log;

import com.ralrevan.RalreVan;
import com.ralrevan.models.ChatRoom;
import com.ralrevan.models.Filter;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class PublicChatHelper {
	Context context = null;
	RalreVan app = null;
	String roomName = "general";
	String roomTitle = "General Chat";
	/**
	 * Built once from the default room name at construction. setRoomName later does not change it,
	 * so callers renaming the room must also set the JID.
	 */
	String roomJid = roomName + "@rooms.example";
	MultiUserChat mucChat = null;	
	Filter chatListener = null;
	String nickname = "";	
	
	XMPPConnection connection = null;
	org.jivesoftware.smack.PacketListener connectionListener = null;
	org.jivesoftware.smackx.muc.DefaultUserStatusListener invitationListener = null;
	SubjectUpdatedListener participantListener = null;
	DefaultParticipantStatusListener occupantListener = null;
	ConnectionListener sessionListener = null;
	
	ArrayList<ChatRoom> rooms = new ArrayList<ChatRoom>();
	final String ignoreListName = "ignore";
	ArrayList<Object> pendingItems = new ArrayList<Object>();
	
	public PublicChatHelper(Context con) {
		initApp(con);
	} //PublicChatHelper
	
	/**
	 * A non-RalreVan application makes the cast throw. A null one is logged and reported as false,
	 * and the constructor ignores that result.
	 */
	private boolean initApp(Context con) {
		boolean success = true;
		context = con;		
		app = (RalreVan) context.getApplicationContext();
		
		if(app == null) {
			 Log.e("PublicChatHelper", "Could not get 'application'");
			 
			 success = false;
		} //if		
		
		return success;
	} //initApp(context)
	
	public void setRoomName(String name) {
		roomName = name;
	} //setRoomName
	
	public String getRoomName() {
		return roomName;
	} //getRoomName()
	
	public void setRoomTitle(String title) {
		roomTitle = title;
	} //setRoomTitle
	
	public String getRoomTitle() {
		return roomTitle;
	} //getRoomTitle()
	
	public void setRoomJid(String jid) {
		roomJid = jid;
	} //setRoomJid
	
	public String getRoomJid() {
		return roomJid;
	} //getRoomJid
	
	public void setMucChat(MultiUserChat chat) {
		mucChat = chat;
	} //setMucChat
	
	public MultiUserChat getMucChat() {
		return mucChat;
	} //getMucChat
	
	public void setChatListener(Filter list) {
		chatListener = list;
	} //setChatListener(Filter)
	
	public Filter getChatListener() {
		return chatListener;
	} //getChatListener
	
	public void setNickname(String tempNickname) {
		nickname = tempNickname;
	} //setNickname(nickname)
	
	public String getNickname() {
		return nickname;
	} //getNickname
	
	public void setConnection(XMPPConnection tempConnection) {
		connection = tempConnection;
	} //setConnection(connection)
	
	public XMPPConnection getConnection() {
		return connection;
	} //getConnection
	
	public void setConnectionListener(org.jivesoftware.smack.PacketListener tempListener) {
		connectionListener = tempListener;
	} //setConnectionListener(listener)
	
	public org.jivesoftware.smack.PacketListener getConnectionListener() {
		return connectionListener;
	} //getConnectionListener()	

	public void setInvitationListener(org.jivesoftware.smackx.muc.DefaultUserStatusListener listener) {
		invitationListener = listener;
	} //setInvitationListener
	
	public org.jivesoftware.smackx.muc.DefaultUserStatusListener getInvitationListener() {
		return invitationListener;
	} //getInvitationListener

	public void setParticipantListener(SubjectUpdatedListener tempListener) {
		participantListener = tempListener;
	} //setParticipantListener
	
	public SubjectUpdatedListener getParticipantListener() {
		return participantListener;
	} //getParticipantListener

	public void setOccupantListener(DefaultParticipantStatusListener tempListener) {
		occupantListener = tempListener;
	} //setOccupantListener
	
	public DefaultParticipantStatusListener getOccupantListener() {
		return occupantListener;
	} //getOccupantListener

	public void setSessionListener(ConnectionListener tempListener) {
		sessionListener = tempListener;
	} //setSessionListener(listener)
	
	public ConnectionListener getSessionListener() {
		return sessionListener;
	} //getSessionListener

	public void addRoom(ChatRoom room) {
		rooms.add(room);
	} //addRoom
	
	public ArrayList<ChatRoom> getRooms() {
		return rooms;
	} //getRooms
	
	/**
	 * First exact, case-sensitive name match; a room with a null name throws.
	 */
	public ChatRoom findRoom(String name) {
		ChatRoom foundRoom = null;
		
		for(ChatRoom room : getRooms()) {
			// A null argument never matches, so it gives null unless a room's null name throws
			// first.
			if(room.getName().equals(name)) {
				foundRoom = room;
				break;
			} // if(room)
		} //for
		
		return foundRoom;
	} //findRoom(name)	
	
	//**************************************************************************************************************************************
	// PrivacyLists //
	//**************************************************************************************************************************************
	//Gets version of privacy list manager
	public PrivacyListManager getPrivacyListManager() {
		// Uses the current connection, so calling this before setConnection passes null to Smack.
		PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(getConnection());
		
		return privacyManager;
	} //getPrivacyListManager

	//Creates default list if it doesn't exist
	public void ensurePrivacyList() {
		getIgnoreList();
	} //ensurePrivacyList()

	//Gets "ignore" list, which contains user's ignored users.	
	public PrivacyList getIgnoreList() {
		PrivacyListManager privacyListManager = getPrivacyListManager();
		PrivacyList privacyList = null;
		
		try {
			privacyList = privacyListManager.getPrivacyList(ignoreListName);
		} catch (Exception e) {
			// Only a list the server does not have is made anew below; any other failure must not
			// replace the user's stored list with an empty one.
			if (!String.valueOf(e.getMessage()).contains("item-not-found")) {
				return null;
			}
		} //catch(Exception)
		
		//if exist, fine
		//else just recreate.
		if(privacyList == null) {
			try {
				List privacyItems = new ArrayList<PrivacyItem>();				
							
				// The list is created empty and then fetched again, so the returned object
				// reflects the server's copy. A failure here leaves privacyList null.
				privacyListManager.createPrivacyList(ignoreListName, privacyItems);	
				
				privacyList = privacyListManager.getPrivacyList(ignoreListName);
			} catch (Exception e) {
				e.printStackTrace();
			} //catch(Exception)			
		} //if
		
		//apply the ignore list
		if(privacyList != null) {
			try {
				// Activation happens on every call, including reads through isIgnored, so each
				// call can take several server requests.
				privacyListManager.setActiveListName(ignoreListName);
			} catch(Exception e) {
				e.printStackTrace();
			} //catch(Exception)
		} //if
		
		return privacyList;
	} //getIgnoreList

	//Ignores a user	
	public boolean setIgnored(String user, boolean ignore) {
		boolean success = false;
			
		if(AppUtils.isNotEmpty(user)) {
			PrivacyListManager privacyManager = getPrivacyListManager();
			// Items are JID rules, and allow is the inverse of ignore. Unignoring therefore stores
			// an explicit allow entry rather than removing the user.
			PrivacyItem listItem = new PrivacyItem(PrivacyItem.Type.jid, user, !ignore, 1);
			PrivacyList privacyList = getIgnoreList();
			
			// A null list means the fetch or creation failed. A new list holding only this item is
			// then created and activated.
			if(privacyList == null) {
				List<PrivacyItem> privacyListItems = new ArrayList<PrivacyItem>();
				privacyListItems.add(listItem);
			
				try {
					privacyManager.createPrivacyList(ignoreListName, privacyListItems);
					privacyManager.setActiveListName(ignoreListName);
				} catch (Exception e) {
					e.printStackTrace();
					return success;
				} //catch(Exception)
			} else {
				List privacyListItems = privacyList.getItems();
				List<PrivacyItem> privacyItemsClone = new ArrayList<PrivacyItem>();			
			
				// Orders must be unique within a list, so the kept items are numbered 1, 2, ... and
				// the new one comes after them.
				for(PrivacyItem item : (List<PrivacyItem>) privacyListItems) {
					// Entries with a null value, and any entry for the same user compared ignoring
					// case, are dropped. Every kept entry is rebuilt as a JID rule. Example: [a
					// order 3, Bob order 7, c order 9] with user "bob" and ignore true becomes a
					// 1, c 2, then bob 3 with allow false.
					if(item.getValue() != null && !item.getValue().equalsIgnoreCase(user)) {
						privacyItemsClone.add(new PrivacyItem(PrivacyItem.Type.jid, item.getValue(), item.isAllow(), privacyItemsClone.size() + 1));
					} //if
				} //for			
			
				// The rebuilt entries replace the contents of the list from getItems, and that
				// list is sent as the full new list. Any failure returns false.
				privacyListItems.clear();
				privacyListItems.addAll(privacyItemsClone);	
			
				privacyListItems.add(new PrivacyItem(PrivacyItem.Type.jid, user, !ignore, privacyListItems.size() + 1));	
			
				//now we have a new updated list
				try {
					privacyManager.updatePrivacyList(ignoreListName, privacyListItems);	
					privacyManager.setActiveListName(ignoreListName);
				} catch (Exception e) {
					e.printStackTrace();
					return success;
				} //catch(Exception)
			} //if..else
			
			success = true;
		} //if
		
		return success;
	} //setIgnored
	
	public boolean isIgnored(String user) {
		boolean ignored = false;
		
		// An empty user, an unavailable list, or no entry for the user all give false. Otherwise
		// the first case-insensitive match decides, and the user counts as ignored when that
		// entry's allow flag is off.
		if(AppUtils.isNotEmpty(user)) {
			PrivacyList privacyList = getIgnoreList();
			
			if(privacyList != null) {
				List<PrivacyItem> listItems = privacyList.getItems();
				
				for(PrivacyItem item : listItems) {
					if(item.getValue() != null && item.getValue().equalsIgnoreCase(user)) {
						ignored = !item.isAllow();
						
						break;
					} //if
				} //for
			} //if
		} //if
		
		return ignored;		
	} //isIgnored(user)
} //PublicChatHelper
