/*
 * Shows discussion questions one at a time with their comments, and lets the user swipe between
 * them, filter them by category, vote in polls and post comments or replies. Server responses fill
 * the questions list, questionIndex picks currentQuestion, and showCurrentQuestion puts either the
 * question header or the poll header on top of the comments list and refills comments from that
 * question. The comments list holds only the rows the list shows: top-level comments plus any
 * replies that toggleReplies has expanded in place under their parent. The category drawer fills
 * categories from the server; picking one clears questions and reloads them for the chosen
 * categoryId. TouchHandler turns horizontal drags on the header and the list into moves to older
 * or newer questions, and server callbacks write into the same fields the UI reads.
 */
package com.ralrevan.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.CommentAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.RalreVanDatabaseHelper;
import com.ralrevan.models.Comment;
import com.ralrevan.models.Post;
import com.ralrevan.models.Post.Poll;
import com.ralrevan.models.Post.PollOption;
import com.ralrevan.models.Post.PollOptionView;
import com.ralrevan.models.User;
import com.ralrevan.views.CreateEntity;
import com.ralrevan.views.Home;
import com.ralrevan.views.ProfileDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for displaying and managing discussion questions
 */
@SuppressLint({ "InflateParams", "RtlHardcoded" })
public class Questions extends Fragment {

	/** Comments displayed in list view */
	ArrayList<Comment> comments = new ArrayList<Comment>();
	
	/** Discussion question categories */
	ArrayList<Category> categories = new ArrayList<Questions.Category>();
	
	/** Discussion questions loaded from the server */
	ArrayList<Post> questions = new ArrayList<Post>();

	/** Question ID passed through the app */
	int questionId = 0;
	
	/** Slug value passed through the app */
	String slug = "";
	
	/** Category ID of current question to display */
	int categoryId = 0;

	/** Global singleton instance */
	public static Questions instance = null;
	
	/** Index of currently displayed question in {@link #questions} */
	int questionIndex = 0;

	/** Root view */
	View rootView = null;
	
	/** Activity that this fragment is attached to */
	Activity activity = null;
	
	/** Application context */
	Context context = null;
	
	/** Application global instance */
    RalreVan app = null;
    
	/** Database storage */
	RalreVanDatabaseHelper messageStore = null;

	/** Application preferences */
	SessionState prefs = null;
	
	/** Image loader helper */
	ImageHelper imageLoader = null;
	
	/** Activity layout inflater */
	LayoutInflater layoutInflater = null;
	
	/** Drawer containing question filters */
	DrawerLayout filtersDrawer = null;
	
	/** Drawer toggle */
	ActionBarDrawerToggle drawerToggle = null;
	
	/** Generic progress dialog */
	ProgressDialog progressDialog = null;
	
	/** Current question selected by user */
	Post currentQuestion = null;
	
	/** Currently authenticated user */
	User currentUser = null;

	/** Question category adapter for displaying values */
	CategoryAdapter categoryAdapter = null;
	
	/** Indicates that a category was selected from the category drawer */
	boolean categoryChanged = false;

	/** Indicates that replies should be shown again after being hidden */
	boolean reloadReplies = false;
	
	/** Header view for question content */
	View questionHeader = null;

	/** Header view for poll content */
	View pollHeader = null;
	
	/** Touch handler for swipe gesture support */
	public TouchHandler touchHandler = new TouchHandler();
	
	/** Touch state for question navigation */
	TouchState touchState = new TouchState();

	/** Container loading spinner */
	ProgressBar loadingProgress;
	
	/** General message display */
	TextView messageText;
	
	/** Container */
	RelativeLayout container;
	
	/** Swipe left view shows more questions */
	ImageView swipeLeftIndicator;
	
	/** Swipe right indicator go back to last question */
	ImageView swipeRightIndicator;
	
	/** Question categories list */
	ListView categoriesList;
	
    /** Main container */
    RelativeLayout bodyContainer;

	/** Category name */
	TextView categoryName;
	
    /** Question container */
    RelativeLayout questionContainer;
    
    /** Question image */
    ImageView questionImage;
    
    /** Question title */
    TextView questionTitle;
    
    /** Username view */
    TextView questionUsername;
    
    /** Question content */
	TextView questionContent;
	
    /** Question image progress loading spinner */
    ProgressBar questionProgress;

    /** Poll container */
    LinearLayout pollContainer;
    
    /** Poll image */
    ImageView pollImage;
    
    /** Poll username */
    TextView pollUsername;
    
    /** Poll content */
	TextView pollContent;
	
    /** Poll image progress loading spinner */
    ProgressBar pollProgress;

    /** Poll options */
    LinearLayout pollOptionsContainer;
    
	/** Comments list view */
	ListView commentsList;
    
	/** Action buttons container */
	LinearLayout buttonsContainer;
	
    /** Add comment button */
    ImageButton addCommentButton;
    
    /** Add question control */
    LinearLayout addQuestionControl;

	/** Input EditText for adding or editing comments */
	EditText commentInput;

	/** Post anonymous option for comments */
	CheckBox anonymousCheck;

    /** Custom comment adapter for displaying values and response events from the UI */
    CommentAdapter commentsAdapter;

    /**
     * Create question fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both headers and the comments list live under this root view; if inflation returns null,
		// setupViews is skipped and no views are bound.
		rootView = inflater.inflate(R.layout.fragment_questions, container, false);
        // The static field is overwritten by every onCreateView, so it always points at the most
        // recently created view of this fragment.
        instance = this;
        // Without this, onCreateOptionsMenu and onOptionsItemSelected below are never called for
        // this fragment.
        setHasOptionsMenu(true);
        
        if (rootView != null)
        {
            setupViews();
        }

        // Check welcome screen
        if (!SessionState.getBooleanPreference(context, "QUESTIONS_WELCOME_SCREEN", false)) {

        	// showWelcomeDialog stores the flag as true right after showing, so the dialog appears
        	// only on the first visit.
        	showWelcomeDialog();
        }
        
        return rootView;
	}
	
    /**
     * Setup UI
     */
    private void setupViews() {

		// Order matters: initState fills context, app, layoutInflater and the handed-over question
		// values that bindViews and its loadQuestions call read, and setupDrawer needs app and the
		// bound buttons container.
		initState();
		
    	bindViews();
    
    	setupDrawer();
	}
    
    /**
	 * Get global state
	 * @return True on success
	 */
	private boolean initState() {
		
		activity = getActivity();
    	context = getActivity();
    	app = (RalreVan) context.getApplicationContext();
    	messageStore = app.getMessageStore();
    	prefs = app.getUserSession();
    	imageLoader = new ImageHelper(context);
    	layoutInflater = activity.getLayoutInflater();

    	// One dialog is created here and reused; showError dismisses it when it is showing.
    	progressDialog = new ProgressDialog(context);
    	progressDialog.setCancelable(true);
    	progressDialog.setCanceledOnTouchOutside(false);
    	
    	// The question id and slug are handed over through the session: each is read once and
    	// reset to 0 or empty, so a later visit starts from the default feed instead of the same
    	// question.
    	questionId = prefs.getPageIndex();
    	prefs.setPageIndex(0);
    	slug = prefs.getCurrentTab();
    	prefs.setCurrentTab("");
    	
    	// Poll option rows use this user to decide which options are shown as already voted.
    	currentUser = prefs.getAccount(context);
    	
    	return true;
    }

    /**
	 * Bind views and apply listeners for user responses
	 * @return True on success
	 */
    private boolean bindViews() {

    	// The action bar is only updated when the Home instance exists.
    	if (Home.instance != null) {
        	
        	Home.instance.setActionBarContent("Share", getResources().getDrawable(R.drawable.icon_holo_dark_questions));
        }

    	questionTitle = (TextView) rootView.findViewById(R.id.tv_question_title);
    	loadingProgress = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        messageText = (TextView) rootView.findViewById(R.id.tv_message);
    	container = (RelativeLayout) rootView.findViewById(R.id.rl_container);
        swipeLeftIndicator = (ImageView) rootView.findViewById(R.id.iv_swipe_left);
        swipeRightIndicator = (ImageView) rootView.findViewById(R.id.iv_swipe_right);
        categoryName = (TextView) rootView.findViewById(R.id.tv_category_name);
        bodyContainer = (RelativeLayout) rootView.findViewById(R.id.rl_body_container);
    	
    	// Inflated without a parent because showCurrentQuestion adds it to commentsList later, and
    	// only one of the two headers is attached at a time.
    	questionHeader = activity.getLayoutInflater().
        		inflate(R.layout.lv_questions_question_comments_header, null, false);
        questionContainer = (RelativeLayout) questionHeader.findViewById(R.id.rl_question_container);
        questionImage = (ImageView) questionHeader.findViewById(R.id.iv_question_image);
        questionUsername = (TextView) questionHeader.findViewById(R.id.tv_question_username);
        questionContent = (TextView) questionHeader.findViewById(R.id.tv_question_content);
        questionProgress = (ProgressBar) questionHeader.findViewById(R.id.pb_question_loading);
        
        questionImage.setClickable(true);
        // Tapping the avatar opens the asker's profile; an empty username or "anonymous" in any
        // letter case does nothing.
        questionImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (currentQuestion != null) {

			        String username = currentQuestion.getUsername();
			        
			    	if (AppUtils.isNotEmpty(username) && !username.equalsIgnoreCase("anonymous")) {
			            
					    	Intent intent = new Intent(context, ProfileDetails.class);
					        intent.putExtra("USER_USERNAME", username);
					        
					        if (activity != null) {
					    	
						        activity.startActivity(intent);
					        }
			        }
				}
				
			}
		});

    	pollHeader = activity.getLayoutInflater().
        		inflate(R.layout.lv_questions_poll_comments_header, null, false);
    	pollContainer = (LinearLayout) pollHeader.findViewById(R.id.ll_poll_container);
        pollImage = (ImageView) pollHeader.findViewById(R.id.iv_poll_image);
        pollUsername = (TextView) pollHeader.findViewById(R.id.tv_poll_username);
        pollContent = (TextView) pollHeader.findViewById(R.id.tv_poll_content);
        pollProgress = (ProgressBar) pollHeader.findViewById(R.id.pb_poll_loading);
        pollOptionsContainer = (LinearLayout) pollHeader.findViewById(R.id.ll_poll_options_container);
        
        pollImage.setClickable(true);
        // Same profile behaviour as the question image, for questions that carry a poll.
        pollImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

		        if (currentQuestion != null) {
		        
			        String username = currentQuestion.getUsername();
			        
			    	if (AppUtils.isNotEmpty(username) && !username.equalsIgnoreCase("anonymous")) {
			            
						    	Intent intent = new Intent(context, ProfileDetails.class);
						        intent.putExtra("USER_USERNAME", username);
						        
						        if (activity != null) {
						    	
							        activity.startActivity(intent);
						        }
			        }
		        }
			}
		});
    	
    	commentsList = (ListView) rootView.findViewById(R.id.lv_comments);
    	
    	// The footer is added with isSelectable false, so taps on it are not passed to the item
    	// click listener below.
    	commentsList.addFooterView(activity.getLayoutInflater().inflate(
    			R.layout.lv_footer_action_button, null), null, false);

    	commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// getItemAtPosition accounts for the header view, so the comment matches the row
				// that was tapped; toggleReplies takes the comment's index in comments, without it.
				Comment comment = (Comment) commentsList.getItemAtPosition(position);

				toggleReplies(comment, position - commentsList.getHeaderViewsCount());
			}
		});
    	
    	// Every edit to comments in this class is followed by notifyDataSetChanged on this adapter
    	// so the list redraws.
    	commentsAdapter = new CommentAdapter(activity, context, comments, "topic");
    	commentsList.setAdapter(commentsAdapter);

        buttonsContainer = (LinearLayout) rootView.findViewById(R.id.ll_buttons_container);
        
        addCommentButton = (ImageButton) rootView.findViewById(R.id.ibtn_control_add_comment);
        addCommentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showAddCommentDialog();
			}
		});

        addQuestionControl = (LinearLayout) rootView.findViewById(R.id.ll_control_add_question);
        addQuestionControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				openCreateQuestion();
			}
		});

        // Starts the first feed request with the spinner shown; the response sets currentQuestion
        // and draws it.
        loadQuestions(true);

    	questionContainer.setOnClickListener(null);
    	// The same handler watches both the question header and the list, so a horizontal drag on
    	// either switches questions.
    	questionContainer.setOnTouchListener(touchHandler);
    	commentsList.setOnTouchListener(touchHandler);

    	return true;
	}
	
    /**
     * Inflate and bind poll options of the current question
     */
	private void populatePoll() {

		// currentQuestion must be non-null here; a question without a poll leaves every poll view
		// untouched.
		Poll poll = currentQuestion.getPoll();
		
		if (poll != null) {
			
			pollUsername.setText(poll.title);
			pollContent.setText(poll.topic);
			
			imageLoader.displayImage(context, poll.imageUrl, pollImage);
			
			// Option rows are rebuilt from scratch on every call, including after each vote, so
			// old rows never pile up.
			pollOptionsContainer.removeAllViews();
			
			for (PollOption option: poll.options) {
				
				PollOptionView optionView = new PollOptionView(activity, poll, option);
				
				// Each row carries its own PollOptionView as tag, so the click handler can tell
				// which poll and option were tapped.
				optionView.view.setTag(optionView);
				optionView.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						PollOptionView optionView = (PollOptionView) v.getTag();
						
						if (optionView == null) {
							
							AppUtils.showToast(context, "There was a problem voting, please try again");
						}
						else {
							
							vote(optionView.poll, optionView.option);
						}
					}
				});
				
				// multipleSelections picks the input: 1 shows a radio button, 2 a check box, and
				// any other value hides both; whichever shows is checked when currentUser is among
				// the option's voters.
				optionView.radioButton.setVisibility(poll.multipleSelections == 1 ? View.VISIBLE : View.GONE);
				optionView.radioButton.setTag(option.id);
				optionView.radioButton.setChecked(option.hasVoter(currentUser));
				
				optionView.checkBox.setVisibility(poll.multipleSelections == 2 ? View.VISIBLE : View.GONE);
				optionView.checkBox.setTag(option.id);
				optionView.checkBox.setChecked(option.hasVoter(currentUser));
								
				optionView.nameText.setText(option.text);
				
				Drawable drawable = activity.getResources().getDrawable(R.drawable.question_progressbar);
	    		
	    		if (drawable != null) {
	    			
	    			optionView.progressBar.setProgressDrawable(drawable); 
	    		}
				
	    		// The bar fill comes from poll.getPercentage for this option.
	    		optionView.progressBar.setProgress(poll.getPercentage(option));
	    		
	    		// The voter count area gets the same tag, so tapping it opens the voters dialog
	    		// for this option.
	    		optionView.voterCountContainer.setTag(optionView);
	    		optionView.voterCountContainer.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
					
						PollOptionView optionView = (PollOptionView) v.getTag();
						
						if (optionView == null) {
							
							AppUtils.showToast(context, "There was a problem getting voters, please try again");
						}
						else {

							showVoters(optionView.option);
						}
					}
				});
	    		
				// option.caption is loaded as an image into the most-recent-voter view, and the
				// count text is the size of the voters list.
				imageLoader.displayImage(context, option.caption, optionView.mostRecentVoter);
	    		optionView.voterCountText.setText(String.valueOf(option.voters.size()));
				
				pollOptionsContainer.addView(optionView.container);
			}
		}
	}
	
	/**
	 * Setup the category drawer and load question categories
	 * @return True on success
	 */
    private boolean setupDrawer() {
		
		filtersDrawer = (DrawerLayout) rootView.findViewById(R.id.dl_filters_nav);
		// Locked closed so the drawer can't be dragged open; toggleCategoryDrawer opens it from
		// the menu.
		filtersDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		drawerToggle = new ActionBarDrawerToggle(
                activity, filtersDrawer,
		        R.drawable.icon_navigation_drawer, R.string.app_name, R.string.app_name) {
	
	            @Override
	            public void onDrawerOpened(View drawerView) {
	
	            	super.onDrawerOpened(drawerView);
	            	// The options menu is rebuilt whenever the drawer opens or closes.
	            	getActivity().supportInvalidateOptionsMenu();
	            }
	
	            @Override
	            public void onDrawerClosed(View drawerView) {
	
	            	// onDrawerClosed also shows the buttons that toggleCategoryDrawer hid before
	            	// opening.
	            	super.onDrawerClosed(drawerView);
	            	getActivity().supportInvalidateOptionsMenu();
	
	            	// Update view state
	            	buttonsContainer.setVisibility(View.VISIBLE);
	            }
	        };
	                
        filtersDrawer.setDrawerListener(drawerToggle);
		
        app.getServerApi().getTopicCategories(activity, new ApiCallback() {

			@Override
			public void onResult(String rawData, JSONObject response, String errorMessage) {
				
				super.onResult(rawData, response, errorMessage);
		    	
				// A non-empty error message replaces the question area with an error text; the
				// categories list keeps its previous entries.
				if ((errorMessage != null) && !errorMessage.equals("")) {
					
					Log.e("getQuestionsCategories", errorMessage);
					
					showError("There was a problem getting the default search information from the server, please try again");
				}
				else {
					
					// Populate categories
					try {
						
						if ((response != null) && response.has("data")) {
							
							// Old entries are cleared only when the response has a data array.
							categories.clear();
							
							JSONArray questionCategories = response.getJSONArray("data");
							
							if (questionCategories.length() > 0) {
								
								// An "All" entry with id 0 goes first, and only when the server
								// sends at least one category; 0 is also the starting categoryId,
								// so All starts highlighted.
								categories.add(new Category(0, "All"));
								
								for (int i = 0; i < questionCategories.length(); i++) {
						
									JSONObject questionCategory = questionCategories.getJSONObject(i);
									
									// Entries missing id or category are skipped, so list
									// positions follow only the accepted entries.
									if ((questionCategory != null) && questionCategory.has("id") && questionCategory.has("category")) {
										
										categories.add(new Category(questionCategory.getInt("id"), questionCategory.getString("category")));
									}
								}
								
								categoryAdapter.notifyDataSetChanged();
							}
												
							// Redraws the current question; when none is loaded yet,
							// showCurrentQuestion falls through to loadQuestions(false).
							showCurrentQuestion();
						}
					}
					catch (Exception ex) {
						
						// Parse failures are only printed, leaving categories as far as they were
						// filled.
						ex.printStackTrace();
					}
				}
			}
        });
        
        // Returns false only when the categories list view isn't in the layout; the server request
        // above has been made either way.
        boolean processed = true;
        
        categoriesList = (ListView) rootView.findViewById(R.id.lv_questions_categories);
        
		if (categoriesList == null) {
			
			Log.e(getClass().getName(), "Could not get 'lvQuestionsCategories'");
			
			processed = false;
		}
		else {
			
        	// CategoryAdapter keeps this same list, so notifyDataSetChanged in the callback above
        	// is enough to show the server's categories.
        	categoryAdapter = new CategoryAdapter(categories);
        	
        	categoriesList.setAdapter(categoryAdapter);
        	
        	categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		
        		@Override
        		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        			
        			// The drawer list has no header views, so position indexes categories
        			// directly.
        			Category item = categories.get(position);
    				
    				categoryName.setText(item.getName());
    				categoryId = item.getId();
    				
    				filtersDrawer.closeDrawers();
    				
    				// Clearing questions makes the next feed response count as an initial load, so
    				// its current entry becomes currentQuestion at index 0.
    				questions.clear();
    				// Once set, categoryChanged is not cleared anywhere in this class, so every
    				// later request sends only the category, without a question id or slug.
    				categoryChanged = true;
    				// Redraws so the row for the new categoryId gets the pressed background.
    				categoryAdapter.notifyDataSetChanged();
    				
    				loadQuestions(true);
        		}
			});
		}
        
        return processed;
	}
	
	/**
	 * Display welcome message for questions
	 */
	private void showWelcomeDialog() {
		
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle("How I do dis?");
		alertDialog.setMessage("Swipe to browse discussions.\nYou can add comments, search and start your own discussions using the menu. :)");

		// Setting Icon to Dialog
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

		// Setting OK Button
		alertDialog.setPositiveButton(R.string.ok, null);

        // Showing Alert Message
		alertDialog.show();

		// Mark welcome screen as displayed
		SessionState.setBooleanPreference(context, "QUESTIONS_WELCOME_SCREEN", true);
	}

	/**
     * Reply to question entry
     */
	public void showAddCommentDialog() {

		// A null parent and index -1 mean a top-level comment on currentQuestion; postComment then
		// rebuilds the whole list instead of expanding replies.
		showReplyDialog(null, -1);
	}

	/**
     * Reply to comment entry
     */
	public void showReplyDialog(final Comment comment, final int index) {

		@SuppressLint("InflateParams") View dialogView = layoutInflater.inflate(R.layout.dialog_add_comment, null);

		// These fields are overwritten by each dialog, so the Post handler and a successful
		// postComment both use the dialog created last.
		commentInput = (EditText) dialogView.findViewById(R.id.et_comment_input);
		anonymousCheck = (CheckBox) dialogView.findViewById(R.id.cb_comment_anonymous);
		
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle("Post comment");
		alertDialog.setView(dialogView);

		// Setting OK Button
		alertDialog.setPositiveButton("Post", null);
		alertDialog.setNegativeButton("Cancel", null);

        // Showing Alert Message
        AlertDialog dialog = alertDialog.create();
        
        // The Post handler is attached once the dialog is shown, because getButton only returns
        // the button after show; the builder's null listener just creates the button.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				
				Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// The text is trimmed, so input of only spaces counts as empty and
						// postComment rejects it with a toast.
						String text = commentInput.getText().toString().trim();
						boolean anonymous = anonymousCheck.isChecked();
						
						postComment(currentQuestion, text, comment, index, anonymous);
						
						// The dialog closes as soon as the request is sent, before the server
						// answers; any failure shows later as a toast.
						dialog.dismiss();
					}
				});

			}
			
		});
        
        dialog.show();
	}

	/**
	 * Remove replies and their nested replies from the visible comments
	 * @param replies User comments
	 */
	public void removeReplies(ArrayList<Comment> replies) {
		
		// Recursion stops at comments without children. Example: with replies [B, C] where B has
		// reply D, B and C are removed first, then D through B's own call.
		if (!replies.isEmpty()) {

			// Remove replies from visible comments
			comments.removeAll(replies);

			// Remove replies for sub-comments
			for (Comment c: replies) {
				
				removeReplies(c.getChildren());
			}
		}
	}
	
	// Sorts the list in place by the string form of getTime, descending, and returns the same
	// list. Example: for times 200 and 150, compare gives "150".compareToIgnoreCase("200"), which
	// is negative, so the 200 comment comes first.
	private ArrayList<Comment> sortReplies(ArrayList<Comment> list) {
		
		Collections.sort(list, new Comparator() {

			@Override
			public int compare(Object arg0, Object arg1) {
				
				return compareComments((Comment) arg0, (Comment) arg1);
			}

			public int compareComments(Comment object1, Comment object2) {

				return String.valueOf(object2.getTime()).compareToIgnoreCase(String.valueOf(object1.getTime()));
			}
		});

		return list;
	}
	
	/**
	 * Open the screen for creating a new question
	 */
	private void openCreateQuestion() {
		
        Intent intent = new Intent(context, CreateEntity.class);
        // The extra tells the opened CreateEntity screen that the entity type is a question.
        intent.putExtra("entity_type_tag", "question");
        startActivity(intent);
	}

	/**
	 * Show or hide comment replies
	 * @param comment Current comment
	 * @param position Index to add child entries at
	 */
	public void toggleReplies(Comment comment, int position) {

		// Whether replies are showing is judged by the first child alone: if it is in comments,
		// the whole reply subtree is removed; otherwise the children are inserted right after the
		// parent.
		ArrayList<Comment> children = comment.getChildren();
		
		// Check for comment replies
		if (!children.isEmpty()) {
			
			// Hide comment replies
			 if (comments.contains(children.get(0))) {
				
				removeReplies(children);
		
				// Notify adapter for changes
				commentsAdapter.notifyDataSetChanged();
				
				// After a new reply is posted, reloadReplies makes an open reply list collapse and
				// then re-expand at once, so the new reply appears in sorted order.
				if (reloadReplies) {
					
					toggleReplies(comment, position);
				}
			}
			else {
				
				// Sort replies
				ArrayList<Comment> replies = new ArrayList<Comment>();
				// Sorting goes through a copy, then the child list is cleared and refilled, so the
				// comment's own children keep the new order as well.
				replies.addAll(sortReplies(children));
				children.clear();
				// position must be the parent's index in comments; with position 3 the first reply
				// lands at 4, and the scroll below targets that same index.
				children.addAll(replies);
				
				// Add comments after position to the list
				comments.addAll(position + 1, children);
	
				// Notify adapter for changes
				commentsAdapter.notifyDataSetChanged();
				
				// Scroll to comment replies
				commentsList.smoothScrollToPosition(position + 1);
			}
		}
		
		// Reset on every path, including when the comment has no children.
		reloadReplies = false;
	}
	
	/**
	 * Send the comment to the server and show updated responses
	 * @param question Question being responded to
	 * @param content User input
	 * @param parentComment Comment being replied to (if any)
	 * @param index Index of entry being updated 
	 * @param anonymous Post anonymously
	 */
	private void postComment(Post question, String content, final Comment parentComment, final int index, boolean anonymous) {

		// Checks run in order: empty text first, then a missing question or post id; either shows
		// a toast and sends nothing.
		if (!AppUtils.isNotEmpty(content)) {

			AppUtils.showToast(context, "Please enter your comment", Toast.LENGTH_LONG);
		}
		else if ((question == null) || !AppUtils.isNotEmpty(question.getPostId())) {

			AppUtils.showToast(context, "There was a problem posting your comment, please try again", Toast.LENGTH_LONG);
		}
		else {

	        // The "topic" type matches the one given to CommentAdapter; a null parentComment makes
	        // a top-level comment.
	        app.getServerApi().addComment(getActivity(), "topic", question.getPostId(), parentComment, content, anonymous,
	        		new ApiCallback() {

	        			@Override
	        			public void onResult(String rawData, JSONObject response, String errorMessage) {

	        				super.onResult(rawData, response, errorMessage);

	        				// sent stays false unless the new comment is added locally, so every
	        				// other path ends in the toast at the bottom.
	        				boolean sent = false;
	        				
	        		        String error = errorMessage;
	        				
	        				if ((error != null) && !error.equals("")) {

	        					Log.e("Error", error);
	        				}
	        				else {
	    
		        				if (response != null) {

			        				try {

			        			        if (AppUtils.hasValue(response, "data")) {
	
				        					// data is parsed again as an object; if it is not one,
				        					// the exception reaches the outer catch and the
				        					// generic toast shows.
				        					JSONObject jsonObject = new JSONObject(response.get("data").toString());
	
				        					if (jsonObject.getClass().getName().equals("org.json.JSONObject")) {
	
				        						try {
	
				        							if (AppUtils.hasValue(jsonObject, "error")) {
	
				        								// An error inside data replaces the empty transport
				        								// error, and a wait key appends a hint: "Too fast"
				        								// becomes "Too fast - please wait before trying
				        								// again".
				        								error = jsonObject.getString("error");

				        								if (AppUtils.hasValue(jsonObject, "wait")) {
	
				        									error += " - please wait before trying again";
				        								}
				        							}
				        						} catch (Exception ex) {
	
				        							ex.printStackTrace();
				        						}
	
				        						if (!AppUtils.isNotEmpty(error)) {
	
					        						// The input of the last dialog is cleared only on
					        						// success.
					        						commentInput.setText("");

				        							// The data object is parsed as the new comment
				        							// itself.
				        							Comment comment = new Comment(context, jsonObject.toString());

								        			// Replies are attached to the parent in memory and
								        			// top-level comments to currentQuestion; nothing is
								        			// reloaded from the server.
								        			if (parentComment != null) {
	
								        				parentComment.addChild(comment);
								        			}
								        			else {
	
								        				currentQuestion.addComment(comment);
								        			}
								        			
								        			if (parentComment != null) {
	
								        				// Display replies view
								        	    		commentsAdapter.notifyDataSetChanged();
								        	    		
								        	    		reloadReplies = true;
								        	    		
								        	    		// index is the position given to showReplyDialog;
								        	    		// with -1 the replies are inserted at the top of the
								        	    		// list.
								        	    		toggleReplies(parentComment, index);
								        			}
								        			else {
							
										                // Top-level comments show by rebuilding comments
										                // from currentQuestion, which also collapses every
										                // open reply list.
										                loadComments();
								        			}

								        			sent = true;
				        						}
				        						else {
	
				        							sent = false;
				        						}
				        					}
			        					}
	
			        				} catch (Exception ex) {
	
			        					ex.printStackTrace();
			        				}
		        				}
	        				}

	        				// Notify user of error
	    					if (!sent) {
	    						
	    						// The server's own message is shown when there is one, otherwise a
	    						// generic text.
	    						AppUtils.showToast(context, (AppUtils.isNotEmpty(error)) ? error : "There was a problem sending your comment, please try again");
	    					}
	        			}
	                }
				);
		}
	}

	/**
	 * Show/hide filters
	 */
	private void toggleCategoryDrawer() {

		// Does nothing until setupDrawer has assigned the drawer.
		if (filtersDrawer != null) {

			if (filtersDrawer.isDrawerOpen(Gravity.RIGHT)) {

				filtersDrawer.closeDrawer(Gravity.RIGHT);
			}
			else {

				// The action buttons are hidden while the drawer is open; onDrawerClosed shows
				// them again.
				buttonsContainer.setVisibility(View.GONE);

				filtersDrawer.openDrawer(Gravity.RIGHT);
			}
		}
	}

	/**
	 * Show an error message in place of the question content
	 * @param error Message to display
	 */
	private void showError(String error) {

		// Hide loading popup
		if (progressDialog != null && progressDialog.isShowing()) {

			progressDialog.dismiss();
		}

		// A null or empty message only dismisses the progress dialog and leaves every view as it
		// is.
		if ((error != null) && !error.isEmpty()) {
			
			if (questionContainer != null) {
			
				questionContainer.setVisibility(View.GONE);
			}
			
			if (loadingProgress != null) {
			
				loadingProgress.setVisibility(View.GONE);
			}
			
			if (messageText != null) {

				messageText.setText(error);
				messageText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Show loading spinner
	 */
	private void showLoading() {
		
		// Only the question container is hidden; the poll container keeps its visibility.
		if (questionContainer != null) {
		
			questionContainer.setVisibility(View.GONE);
		}
		
		if (messageText != null) {
		
			messageText.setVisibility(View.GONE);
		}

		if (loadingProgress != null) {
		
			loadingProgress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Show question content
	 */
	private void showQuestion() {
		
		if (messageText != null) {
		
			messageText.setVisibility(View.GONE);
		}

		if (loadingProgress != null) {
		
			loadingProgress.setVisibility(View.GONE);
		}
		
		if (questionContainer != null) {
		
			questionContainer.setVisibility(View.VISIBLE);
		}
		
        // Only one header is attached at a time, but the poll container is hidden as well so
        // nothing from a previous poll stays visible.
        if (pollContainer != null) {
        	
        	pollContainer.setVisibility(View.GONE);
        }
	}

	/**
	 * Show poll content
	 */
	private void showPoll() {
		
		if (messageText != null) {
		
			messageText.setVisibility(View.GONE);
		}

		if (loadingProgress != null) {
		
			loadingProgress.setVisibility(View.GONE);
		}
		
		if (questionContainer != null) {
		
			questionContainer.setVisibility(View.GONE);
		}
		
		// The poll header shows the title itself; a plain question's title must not stay above it
		questionTitle.setVisibility(View.GONE);

        if (pollContainer != null) {
        	
        	pollContainer.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Load questions from the server
	 */
	private void loadQuestions(boolean loadPrevious) {
		
		// With loadPrevious true the spinner is shown first, but a set currentQuestion is redrawn
		// right after, which hides the spinner again; with false and a current question, it stays
		// visible while more questions load.
		if (loadPrevious) {
			
			showLoading();
		}
		
		if (currentQuestion == null) {
			
			showLoading();
		}
		else {
			
			showCurrentQuestion();
		}

		HashMap<String, String> questionsArgs = new HashMap<String, String>();
		// categoryId 0, the All entry, is sent as "0".
		questionsArgs.put("category", String.valueOf(categoryId));
		
		// Question selection order: the handed-over questionId, then the slug, then the current
		// question's id; none is sent after a category change.
		if (!categoryChanged) {
			
			if (questionId > 0) {
				
				questionsArgs.put("question", String.valueOf(questionId));
			}
			else if ((slug != null) && !slug.isEmpty()) {
				
				questionsArgs.put("slug", slug);
			}
			else if ((currentQuestion != null) && (currentQuestion.getPostId() != null) && !currentQuestion.getPostId().isEmpty()) {
			
				questionsArgs.put("question", currentQuestion.getPostId());
			}
		}
		
        app.getServerApi().getTopics(activity, questionsArgs, new ApiCallback() {

				@Override
				public void onResult(String rawData, JSONObject response, String errorMessage) {

					super.onResult(rawData, response, errorMessage);

					// A transport error only shows a toast; the question list and the current view
					// are left unchanged.
					if ((errorMessage != null) && !errorMessage.equals("")) {

						Log.e("getQuestions", errorMessage);
						
						AppUtils.showToast(context, "There was a problem contacting the server, please try again", Toast.LENGTH_LONG);
					}
					else {

						if (response != null) {

		    				try {

		    					// Display questions feed
		    					if (response.has("data")) {

		    						JSONObject jsonData = response.getJSONObject("data");
		    						
		    						// An empty list means first load for this category: only then
		    						// is the current entry taken and the view switched to index 0;
		    						// later loads only append previous entries.
		    						boolean initialLoad = questions.isEmpty();

		    	                    if (initialLoad && jsonData.has("current")){
	
			        					addUniqueQuestion(questions, new Post(context, jsonData.getString("current")));
		    	                    }

			    					if (jsonData.has("previous")){
	
			    						JSONArray previousQuestions = jsonData.getJSONArray("previous");
			    						
			    						if (previousQuestions.length() > 0){
	
			    	                        // Previous entries are appended after existing ones,
			    	                        // so higher indexes hold older questions, and
			    	                        // duplicates by post id are dropped.
			    	                        for (int i = 0; i < previousQuestions.length(); i++) {

				        						addUniqueQuestion(questions, new Post(context, previousQuestions.getString(i)));
			    	                        }
			    	                    }
			    					}
	
		    						if (initialLoad) {
		    				        	
		    				        	// Set current question
		    				        	questionIndex = 0;
		    				        	// If neither current nor previous added anything, get(0)
		    				        	// throws and the catch below shows the error text.
		    				        	currentQuestion = questions.get(questionIndex);
		    				        	showCurrentQuestion();
		    				        }
		    					}
		    					else {
		    						
		    						showError("There was a problem displaying questions");
		    					}
		    				}
		    				catch (Exception ex) {

		    					ex.printStackTrace();
		    					
		    					showError("There was a problem displaying questions");
		    				}
						}
		    			else {
		    				
		    		    	showError("There was a problem contacting the server, please try again");
		    			}
                    }
				}
			}
		);
	}
	
	/**
	 * Display the current question being viewed
	 */
	private void showCurrentQuestion() {
		
		if (currentQuestion != null) {

			// Both headers are removed first so the list never holds two; removing a header that
			// isn't attached just returns false.
			commentsList.removeHeaderView(pollHeader);
			commentsList.removeHeaderView(questionHeader);

			if (currentQuestion.getPoll() != null) {
				
				commentsList.addHeaderView(pollHeader);
				populatePoll();
				
				showPoll();
			}
			else {
				
				commentsList.addHeaderView(questionHeader);

				// Cleared first so the previous question's image doesn't show while the new one
				// loads.
				questionImage.setImageBitmap(null);
				imageLoader.displayImageWithStates(context, currentQuestion.getProfileImage(),
						questionImage, questionProgress, currentQuestion.getPostId(), "question");
						
				questionTitle.setText(currentQuestion.getTitle());
				// A question without a title hides the title view entirely.
				questionTitle.setVisibility(AppUtils.isNotEmpty(currentQuestion.getTitle()) ?  View.VISIBLE : View.GONE);
				
				questionUsername.setText(currentQuestion.getUsername());
				questionContent.setText(currentQuestion.getTopic());
				
				showQuestion();
			}
			
			// Comments are rebuilt for the new question, so replies expanded under the previous
			// one are gone.
			loadComments();
		}
		else {
			
			// No question yet: the server is asked, and its first response sets currentQuestion
			// and calls back here.
			loadQuestions(false);
		}
	}

	/**
	 * Populate comments of the current question
	 */
	private void loadComments() {
        
		// Only top-level comments go in; replies enter later through toggleReplies.
		// currentQuestion must be non-null.
		comments.clear();
		comments.addAll(currentQuestion.getComments());
		commentsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Vote in a poll question
	 * @param poll Poll to vote in
	 * @param option Selected option
	 */
	private void vote(final Poll poll, final PollOption option) {
		
		if ((poll != null) && (option != null)) {

			// The vote is toggled and redrawn locally before the server answers; a failed request
			// only shows a toast and the local toggle stays.
			poll.toggleVote(option, currentUser);
    		
    		populatePoll();

			// Notify server of change
			app.getServerApi().voteTopicOption(activity, poll, option, new ApiCallback() {

				@Override
				public void onResult(String rawData, JSONObject response, String errorMessage) {

					super.onResult(rawData, response, errorMessage);

					// A null response counts as failure even without an error message.
					if (AppUtils.isNotEmpty(errorMessage) || response == null) {
					
						AppUtils.showToast(context, "There was a problem voting, please try again");
					}
				}
			});
		}
		else {
			
			AppUtils.showToast(context, "There was a problem voting, please try again");
		}
	}

	/**
	 * Add a unique question to the list
	 * @param questions Existing questions
	 * @param question new question to add
	 */
	private void addUniqueQuestion(ArrayList<Post> questions, Post question) {
		
		boolean mayAdd = true;
		
		// Linear scan by post id: adding id "12" to a list holding "10" and "12" is skipped, so
		// the first copy wins.
		for (Post post: questions) {
			
			if (post.getPostId().equals(question.getPostId())) {
				
				mayAdd = false;
				break;
			}
		}
		
		if (mayAdd) {
			
			questions.add(question);
		}
	}
	
	/**
	 * Show the swipe left indicator
	 */
	private void showSwipeLeft() {

		swipeLeftIndicator.setVisibility(View.VISIBLE);
		swipeRightIndicator.setVisibility(View.GONE);
	}
	
	/**
	 * Show the swipe right indicator
	 */
	private void showSwipeRight() {

		swipeRightIndicator.setVisibility(View.VISIBLE);
		swipeLeftIndicator.setVisibility(View.GONE);
	}
	
	/**
	 * Hide both swipe indicators
	 */
	private void hideSwipeIndicators() {

		swipeLeftIndicator.setVisibility(View.GONE);
		swipeRightIndicator.setVisibility(View.GONE);
	}
	
	// True while an entry exists after questionIndex; with 5 questions, index 3 gives true and
	// index 4 gives false.
	private boolean hasOlderQuestion() {
		
		return questionIndex < questions.size() - 1;
	}

	// True when questionIndex is above 0; index 0 holds the first loaded, newest question, and the
	// size check covers an empty list.
	private boolean hasNewerQuestion() {
		
		return questionIndex > 0 && questions.size() > 0;
	}
	
	// Moves one step toward higher indexes and redraws. Example: with 5 questions, moving to index
	// 2 leaves 5 - 3 = 2, so loadQuestions(false) asks for more in the same category while the
	// current question stays visible.
	private void showOlderQuestion() {
		
		if (hasOlderQuestion()) {
			
			questionIndex += 1;
			
			currentQuestion = questions.get(questionIndex);
	    	
	    	showCurrentQuestion();
	    	
	    	// Pre-load more questions when two or fewer older ones remain
	    	if (questions.size() - (questionIndex + 1) <= 2) {
	    		
	    		loadQuestions(false);
	    	}
	    	
	    	System.out.println("Displaying question " + (questionIndex + 1) + " / " + questions.size());
		}
		else {
			
			AppUtils.showToast(context, "No older questions", Toast.LENGTH_SHORT);
		}
	}
	
	// Moves one step toward index 0 and redraws; no load is started in this direction.
	private void showNewerQuestion() {
		
		if (hasNewerQuestion()) {

			questionIndex -= 1;
			
			currentQuestion = questions.get(questionIndex);
	    	
	    	showCurrentQuestion();
	    	
	    	System.out.println("Displaying question " + (questionIndex + 1) + " / " + questions.size());
		}
		else {
			
			AppUtils.showToast(context, "No newer questions", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Show voters of a poll option
	 * @param option Poll option
	 */
	private void showVoters(PollOption option) {
		
		// A fresh dialog view is inflated on each call, and removeAllViews empties the container
		// before voter rows are added.
		@SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.dialog_voters, null);
		LinearLayout votersContainer = (LinearLayout) view.findViewById(R.id.ll_voters_container);
		votersContainer.removeAllViews();
		
		ArrayList<User> voters = new ArrayList<User>();
		// The loop runs over a copy of option.voters.
		voters.addAll(option.voters);
		
		for (User voter: voters) {
				
			@SuppressLint("InflateParams") View voterView = layoutInflater.inflate(R.layout.item_voter, null);
			
			ImageView imageView = (ImageView) voterView.findViewById(R.id.iv_image);
			TextView textView = (TextView) voterView.findViewById(R.id.tv_username);

			// The voter's image value goes through AppUtils.toImageUrl before loading.
			imageLoader.displayImage(context, AppUtils.toImageUrl(voter.getImage()), imageView);
			textView.setText(voter.getUsername());
					
			votersContainer.addView(voterView);
		}
		
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setView(view);
		alertDialog.setNegativeButton("Close", null);
        alertDialog.show();
	}
	
	/**
	 * Handle back button clicks from the action bar
	 */
	public void handleBack() {
		
		// Back first closes an open category drawer; otherwise Home, when present, is asked for
		// screen 0.
		if (filtersDrawer != null && filtersDrawer.isDrawerOpen(Gravity.RIGHT)) {
			
			filtersDrawer.closeDrawer(Gravity.RIGHT);
		}
		else {

	    	Home home = app.getHome();

	    	if (home != null) {
	    		
	    		home.showScreen(0);
	    	}
		}
	}
	
	/**
	 * Screen state information
	 */
	public final static class TouchState
	{
		/**
		 * Thresholds are in the units of MotionEvent.getX, pixels: a drag longer than 300 is a
		 * swipe, and a release less than 20 from the press point counts as a tap.
		 */
		int minSwipeDistance = 300;
		int tapSlop = 20;
		
		float downX = 0;
		float downY = 0;
		float lastX = 0;
		float lastY = 0;
 
		/**
		 * Called on each ACTION_DOWN so values from the previous gesture don't carry over.
		 */
		public void reset() {
			
			downX = 0;
			downY = 0;
			lastX = 0;
			lastY = 0;
		}
	}
	
	/**
	 * Swipe listener for new questions
	 */
	public class TouchHandler implements View.OnTouchListener {

		TouchHandler() {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				
				touchState.reset();

				touchState.downX = event.getX();
		        touchState.downY = event.getY();
			}
	        else if (event.getAction() == MotionEvent.ACTION_UP) {
	        	
	        	// Only the horizontal position is compared on release.
	        	touchState.lastX = event.getX();

	        	// The swipe decision is made during the move events: a visible indicator on
	        	// release means the swipe passed the distance threshold in that direction.
	        	if (swipeLeftIndicator.getVisibility() == View.VISIBLE) {
	        		
		        	showOlderQuestion();
	        	}
	        	else if (swipeRightIndicator.getVisibility() == View.VISIBLE) {
	        		
	        		showNewerQuestion();
	        	}
	        	else {

	        		// Both differences below tapSlop mean the finger moved less than 20 either
	        		// way, e.g. down at 100 and up at 110; performClick then runs the view's click
	        		// handling.
	        		if ((touchState.downX - touchState.lastX) < touchState.tapSlop && 
	        				(touchState.lastX - touchState.downX) < touchState.tapSlop) {
	        			
	        			// Treat this as a click
	        			v.performClick();
	        		}
	        	}

	        	// Both indicators are hidden after every release, so the next gesture starts
	        	// unarmed.
	        	swipeLeftIndicator.setVisibility(View.GONE);
	        	swipeRightIndicator.setVisibility(View.GONE);
	        }
	        else {
	        	
	        	// Every other action, such as ACTION_MOVE, re-evaluates the direction from the
	        	// press point on each event.
	        	boolean canSwipeLeft = true;
	        	boolean canSwipeRight = true;
	        	
	        	float deltaX = 0f;
	        	
	        	// The direction is decided by which side of downX the finger is now: left of it
	        	// means a swipe left, toward older questions.
	        	if (touchState.downX > event.getX()) {

	        		// Swipe left
	        		deltaX = touchState.downX - event.getX();
	        		canSwipeRight = false;
	            }
	            else {
	            
	            	// Swipe right
	            	deltaX = event.getX() - touchState.downX;
	            	canSwipeLeft = false;
	            }

	        	// Example: press at 500, finger now at 150: deltaX is 350, above 300, so the left
	        	// indicator shows; moving back to 300 gives 200 and hides it again.
	        	if (deltaX > touchState.minSwipeDistance) {
	            	
	            	// The indicator is armed either way; releasing then shows the older question
	            	// or tells that there is none.
	            	if (canSwipeLeft) {
	            		
	            		showSwipeLeft();
	            	}
	            	
	            	if (canSwipeRight) {
	            		
	            		showSwipeRight();
	            	}
	            }
	        	else {
	        		
	        		hideSwipeIndicators();
	        	}
	        }
	        
			// Returning false leaves the event unconsumed, so the list still scrolls and receives
			// its item clicks.
			return false;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.questions, menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean processed = true;
		
	    // Three items are handled here; any other id goes to the superclass, whose result is
	    // returned.
	    switch (item.getItemId()) {

	        case R.id.menu_add_question:
	        	
	        	openCreateQuestion();
	        	
	            break;

	        case R.id.menu_add_comment:
	        	
	    		showAddCommentDialog();
	        	
	            break;

	        case R.id.menu_categories:
	        	
	        	toggleCategoryDrawer();

	            break;

            default:
        		processed = super.onOptionsItemSelected(item);
                break;
	    }
	    
		return processed;
	}

	/**
	 * Adapter for displaying question categories
	 */
	public class CategoryAdapter extends BaseAdapter {
		
		/**
		 * Relevant view references
		 */
		class ViewHolder {
			
			TextView title = null;
		}

		/**
		 * List view references 
		 */
		private ViewHolder holder = null;
		
		/**
		 * Entries to display
		 */
		private ArrayList<Category> items = new ArrayList<Category>();
	
		/**
		 * Initiate category values
		 * @param itemEntries Categories fetched from server
		 */
		public CategoryAdapter(ArrayList<Category> itemEntries) {
	
			// The given list itself is kept, not a copy, so changes to categories show after
			// notifyDataSetChanged.
			items = itemEntries;
		}
	
		/**
		 * Get entry count
		 */
		@Override
		public int getCount() {
	
			return this.items.size();
		}
	
		/**
		 * Get entry at supplied index
		 */
		@Override
		public Object getItem(int position) {
			
			return this.items.get(position);
		}
	
		/**
		 * Get selected entry
		 */
		@Override
		public long getItemId(int position) {
			
			// The position serves as row id; the category's own id is not used here.
			return position;
		}
	
		/**
		 * Get item view
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			View rowView = convertView;
	
			if (rowView == null) {

				rowView = layoutInflater.inflate(R.layout.lv_questions_categories_item, null);
				
				// holder is one field for all rows and is reassigned on every getView call, so it
				// always refers to the row being bound.
				holder = new ViewHolder();

				holder.title = (TextView) rowView.findViewById(R.id.tv_questions_categories_item_title);

				rowView.setTag(holder);
			}
			else {
				
				// Display cached list item
				holder = (ViewHolder) rowView.getTag();
			}
			
			Category item = items.get(position);

			int id = item.getId();
			String title = item.getName();
			
			holder.title.setText(title);
			
			// The row whose id equals categoryId gets the pressed background; categoryId starts at
			// 0, the All entry.
			if (id == categoryId) {
				
				rowView.setBackgroundResource(R.drawable.main_nav_item_background_pressed);
			}
			else {

				rowView.setBackgroundResource(R.drawable.main_nav_item_background);
			}
				
			return rowView;
		}
	}
	
	/**
	 * Question category
	 */
	public class Category {

		/** Unique question category index */
		private int id = 0;
		
		/** Category name to display */
		private String name = "";
		
		/**
		 * Create topic category
		 * @param id Category index
		 * @param name Display name
		 */
		public Category(int id, String name) {
			
			setId(id);
			setName(name);
		}
		
		public void setId(int id) {
			
			this.id = id;
		}

		public int getId() {
			
			return this.id;
		}
		
		public void setName(String name) {
			
			this.name = name;
		}

		public String getName() {
			
			return this.name;
		}
	}

	/**
     * {@inheritDoc}
     */
    @Override
	public void onResume() {
	
		super.onResume();

		// The screen is reported as active on resume and as inactive on pause.
		AppUtils.trackActivityState(activity, getClass().getName(), true);
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
	public void onPause() {
	
		super.onPause();

		AppUtils.trackActivityState(activity, getClass().getName(), false);
	}
}
