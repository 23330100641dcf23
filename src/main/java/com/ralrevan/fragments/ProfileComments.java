/*
 * Lists comments on the viewed profile and lets the user post new comments or replies. comments is
 * one flat list that backs the adapter. It starts with the profile's top-level comments, and
 * toggleReplies inserts a thread's replies right after their parent or removes them again.
 * postComment, from the input bar, and showCommentDialog, for replies, both go through
 * submitComment. On success submitComment attaches the returned comment to its parent or to the
 * profile, then updates the list. setUp finishes the host activity if reading the session or
 * building the views fails.
 */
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
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.CommentAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Comment;
import com.ralrevan.models.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class ProfileComments extends Fragment {

	/**
	 * Set in onCreateView before setUp, so it points at this fragment even when setup fails.
	 */
	public static ProfileComments instance;

	ListView commentList;
	TextView messageView;
	EditText commentInput;
	ImageView sendButton;
	ProgressBar sendingBar;

	UserProfile profile;
	/**
	 * The visible rows in order, shared with the adapter; each change is followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<Comment> comments = new ArrayList<Comment>();
	CommentAdapter commentAdapter;
	Context context;
	Activity activity;
	RalreVan app;
	SessionState dataStore;
	View rootView;
	LayoutInflater inflater;

	/**
	 * Set only after a reply is posted successfully; toggleReplies clears it on every exit.
	 */
	boolean pendingScroll = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_view_profile_comments, container, false);
		instance = this;
		setUp();
		return rootView;
	}

	private void setUp() {
		if (rootView == null) {
			return;
		}

		// initViews uses context, activity and profile set here, so it runs only after initData
		// succeeds.
		if (!initData()) {
			getActivity().finish();
			return;
		}

		if (!initViews()) {
			getActivity().finish();
		}
	}

	private boolean initData() {
		boolean success;
		try {
			context = getActivity();
			activity = getActivity();
			app = (RalreVan) context.getApplicationContext();
			dataStore = app.getUserSession();
			inflater = activity.getLayoutInflater();
			profile = dataStore.getViewedProfile();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	private boolean initViews() {
		boolean success;
		try {
			commentList = (ListView) rootView.findViewById(R.id.lv_user_profile_comments);
			commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Rows include expanded replies, so position indexes the flat list.
					Comment comment = comments.get(position);
					if (comment == null) {
						return;
					}

					// Only comments with a non-empty link open it, through an ACTION_VIEW intent
					// for the parsed URI.
					if (AppUtils.isNotEmpty(comment.getLink())) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(comment.getLink()));
						startActivity(intent);
					}
				}
			});
			messageView = (TextView) rootView.findViewById(R.id.tv_message);

			commentAdapter = new CommentAdapter(activity, context, comments, "profile");
			commentList.setAdapter(commentAdapter);

			commentInput = (EditText) rootView.findViewById(R.id.et_comment_input);
			sendButton = (ImageView) rootView.findViewById(R.id.iv_comment_send);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The input is trimmed, so a message of only spaces is rejected as empty by
					// submitComment.
					postComment(profile, commentInput.getText().toString().trim());
				}
			});
			sendingBar = (ProgressBar) rootView.findViewById(R.id.pb_comment_sending);

			// Runs last because it needs the adapter and messageView.
			refreshComments();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	private void refreshComments() {
		// Rebuilding from the profile's top-level comments drops any expanded replies, so every
		// thread shows collapsed afterwards.
		comments.clear();
		comments.addAll(profile.getComments());
		commentAdapter.notifyDataSetChanged();
		if (comments.isEmpty()) {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText("No comments to display");
		}
		else {
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * The first reply being in the list means this thread is expanded, so the tap collapses it.
	 * When pendingScroll is set after a new reply, the collapse is followed by a second toggle that
	 * expands it again with the new reply.
	 */
	public void toggleReplies(Comment parent, int position) {
		ArrayList<Comment> replies = parent.getChildren();
		if (replies.isEmpty()) {
			pendingScroll = false;
			return;
		}
		// Only the first reply is checked, on the basis that a thread is either shown in full or
		// hidden in full.
		if (comments.contains(replies.get(0))) {
			removeReplies(replies);
			commentAdapter.notifyDataSetChanged();
			if (pendingScroll) {
				toggleReplies(parent, position);
			}
		} else {
			ArrayList<Comment> allReplies = new ArrayList<Comment>();
			// sortReplies sorts in place and returns the same list, which is then copied back into
			// the parent's children, so the children keep the new order.
			allReplies.addAll(sortReplies(replies));
			replies.clear();
			replies.addAll(allReplies);

			// Example: a parent at row 3 with two replies puts them at rows 4 and 5, and the list
			// scrolls to row 4. Replies to those replies are not inserted here; each needs its own
			// toggle.
			comments.addAll(position + 1, replies);
			commentAdapter.notifyDataSetChanged();
			commentList.smoothScrollToPosition(position + 1);
		}
		pendingScroll = false;
	}

	private void removeReplies(ArrayList<Comment> replies) {
		if (replies.isEmpty()) {
			return;
		}
		// The removal is recursive, so expanded replies of replies disappear along with the
		// thread; for rows that aren't shown, removeAll changes nothing.
		comments.removeAll(replies);
		for (Comment reply : replies) {
			removeReplies(reply.getChildren());
		}
	}

	private ArrayList<Comment> sortReplies(ArrayList<Comment> replies) {
		Collections.sort(replies, new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				return compareByTime((Comment) obj1, (Comment) obj2);
			}

			public int compareByTime(Comment comment1, Comment comment2) {
				// Comparing comment2 with comment1 reverses the order, so the larger time text
				// comes first: "1700" and "1650" sort as 1700, then 1650. The comparison is on
				// text, ignoring case.
				return String.valueOf(comment2.getTime()).compareToIgnoreCase(String.valueOf(comment1.getTime()));
			}
		});
		return replies;
	}

	public void showCommentDialog(final Comment parent, final int position) {
		View promptsView = inflater.inflate(R.layout.dialog_add_comment, null);
		final EditText dialogInput = (EditText) promptsView.findViewById(R.id.et_comment_input);
		CheckBox anon = (CheckBox) promptsView.findViewById(R.id.cb_comment_anonymous);
		// The checkbox is hidden, and submitComment always passes false as the anonymous flag.
		anon.setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle("Post comment");
		builder.setView(promptsView);
		// The listener is left null here and the real one is set in onShow, because a builder
		// button closes the dialog by itself; setting it on the button afterwards leaves closing
		// to this code.
		builder.setPositiveButton("Post", null);
		builder.setNegativeButton("Cancel", null);

		final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				Button button = ((AlertDialog) di).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String message = dialogInput.getText().toString().trim();
						submitComment(profile, message, parent, position);
						// The dialog closes after every tap on Post, even when submitComment only
						// shows the empty-message toast.
						di.dismiss();
					}
				});
			}
		});

		dialog.show();
	}

	private void postComment(UserProfile user, String message) {
		// A null parent marks a top-level post, and the position of -1 is then never read.
		submitComment(user, message, null, -1);
	}

	private void submitComment(final UserProfile user, String message, final Comment parent, final int position) {
		// Both checks return before any UI change, so the send button stays visible.
		if (!AppUtils.isNotEmpty(message)) {
			AppUtils.showToast(context, "Please enter your comment", Toast.LENGTH_LONG);
			return;
		}
		if (user == null) {
			AppUtils.showToast(context, "There was a problem posting your comment, please try again", Toast.LENGTH_LONG);
			return;
		}
		sendButton.setVisibility(View.GONE);
		sendingBar.setVisibility(View.VISIBLE);

		// The post goes against the uid of the profile field, while user gets the new comment
		// locally; parent is passed through to addComment.
		app.getServerApi().addComment(getActivity(), "profile", profile.getUid(), parent, message, false, new ApiCallback() {
			@Override
			public void onResponse(String method, JSONObject data, String error) {
				boolean posted = false;
				try {
					if (error != null && !error.equals("")) {
						Log.e("Error", error);
					}
					else if (data != null && AppUtils.hasValue(data,"data")) {
						// A "data" value that doesn't parse as a JSON object throws into the
						// catch, which leaves posted false.
						JSONObject commentData = new JSONObject(data.get("data").toString());
						if (commentData.getClass().getName().equals("org.json.JSONObject")) {
							// The input is cleared only once the server has returned the comment,
							// so a failed post keeps the text.
							commentInput.setText("");
							Comment comment = new Comment(context, commentData.toString());
							if (parent != null) {
								parent.addChild(comment);
							} else {
								user.addComment(comment);
							}
							// A reply toggles the parent's thread, which collapses and re-expands it. A
							// top-level comment reloads the whole list instead.
							if (parent != null) {
								commentAdapter.notifyDataSetChanged();
								pendingScroll = true;
								toggleReplies(parent, position);
							}
							else {
								refreshComments();
							}
							posted = true;
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// The send button and progress bar are restored on every response, whether the
				// post succeeded or not.
				sendButton.setVisibility(View.VISIBLE);
				sendingBar.setVisibility(View.GONE);

				if (posted) {
					AppUtils.showToast(context, "Comment posted successfully", Toast.LENGTH_LONG);
				} else {
					AppUtils.showToast(context, "There was a problem posting your comment, please try again", Toast.LENGTH_LONG);
				}
			}
		});
	}

	public void onResumeHook() {}

	public void onPauseHook() {}

	public void showTab() {}

	public void hideTab() {}
}
