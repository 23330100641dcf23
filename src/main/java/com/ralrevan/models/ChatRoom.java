package com.ralrevan.models;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;

/**
 * Holds one public chat room; messages are kept in the order they were added.
 */
public class ChatRoom
{
	/**
	 * The no-argument constructor leaves all fields at these empty defaults.
	 */
	String threadId = "";
	String name = "";
	String jid = "";
	String subject = "";
	
	ArrayList<User> participants = new ArrayList<User>();
	ArrayList<Object> attachments = new ArrayList<Object>();
	/**
	 * Appended in arrival order; duplicates are not filtered.
	 */
	ArrayList<Message> messages = new ArrayList<Message>();
	
	/**
	 * name becomes the room's display name returned by getName().
	 */
	public ChatRoom(String threadId, String name, String jid)
	{
		this.threadId = threadId;
		this.name = name;
		this.jid = jid;
	}
	
	public ChatRoom()
	{
		
	}
	
	public String getThreadId()
	{
		return this.threadId;
	}
	
	public String getJid()
	{
		return this.jid;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}
	
	public String getSubject()
	{
		return this.subject;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void addMessage(Message message)
	{
		this.messages.add(message);
	}
}
