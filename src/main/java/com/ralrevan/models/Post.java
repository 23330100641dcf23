/*
 * Turns a post's JSON string into a Post, and when the JSON carries poll options, into a nested
 * Poll whose PollOption entries each hold their own list of voters as User objects. Comments,
 * options and votes may arrive either as a JSON array (or a string holding one) or as an object
 * whose values are the items, and both shapes are flattened into one JSONArray before each element
 * is handed to its own constructor. Poll then toggles votes across its options and turns voter
 * counts into percentages, while PollOptionView inflates one row for an option and keeps the poll
 * and option beside its views.
 */
package com.ralrevan.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.core.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Models for handling active topics, forum topics, etc
 */
public class Post
{
	/**
	 * Every field starts as an empty string, zero, false, an empty list or null, so keys absent
	 * from the JSON leave these defaults in place.
	 */
	String postId = "";
	String userId = "";
	String username = "";
	String title = "";
	String topic = "";
	String slug = "";
	String created = "";
	String profileLink = "";
	String profileImage = "";
	int category = 0;
	boolean anonymous = false;
	boolean enabled = false;
	Bitmap profileBitmap = null;
	ArrayList<Comment> comments = new ArrayList<Comment>();
	Poll poll = null;
	
	public Post()
	{
		
	}
	
	/**
	 * Each key is read only when AppUtils.hasValue accepts it; any exception outside the nested
	 * comment and option blocks jumps to the final catch, so fields read before the failing key
	 * keep their values and later ones stay at their defaults.
	 */
	public Post(Context appContext, String postStr)
	{
		try
		{
			JSONObject postJsonObject = new JSONObject(postStr);
	    	String value = "";
	    	
	    	if (AppUtils.hasValue(postJsonObject, "id"))
	    	{
	    		value = postJsonObject.getString("id");
			    setPostId(value);
	    	}
	    	
			if (AppUtils.hasValue(postJsonObject, "uid"))
			{
				value = postJsonObject.getString("uid");
				setUserId(value);
			}

			if (AppUtils.hasValue(postJsonObject, "username"))
			{
				value = postJsonObject.getString("username");
				setUsername(value);
			}
			
			if (AppUtils.hasValue(postJsonObject, "title"))
			{
				value = postJsonObject.getString("title");
				setTitle(value);
			}
			
			if (AppUtils.hasValue(postJsonObject, "topic"))
			{
				value = postJsonObject.getString("topic");
				setTopic(value);
			}

			if (AppUtils.hasValue(postJsonObject, "slug"))
			{
				value = postJsonObject.getString("slug");
				setSlug(value);
			}

			if (AppUtils.hasValue(postJsonObject, "created"))
			{
				value = postJsonObject.getString("created");
				setCreated(value);
			}

			if (AppUtils.hasValue(postJsonObject, "profile_link"))
			{
				value = postJsonObject.getString("profile_link");
				setProfileLink(value);
			}

			if (AppUtils.hasValue(postJsonObject, "profile_image"))
			{
				value = postJsonObject.getString("profile_image");
				setProfileImage(value);
			}

			if (AppUtils.hasValue(postJsonObject, "category"))
			{
				int misc = postJsonObject.getInt("category");
				setCategory(misc);
			}

			if (AppUtils.hasValue(postJsonObject, "anonymous"))
			{
				int misc = postJsonObject.getInt("anonymous");
				// Only the integer 1 means true; 0, 2 or any other number gives false, and the
				// same rule holds for enabled below.
				setAnonymous(misc == 1);
			}

			if (AppUtils.hasValue(postJsonObject, "enabled"))
			{
				int misc = postJsonObject.getInt("enabled");
				setEnabled(misc == 1);
			}
			
			if (AppUtils.hasValue(postJsonObject, "comments"))
			{
				// An empty array string skips parsing and leaves comments as the empty list
				// created with the object.
				if (!postJsonObject.get("comments").toString().equals("[]"))
				{
					// This inner try means a malformed comment list loses only the comments, while
					// the rest of the post still parses.
					try
			        {
			        	ArrayList<Comment> comments = new ArrayList<Comment>();
			        	JSONArray commentsListArray = new JSONArray();
				            
			        	// The runtime class of the value picks how to flatten it; a value of any
			        	// other type leaves the array empty, so setComments stores an empty list.
			        	Class<?> elemClass = postJsonObject.get("comments").getClass();
			        	String className = elemClass.getName();
					        
					    // Try first if comments is a string
			        	if (className.equals("java.lang.String") || className.equals("org.json.JSONArray"))
			        	{
			        		commentsListArray = new JSONArray(postJsonObject.get("comments").toString());
			        	}
				        
			        	// Try second if comments is an object
			        	else if (className.equals("org.json.JSONObject"))
			        	{                
								
			        		// Each value of this object must itself be a JSON object, since
			        		// getJSONObject throws otherwise and the catch below drops all
			        		// comments.
			        		JSONObject commentsListObject = new JSONObject(postJsonObject.get("comments").toString());
						            
			        		// Loop through the list of comments
			        		Iterator<?> keyIterator = commentsListObject.keys();
						            
			        		while (keyIterator.hasNext())
			        		{
			        			commentsListArray.put(commentsListObject.getJSONObject(keyIterator.next().toString()));
			        		}                    
			        	}
						    
			        	for (int j=0; j<commentsListArray.length(); j++)
			        	{
			        		Comment comment = new Comment(appContext, commentsListArray.getString(j));
							comments.add(comment);
			        	}
						// The list is replaced only after every element was built, so one failing
						// element discards the whole batch rather than storing part of it.
						setComments(comments);					        
			        }
			        catch (Exception commentsError)
			        {
			        	commentsError.printStackTrace();
			        }
				}
			}

			if (AppUtils.hasValue(postJsonObject, "options"))
			{
				// The poll reuses the post-level id, title, topic and profile_image keys rather
				// than reading keys of its own.
				if (!postJsonObject.get("options").toString().equals("[]"))
				{
					// Create the poll
					Poll poll = new Poll();
					
					// Get id
					if (AppUtils.hasValue(postJsonObject, "id"))
					{
						// getInt throws here if the id is not numeric, and since this sits outside
						// the options try block, the outer catch then skips setPoll entirely.
						poll.id = postJsonObject.getInt("id");
					}
					
					// Get whether multiple selections should be allowed
					if (AppUtils.hasValue(postJsonObject, "multiple_selections"))
					{
						// A value of 1 selects multiple answers and every other number selects
						// single answers; when the key is absent multipleSelections stays 0, which
						// matches neither constant.
						poll.multipleSelections = (postJsonObject.getInt("multiple_selections") == 1 ? Poll.TYPE_POLL_MULTIPLE_ANSWERS : Poll.TYPE_POLL_SINGLE_ANSWERS);
					}
					
					// Get title
					if (AppUtils.hasValue(postJsonObject, "title"))
					{
						poll.title = postJsonObject.getString("title");
					}
					
					// Get topic
					if (AppUtils.hasValue(postJsonObject, "topic"))
					{
						poll.topic = postJsonObject.getString("topic");
					}
					
					// Get Image URL
					if (AppUtils.hasValue(postJsonObject, "profile_image"))
					{
						poll.imageUrl = AppUtils.toImageUrl(postJsonObject.getString("profile_image"));
					}
					
					// Get Options
					try
			        {
			        	ArrayList<PollOption> options = new ArrayList<PollOption>();
			        	JSONArray optionsArray = new JSONArray();
				            
			        	// Same flattening as for comments: arrays or array strings parse directly,
			        	// objects contribute their values, and any other type leaves no options.
			        	Class<?> elemClass = postJsonObject.get("options").getClass();
			        	String className = elemClass.getName();
					        
					    // Try first if options is a string
			        	if (className.equals("java.lang.String") || className.equals("org.json.JSONArray"))
			        	{
			        		optionsArray = new JSONArray(postJsonObject.get("options").toString());
			        	}
				        
			        	// Try second if options is an object
			        	else if (className.equals("org.json.JSONObject"))
			        	{                
								
			        		JSONObject optionsObject = new JSONObject(postJsonObject.get("options").toString());
						            
			        		// Loop through the list of options
			        		Iterator<?> keyIterator = optionsObject.keys();
						            
			        		while (keyIterator.hasNext())
			        		{
			        			optionsArray.put(optionsObject.getJSONObject(keyIterator.next().toString()));
			        		}                    
			        	}
						    
			        	for (int j=0; j<optionsArray.length(); j++)
			        	{
			        		PollOption option = new PollOption(optionsArray.getString(j));
							options.add(option);
			        	}
						// If building the options fails, the poll is still set below, keeping its
						// empty option list.
						poll.options = options;					        
			        }
			        catch (Exception pollOptionsError)
			        {
			        	pollOptionsError.printStackTrace();
			        }

					
					// Set poll
					setPoll(poll);
				}
			}
		}
		catch (Exception postError)
		{
			postError.printStackTrace();
		}
	}
	
	public void setPostId(String postId)
	{
		this.postId = postId;
	}

	public String getPostId()
	{
		return this.postId;
	}
		
	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getUsername()
	{
		return this.username;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setTopic(String topic)
	{
		this.topic = topic;
	}

	public String getTopic()
	{
		return this.topic;
	}
	
	public void setSlug(String slug)
	{
		this.slug = slug;
	}
	
	public void setCreated(String created)
	{
		this.created = created;
	}

	public void setProfileLink(String profileLink)
	{
		this.profileLink = profileLink;
	}

	public void setProfileImage(String profileImage)
	{
		this.profileImage = profileImage;
	}

	public String getProfileImage()
	{
		return this.profileImage;
	}
	
	public void setCategory(int category)
	{
		this.category = category;
	}

	public void setAnonymous(boolean anonymous)
	{
		this.anonymous = anonymous;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public void setProfileBitmap(Bitmap profileBitmap)
	{
		this.profileBitmap = profileBitmap;
	}
	
	/**
	 * Stores the caller's list itself, so later changes through either reference, including
	 * addComment, show in both.
	 */
	public void setComments(ArrayList<Comment> comments)
	{
		this.comments = comments;
	}
	
	public void addComment(Comment comment)
	{
		this.comments.add(comment);
	}
	
	public ArrayList<Comment> getComments()
	{
		return this.comments;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public Post setPoll(Poll poll)
	{
		this.poll = poll;
		return this;
	}

	public Poll getPoll()
	{
		return this.poll;
	}

	/* Models for Polls related to posts */
	public static class Poll
	{
		public static final int TYPE_POLL_SINGLE_ANSWERS = 1;
		public static final int TYPE_POLL_MULTIPLE_ANSWERS = 2;

		public int id = 0;
	    public int multipleSelections = 0;
	    public String title = "";
	    public String topic = "";
	    public String imageUrl = "";
	    public ArrayList<PollOption> options = new ArrayList<PollOption>();
		
		/**
		 * Toggles the voter on the selected option, matching users by username without regard to
		 * case, then for single-answer polls removes the voter from each other option, even when
		 * the vote was just withdrawn. Example: in a single-answer poll with the user on A,
		 * selecting B adds them to B and removes them from A; selecting B again removes them from
		 * B and leaves no vote. Polls whose multipleSelections is neither constant, such as the
		 * default 0, never clear other options, and nothing happens if either argument is null.
		 */
		public void toggleVote(PollOption selected, User voter)
		{
			if (selected != null && voter != null)
			{
				// Keep track of whether the user voted already
				boolean voted = false;

				// Loop through voters and remove the voter
				for (User existingVoter : selected.voters)
				{
					if (existingVoter.getUsername().equalsIgnoreCase(voter.getUsername()))
					{
						// Breaking right after the removal is required, because continuing a
						// for-each over an ArrayList after removing from it throws
						// ConcurrentModificationException.
						selected.voters.remove(existingVoter);
						
						// Mark as voted
						voted = true;
						break;
					}
				}
				
				// Add user to the selected POLL OPTION
				if (!voted)
				{
					selected.voters.add(voter);
				}
				
				// Get other poll options and remove from them if this is a single choice answer poll
				if (this.multipleSelections == Poll.TYPE_POLL_SINGLE_ANSWERS)
				{
					// Loop through the other options
					for (PollOption pollOption : this.options)
					{
						// If this isn't the selected Poll Option
						if (pollOption.id != selected.id)
						{
							// Loop through the voters in this poll
							for (User existingVoter : pollOption.voters)
							{
								// Only options whose id differs from the selected one reach this
								// check, so an option sharing the selected id keeps the voter; the
								// break after removal is needed for the same reason as above.
								if (existingVoter.getUsername().equalsIgnoreCase(voter.getUsername()))
								{
									pollOption.voters.remove(existingVoter);
									break;
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Returns a whole-number percentage truncated toward zero; when multipleSelections is
		 * neither 1 nor 2 no case matches and it returns 0.
		 */
		public int getPercentage(PollOption option)
		{
			int percentage = 0;
			
			switch (this.multipleSelections)
			{
				// 1 = Single answer poll
				case Poll.TYPE_POLL_SINGLE_ANSWERS :
					
					// Get the total votes for all options
					int totalVotes = 0;
					for (PollOption pollOption : this.options)
					{
						totalVotes += pollOption.voters.size();
					}
				
					// Share of all votes across options, e.g. 1 of 3 votes gives 33; with no votes
					// at all, 0/0 is NaN and casting NaN to int gives 0.
					percentage = (int)((((double)option.voters.size() / (double)totalVotes) * 100));
					break;
					
				// 2 = Multiple answer poll
				case Poll.TYPE_POLL_MULTIPLE_ANSWERS :
					
					// The largest number of votes among the other options is considered 100%
					// so find the other option with the most voters
					int largestCount = 0;
					// The option itself is skipped, so the scale is set by the busiest other
					// option: 2 voters against a top other count of 4 gives 50.
					for (PollOption pollOption : this.options)
					{
						int voterCount = pollOption.voters.size();
						if (pollOption.id == option.id)
						{
							continue;
						}
						
						if (voterCount > largestCount)
						{
							largestCount = voterCount;
						}
					}
					
					// Get the percentage of this item based on this
					percentage = (int)((((double)option.voters.size() / (double)largestCount) * 100));
					break;
			}
			
			return percentage;
		}
	}

	/* Models for holding Poll option data related to polls posted to topics */
	public static class PollOption
	{
		public int id = 0;
		public String text = "";
		public String caption = "";
		public ArrayList<User> voters = new ArrayList<User>();
		
		public PollOption()
		{
			
		}
		
		/**
		 * Reads id, text and votes from one option's JSON; caption is not filled here, and any
		 * failure before the votes block leaves the remaining fields at their defaults.
		 */
		public PollOption(String optionStr)
		{
			try
			{
				JSONObject postJsonObject = new JSONObject(optionStr);
		    	
		    	if (AppUtils.hasValue(postJsonObject, "id"))
		    	{
		    		id = postJsonObject.getInt("id");
				}
			    	
				if (AppUtils.hasValue(postJsonObject, "text"))
				{
					text = postJsonObject.getString("text");
				}
				
				// Parse the voters
				if (AppUtils.hasValue(postJsonObject, "votes"))
				{
					if (!postJsonObject.get("votes").toString().equals("[]"))
					{
						try
				        {
					    	ArrayList<User> voterList = new ArrayList<User>();
				        	JSONArray votersArray = new JSONArray();
					            
				        	Class<?> elemClass = postJsonObject.get("votes").getClass();
				        	String className = elemClass.getName();
						        
						    // Try first if votes is a string
				        	if (className.equals("java.lang.String") || className.equals("org.json.JSONArray"))
				        	{
				        		votersArray = new JSONArray(postJsonObject.get("votes").toString());
				        	}
					        
				        	// Try second if votes is an object
				        	else if (className.equals("org.json.JSONObject"))
				        	{                
				        		JSONObject votersObject = new JSONObject(postJsonObject.get("votes").toString());
							            
				        		// Loop through the list of voters
				        		Iterator<?> keyIterator = votersObject.keys();
							            
				        		while (keyIterator.hasNext())
				        		{
				        			votersArray.put(votersObject.getJSONObject(keyIterator.next().toString()));
				        		}                    
				        	}
							    
				        	// Each voter has its own try, so a voter that fails to parse is
				        	// dropped while the others are kept.
				        	for (int i=0; i<votersArray.length(); i++)
				        	{
				        		try
				        		{
				        			User voter = new User();
					        		JSONObject voterJsonObject = new JSONObject(votersArray.getString(i));
					    	    	
					    	    	if (AppUtils.hasValue(voterJsonObject, "username"))
					    	    	{
					    	    		voter.setUsername(voterJsonObject.getString("username"));
							    	}
						    		
					    	    	if (AppUtils.hasValue(voterJsonObject, "image"))
					    	    	{
					    	    		voter.setImage(voterJsonObject.getString("image"));
							    	}
						    		
					    	    	if (AppUtils.hasValue(voterJsonObject, "link"))
					    	    	{
					    	    		voter.setLink(voterJsonObject.getString("link"));
							    	}
					    	    	
					    	    	// Add new voter
					    	    	voterList.add(voter);
				        		}
				        		catch (Exception voterError)
					    		{
					    			voterError.printStackTrace();
					    		}				        		

					        }
					    	
					    	// Add all valid voters
					    	voters.clear();
					    	// The list is cleared and refilled only after the loop, so it changes
					    	// only once the whole votes value was flattened without error.
					    	voters.addAll(voterList);
				        }
				        catch (Exception votersError)
				        {
				        	votersError.printStackTrace();
				        }
					}
				}
			}
			catch (Exception optionError)
			{
				optionError.printStackTrace();
			}
		}
		
		/**
		 * Matches by username ignoring case, as toggleVote does; voter must not be null whenever
		 * the list is non-empty, since its username is read for each stored voter.
		 */
		public boolean hasVoter(User voter)
		{
			boolean exists = false;

			// Determine if voter has voted for this poll option
			for (User item : voters)
			{
				if (item.getUsername().equalsIgnoreCase(voter.getUsername()))
				{
					exists = true;
					break;
				}
			}
			
			return exists;
		}
	}

	/* View holder for a poll option */
	public static class PollOptionView
	{
		public LinearLayout container;
		public RadioButton radioButton;
		public CheckBox checkBox;
		public TextView nameText;
		public ProgressBar progressBar;
		public RelativeLayout voterCountContainer;
		public ImageView mostRecentVoter;
		public TextView voterCountText;
		public PollOption option;
		public Poll poll;
		public View view;
		
		/**
		 * Inflates item_poll_option with no parent and looks up each child view by id, both the
		 * radio button and the check box included, then stores the poll and option alongside them.
		 */
		public PollOptionView(Activity context, Poll optionPoll, PollOption optionItem)
		{
			// Get layout inflater
			LayoutInflater inflater = context.getLayoutInflater();

			// Get item view
			view = inflater.inflate(R.layout.item_poll_option, null);

			container = (LinearLayout)view.findViewById(R.id.ll_container);
			radioButton = (RadioButton)view.findViewById(R.id.rb_select);
			checkBox = (CheckBox)view.findViewById(R.id.cb_select);
			nameText = (TextView)view.findViewById(R.id.tv_name);
			progressBar = (ProgressBar)view.findViewById(R.id.pb_vote_tracker);
			voterCountContainer = (RelativeLayout)view.findViewById(R.id.rl_voter_count_container);
			mostRecentVoter = (ImageView)view.findViewById(R.id.iv_most_recent_user);
			voterCountText = (TextView)view.findViewById(R.id.tv_voter_count);
			poll = optionPoll;
			option = optionItem;
		}
	}
	
}
