package com.ralrevan.models;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;

/**
 * Holds one chat thread; messages are kept in the order they were added.
 */
public class Conversation2
{
	String threadId = "";
	String name = "";
	String avatarUrl = "";
	String subject = "";
	
	ArrayList<UserProfile2> participants = new ArrayList<UserProfile2>();
	ArrayList<Object> attachments = new ArrayList<Object>();
	ArrayList<Message> messages = new ArrayList<Message>();
	
	/**
	 * userName becomes the conversation's display name returned by getName().
	 */
	public Conversation2(String threadId, String userName, String avatarUrl)
	{
		this.threadId = threadId;
		this.name = userName;
		this.avatarUrl = avatarUrl;
	}
	
	public Conversation2()
	{
		
	}
	
	public String getThreadId()
	{
		return this.threadId;
	}
	
	public String getAvatarUrl()
	{
		return this.avatarUrl;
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
