package com.ralrevan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.CommentAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Comment;
import com.ralrevan.models.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Shows the meetup's comments with expandable reply threads, and posts new comments and replies.
 */
public class MeetupComments extends Fragment
{
	//Basics
	Context context = null;
	Activity activity = null;
	RalreVan app = null;
	SessionState dataStore = null;
	View rootView = null;
	LayoutInflater inflater = null;

	//Listing information
	Event meetup = null;
    /**
     * Set after a reply is posted so the next collapse re-opens the thread through a simulated
     * click.
     */
    boolean pendingReplyScroll = false;
	
	//Data
    ArrayList<Comment> comments = new ArrayList<Comment>();
	
	//Views
	ListView commentList = null;
	EditText commentInput = null;
	ImageView sendButton = null;
	ProgressBar sendProgress = null;
	
	//Adapters
	CommentAdapter commentAdapter = null;
	
	//The static instance of this fragment
	public static MeetupComments instance = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		this.rootView = inflater.inflate(R.layout.fragment_view_meetup_comments, container, false);
		instance = this;
		this.ensureLoaded();		
		return this.rootView;
	}
	
	/**
	 * Ensures the layout is loaded
	 */
	private void ensureLoaded()
	{
		if (rootView != null)
		{
			//Initialize the context
			if (initContext())
			{
				//Initialize the views
				if (!this.initViews()) {
					//Notify of the error and finish
					this.getActivity().finish();
				}					
			}
		}
	}
	
	/**
	 * Initializes the context
	 */
	private boolean initContext()
	{
		try
		{
			this.context = this.getActivity();
			this.activity = this.getActivity();
			this.app = (RalreVan) context.getApplicationContext();
			this.dataStore = app.getUserSession();
			this.inflater = activity.getLayoutInflater();
			
			//Get the listing data
			this.meetup = dataStore.getMeetup();
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Initializes the views
	 */
	private boolean initViews()
	{
		try
		{
			//Initialize the view for the comments
			this.commentList = (ListView) this.rootView.findViewById(R.id.lv_meetup_comments);
			this.commentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, final int i, long arg3)
				{
					//Retrieve the comment based on the position
					Comment comment = comments.get(i);
					
					//If the comment exists
					if (comment != null)
					{
						//Get the link of the comment
						String link = comment.getLink();
						if (AppUtils.isNotEmpty(link)) 
						{
							//Open the link content in the native viewer
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
							startActivity(intent);		
						}
					}
					
				}
				
			});
			this.commentList.setVisibility(View.GONE);
			
			//Create the adapter
			comments.addAll(meetup.getComments());
			commentAdapter = new CommentAdapter(activity, context, comments, "meetup");
			commentList.setAdapter(commentAdapter);
			
			//Initialize the comment box
			this.commentInput = (EditText) this.rootView.findViewById(R.id.et_comment_input);
			
			//Set up the send button
			this.sendButton = (ImageView) this.rootView.findViewById(R.id.iv_comment_send);
			this.sendButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					postComment(meetup, commentInput.getText().toString().trim());
				}
			});
			
			//Bind the progress indicator for sending
			this.sendProgress = (ProgressBar) this.rootView.findViewById(R.id.pb_comment_sending);
			
			//Show the listing comments
			this.reloadComments();
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Fully reloads the comments
	 */
	private void reloadComments()
	{
		//Clear the old comments, add all comments, and notify
		comments.clear();
		// Rebuilding from the meetup drops any expanded replies, so every thread shows collapsed
		// again.
		comments.addAll(meetup.getComments());
		commentAdapter.notifyDataSetChanged();
		commentList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Toggles the replies of a comment
	 * @param comment The comment to toggle the reply display for
	 * @param position The position of the comment
	 */
	@SuppressWarnings("deprecation")
	public void toggleReplies(final Comment comment, final int position)
	{
		//Get the comment's replies
		ArrayList<Comment> replies = comment.getChildren();
		if (replies.isEmpty()) {
			//Do nothing, there are no replies
		}
		else {
			//If the first reply exists in the list
			if (comments.contains(replies.get(0)))
			{
				//Collapse all the nested replies and notify the adapter
				this.collapseReplies(replies);
				this.commentAdapter.notifyDataSetChanged();
				
				// After a post the thread is collapsed and then toggled again, so it reopens with
				// the new reply included.
				if(this.pendingReplyScroll)
				{
					//Toggle again so the thread shows with the new reply
					toggleReplies(comment, position);
				}
				
			}
			else {
				//Create a new array list so we're not copying and editing the same list
				ArrayList<Comment> sortedReplies = new ArrayList<Comment>();
				// sortByDate sorts the list it is given in place, so replies is already reordered
				// here; the copy only makes the clear and refill below safe.
				sortedReplies.addAll(sortByDate(replies));
				
				//Clear out the sorted replies, add them to the default, insert into the adapter
				replies.clear();
				replies.addAll(sortedReplies);
				// Replies go straight after the parent. This assumes position is the parent's
				// current index in comments.
				comments.addAll(position + 1, replies);
				this.commentAdapter.notifyDataSetChanged();
				
				//Scroll to that position
				this.commentList.smoothScrollToPosition(position + 1);
			}
		}	
		
		//Indicate that we're done with the pending scroll
		this.pendingReplyScroll = false;
	}	
	
	/**
	 * Removes replies and their nested replies from the shown comments
	 * @param replies The list of replies to collapse
	 */
	private void collapseReplies(ArrayList<Comment> replies)
	{
		if (!replies.isEmpty())
		{
			//Remove all the replies
			comments.removeAll(replies);
			
			//Collapse nested replies
			for (Comment reply : replies)
			{
				//Get the reply's children
				ArrayList<Comment> children = reply.getChildren();
				
				//Collapse the children
				collapseReplies(children);
			}
		}	
	}
	
	/**
	 * Sorts a list of comments by date, newest first
	 * @param comments The comments to sort by date
	 * @return The comments, sorted by date
	 */
	private ArrayList<Comment> sortByDate(ArrayList<Comment> comments)
	{
		//Sort the comments
		Collections.sort(comments, new Comparator<Object>()
		{
			@Override
			public int compare(Object lhs, Object rhs) {
				return this.compareComments((Comment) lhs, (Comment) rhs);
			}
			
			public int compareComments(Comment lhs, Comment rhs)
			{
				// Compares the times as text, with arguments swapped for newest first. This only
				// matches time order when values have equal length, e.g. "999" sorts before
				// "1000".
				return String.valueOf(rhs.getTime()).compareToIgnoreCase(String.valueOf(lhs.getTime()));
			}
		});

		return comments;
	}
	
	/**
	 * Shows the comment dialog
	 */
	public void showReplyDialog(final Comment parentComment, final int position)
	{
		//Inflate the view for the dialog
		View dialogView = inflater.inflate(R.layout.dialog_add_comment, null);
		
		//Initialize the dialog's comment input
		final EditText dialogInput = (EditText) dialogView.findViewById(R.id.et_comment_input);

		//Hide the anonymous checkbox
		final CheckBox anonymousCheckbox = (CheckBox) dialogView.findViewById(R.id.cb_comment_anonymous);
		anonymousCheckbox.setVisibility(View.GONE);
		
		//Build the dialog
		AlertDialog.Builder commentDialog = new AlertDialog.Builder(context);
		commentDialog.setTitle("Post comment");
		commentDialog.setView(dialogView);
		// The listener is added in onShow instead, so a tap is handled by it and dismissal follows
		// only after posting starts.
		commentDialog.setPositiveButton("Post", null);
		commentDialog.setNegativeButton("Cancel", null);

		//Create the dialog
		final AlertDialog commentAlert = commentDialog.create();
		
		//Set a listener when the dialog is shown
		commentAlert.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(final DialogInterface dialog)
			{
				Button button = commentAlert.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						String commentText = dialogInput.getText().toString().trim();
						postComment(meetup, commentText, parentComment, position);
						dialog.dismiss();
					}
				});
			}
		});
		
		//Show the dialog
		commentAlert.show();
	}
	
	/**
	 * Posts a comment
	 * @param meetup The listing that the comment is being posted to
	 * @param comment The contents of the comment
	 */
	private void postComment(Event meetup, String comment)
	{
		// -1 marks a top-level comment; it is only used when a parent is given.
		this.postComment(meetup, comment, null, -1);
	}
	
	/**
	 * Posts a comment
	 * @param meetup The listing that the comment is being posted to
	 * @param comment The contents of the comment
	 * @param parent The parent comment if this is a response
	 * @param position If this is a response, this is the position of the comment
	 */
	private void postComment(final Event meetup, String comment, final Comment parent, final int position)
	{
		//If the comment is empty
		if (!AppUtils.isNotEmpty(comment)) {
			AppUtils.showToast(context, "Please enter your comment", Toast.LENGTH_LONG);
		}
		//If we don't have a listing
		else if (meetup == null) {
			AppUtils.showToast(context, "There was a problem posting your comment, please try again", Toast.LENGTH_LONG);
		}
		//Otherwise, post the comment
		else 
		{
			//Show the send progress and hide the send button
			sendButton.setVisibility(View.GONE);
			sendProgress.setVisibility(View.VISIBLE);
			
			//Post the comment
			app.getServerApi().addComment(this.getActivity(), "meetup", this.meetup.getId(), parent, comment, false, new ApiCallback() 
			{
				public void onResponse(String url, JSONObject data, String errorMessage)
				{
					//By default, failure
					boolean success = false;
					
					if (errorMessage != null && !errorMessage.equals(""))
					{
						Log.e("Error", errorMessage);
					}
					else 
					{
						try
						{
							//If we have a response
							if (data != null && AppUtils.hasValue(data, "data"))
							{
								//Load the response
								JSONObject response = new JSONObject(data.get("data").toString());
								// Always true for a newly built JSONObject; a bad payload already
								// threw in the line above.
								if (response.getClass().getName().equals("org.json.JSONObject"))
								{
									//Blank the comment text
									commentInput.setText("");
									
									//Create the comment from the response and add it to the adapter
									Comment newComment = new Comment(context, response.toString());

									//If there's a parent
									if (parent != null) {
										parent.addChild(newComment);
									}
									else {
										meetup.addComment(newComment);
									}

									//If we have a parent
									if (parent != null) 
									{
										commentAdapter.notifyDataSetChanged();
										
										//Indicate that we need to scroll to the position
										pendingReplyScroll = true;
										
										//Toggle the parent so its replies are shown again
										toggleReplies(parent, position);
									}
									else {
										//Reload the whole set of comments
										reloadComments();
									}

									//Comment was successfully posted
									success = true;
									
								}
							}						
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					//Show the send button and hide the progress bar
					sendButton.setVisibility(View.VISIBLE);
					sendProgress.setVisibility(View.GONE);
					
					if (success)
					{
						//Notify the user
						AppUtils.showToast(context, "Comment posted successfully", Toast.LENGTH_LONG);
					}
					else 
					{
						//Notify the failure
						AppUtils.showToast(context, "There was a problem posting your comment, please try again", Toast.LENGTH_LONG);
					}
					
				}
			});				
		}		
	}

	/**
	 * Called when setting up this fragment
	 */
	public void onSetup() {

	}

	/**
	 * Called during the teardown of this fragment
	 */
	public void onTeardown() {
		
	}
}
