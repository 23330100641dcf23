/*
 * Shows one event taken from the application's current event, lets the user vote on it and post
 * comments, and lists its comments in pages. onCreate runs initState, bindViews and renderEvent in
 * that order: initState fetches the shared managers and the event, bindViews finds the views and
 * wires the listeners, and renderEvent fills the header, binds the votes and starts loadComments.
 * Fetched comments go into allComments, while shownComments, which the list adapter reads
 * directly, receives them pageSize at a time through showNextComments whenever the scroll view
 * reaches its bottom. Votes change on screen before the server replies and are toggled again if
 * the request fails, whereas a posted comment appears only once the server returns it.
 */
package com.ralrevan.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.ralrevan.api.ApiService;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.ConstrainedWebView;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.ImageViewSquare;
import com.ralrevan.core.ScrollViewWithScrollListener;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.RalreVanDatabaseHelper;
import com.ralrevan.models.Comment;
import com.ralrevan.models.Vote;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for a single event, read from app.currentEvent as a Vote. It shows the event's header,
 * its up/down vote controls and a comments list that grows one page at a time as the user scrolls
 * to the bottom.
 */
@SuppressLint({ "InflateParams", "RtlHardcoded" })
public class EventComments extends AppCompatActivity {
    // Context
    Activity activity;
    Context context;
    // Assigned in onCreate to the screen being created; this class only writes it and never reads
    // it.
    public static EventComments instance;

    // Managers
    RalreVan app;
    ApiService api;
    RalreVanDatabaseHelper messageStore;
    SessionState session;
    ImageHelper imageLoader;

    // Action Bar
    ActionBar actionBar;

    // Inflating views
    LayoutInflater inflater;

    // Resources
    Resources resources;

    // Dialog
    ProgressDialog progressDialog;

    // Event
    Vote event;

    // Default Event Views
    ScrollViewWithScrollListener scrollContainer;
    ProgressBar loadingProgress;
    TextView messageText;
    RelativeLayout votesContainer;
    TextView upvoteText;
    TextView downvoteText;
    RelativeLayout defaultContainer;
    RelativeLayout eventImageContainer;
    ImageViewSquare eventImage;
    ProgressBar eventProgress;
    TextView eventTitle;
    TextView eventContent;
    TextView eventDateTime;
    LinearLayout embedContainer;
    ImageView embedImage;
    ConstrainedWebView embedWebView;
    ImageView videoOverlay;
    ProgressBar embedProgress;
    TextView embedTitle;
    TextView embedContent;
    TextView embedDateTime;
    RelativeLayout eventContainer;

    // Comments
    ArrayList<Comment> allComments = new ArrayList<Comment>();
    ArrayList<Comment> shownComments = new ArrayList<Comment>();
    ListView commentsList;
    CommentAdapter commentsAdapter;
    ProgressBar commentsProgress;
    TextView commentsMessage;
    ImageButton addCommentButton;
    // Number of entries of allComments already copied into shownComments, and therefore the index
    // in allComments where the next page starts.
    int shownCount = 0;
    // Comments added per page. With 25 loaded comments, successive pages bring shownCount to 10,
    // then 20, then 25.
    int pageSize = 10;

    // Dialog
    EditText commentInput;
    // Both are reassigned on each call of showAddCommentDialog, so they always refer to the views
    // of the most recently inflated dialog.
    CheckBox anonymousCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_event_comments);

        instance = this;

        // The order matters: bindViews reads event, which initState sets, to build the adapter,
        // and renderEvent needs the views that bindViews finds.
        initState();
        bindViews();
        renderEvent();
    }

    // Always returns true; onCreate ignores the result.
    private boolean initState() {
        activity = this;
        context = this;
        app = (RalreVan) context.getApplicationContext();
        api = app.getServerApi();
        messageStore = app.getMessageStore();
        session = app.getUserSession();
        imageLoader = new ImageHelper(context);

        // Action bar
        actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme supplies no action bar, so the title,
        // home button and icon are set only when one exists.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Comments");
            Drawable icon = getResources().getDrawable(R.drawable.icon_holo_dark_chat);
            actionBar.setIcon(icon);
        }

        // Inflater
        inflater = activity.getLayoutInflater();

        // Resources
        resources = context.getResources();

        // Dialog
        progressDialog = new ProgressDialog(context);
        // The dialog can be closed with the back key but not by tapping outside it; showError and
        // showCommentsError dismiss it if it is showing.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // Event
        event = app.currentEvent;

        return true;
    }

    private boolean bindViews() {
        scrollContainer = (ScrollViewWithScrollListener) findViewById(R.id.sv_container);
        scrollContainer.setOnScrollListener(new ScrollViewWithScrollListener.ScrollListener() {
            @Override
            public void onScroll(
                    ScrollViewWithScrollListener scrollView,
                    int scrollX,
                    int scrollY,
                    int scrollTop,
                    int scrollBottom
            ) {
                // The last child of the scroll view holds the scrolling content, and diff is how
                // far its bottom lies below the visible bottom edge. For example, a child bottom
                // of 2400 with a height of 800 scrolled to 1600 gives 2400 - 2400 = 0.
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

                // if diff is zero, then the bottom has been reached
                if (diff == 0 && allComments.size() > shownCount) {
                    // Runs once for each scroll event that lands exactly at the bottom while
                    // loaded comments remain unshown; the size check makes nothing happen once
                    // every comment is shown.
                    showNextComments();
                }
            }
        });
        loadingProgress = (ProgressBar) findViewById(R.id.pb_loading);
        messageText = (TextView) findViewById(R.id.tv_message);
        votesContainer = (RelativeLayout) findViewById(R.id.rl_comments_and_votes_container);
        upvoteText = (TextView) findViewById(R.id.tv_event_upvote);
        downvoteText = (TextView) findViewById(R.id.tv_event_downvote);
        defaultContainer = (RelativeLayout) findViewById(R.id.rl_default_container);
        eventImageContainer = (RelativeLayout) findViewById(R.id.rl_event_image_container);
        eventImage = (ImageViewSquare) findViewById(R.id.ivs_event_image);
        eventProgress = (ProgressBar) findViewById(R.id.pb_event_loading);
        eventTitle = (TextView) findViewById(R.id.tv_event_title);
        eventContent = (TextView) findViewById(R.id.tv_event_content);
        eventDateTime = (TextView) findViewById(R.id.tv_event_datetime);
        embedContainer = (LinearLayout) findViewById(R.id.ll_embed_container);
        embedImage = (ImageView) findViewById(R.id.iv_embed);
        embedWebView = (ConstrainedWebView) findViewById(R.id.cwv_embed);
        videoOverlay = (ImageView) findViewById(R.id.iv_video_overlay);
        embedProgress = (ProgressBar) findViewById(R.id.pb_embed);
        embedTitle = (TextView) findViewById(R.id.tv_embed_title);
        embedContent = (TextView) findViewById(R.id.tv_embed_content);
        embedDateTime = (TextView) findViewById(R.id.tv_embed_datetime);

        eventContainer = (RelativeLayout) findViewById(R.id.rl_event_container);
        // Tapping the event header opens its link through openEventLink, which itself ignores a
        // null event or an empty link.
        eventContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEventLink(event);
            }
        });

        // Comments list
        commentsList = (ListView) findViewById(R.id.lv_comments);
        // The adapter is given shownComments itself, so adding to that list and calling
        // notifyDataSetChanged is how new rows appear. The reply count is passed as text, empty
        // without an event, so renderEvent can still show its error.
        commentsAdapter = new CommentAdapter(activity, context, shownComments, event != null ? "" + event.getReplyCount() : "");
        commentsList.setAdapter(commentsAdapter);
        // Non-selectable footer view at the end of the list
        View view = inflater.inflate(R.layout.lv_footer_action_button, null);
        // The null argument is the data object that getItemAtPosition returns for the footer's
        // position.
        commentsList.addFooterView(view, null, false);
        commentsProgress = (ProgressBar) findViewById(R.id.pb_comments_loading);
        commentsMessage = (TextView) findViewById(R.id.tv_comments_message);

        // Add comment button
        addCommentButton = (ImageButton) findViewById(R.id.ibtn_control_add_comment);
        // The button opens the posting dialog at any time, even before the comments have finished
        // loading.
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddCommentDialog();
            }
        });

        return true;
    }

    /**********************************************************************************************/
    /** Render
    /**********************************************************************************************/

    private void renderEvent() {
        // The header starts hidden behind the loading indicator; showEventContent or showError
        // replaces that state before this method returns.
        showEventLoading();

        if (event != null) {
            // The play overlay is hidden first and shown again only in the enabled layout, for an
            // image URL that points to a video site.
            videoOverlay.setVisibility(View.GONE);

            // Image URL
            String imageUrl = event.getImageUrl();
            // A relative image path is made absolute by prefixing the URL_ROOT meta-data value;
            // the path is joined as it is, so any leading slash is kept. Anything that starts with
            // http, including https, is left unchanged.
            if (AppUtils.isNotEmpty(imageUrl) && !imageUrl.startsWith("http")) {
                imageUrl = AppUtils.getMetaDataString(context, "URL_ROOT") + imageUrl;
            }

            // isEnabled picks between two layouts: the embed container, with its own title,
            // content, date and image, or the default container, which shows the same fields in a
            // separate set of views.
            if (event.isEnabled()) {
                // Show event and hide default
                defaultContainer.setVisibility(View.GONE);
                embedContainer.setVisibility(View.VISIBLE);

                // Title
                String title = event.getLabel();
                if (AppUtils.isNotEmpty(title)) {
                    embedTitle.setVisibility(View.VISIBLE);
                    embedTitle.setText(Html.fromHtml(title));
                } else {
                    embedTitle.setVisibility(View.GONE);
                }

                // Content
                String content = event.getTitle();
                if (AppUtils.isNotEmpty(content)) {
                    embedContent.setVisibility(View.VISIBLE);
                    embedContent.setText(Html.fromHtml(content));
                } else {
                    embedContent.setVisibility(View.GONE);
                }

                // Date/time
                String eventDate = event.getSummary();
                if (AppUtils.isNotEmpty(eventDate)) {
                    embedDateTime.setVisibility(View.VISIBLE);
                    embedDateTime.setText(eventDate);
                } else {
                    embedDateTime.setVisibility(View.GONE);
                }

                // Image
                if (AppUtils.isNotEmpty(imageUrl)) {
                    boolean showVideoOverlay = false;
                    // Only the URL text is checked: an image whose address contains youtube.com or
                    // vimeo gets the play overlay drawn on top of it.
                    if (imageUrl.contains("youtube.com") || imageUrl.contains("vimeo")) {
                        showVideoOverlay = true;
                    }
                    videoOverlay.setVisibility(showVideoOverlay ? View.VISIBLE : View.GONE);

                    embedImage.setVisibility(View.VISIBLE);
                    // In this branch the web view is always hidden, and the embed is shown only as
                    // an image.
                    embedWebView.setVisibility(View.GONE);

                    imageLoader.displayImageWithStates(
                            context,
                            imageUrl,
                            embedImage,
                            embedProgress,
                            String.valueOf(event.getUpVotes()),
                            "event"
                    );
                } else {
                    embedImage.setVisibility(View.GONE);
                }
            } else {
                // Show default and hide event
                defaultContainer.setVisibility(View.VISIBLE);
                embedContainer.setVisibility(View.GONE);

                // Image
                if (AppUtils.isNotEmpty(imageUrl)) {
                    eventImageContainer.setVisibility(View.VISIBLE);
                    eventImage.setVisibility(View.VISIBLE);

                    imageLoader.displayImageWithStates(
                            context,
                            imageUrl,
                            eventImage,
                            eventProgress,
                            String.valueOf(event.getUpVotes()),
                            "event"
                    );
                } else {
                    eventImageContainer.setVisibility(View.GONE);
                    eventImage.setVisibility(View.GONE);
                }

                // Title
                String title = event.getLabel();
                if (AppUtils.isNotEmpty(title)) {
                    eventTitle.setVisibility(View.VISIBLE);
                    eventTitle.setText(Html.fromHtml(title));
                } else {
                    eventTitle.setVisibility(View.GONE);
                }

                // Content
                String content = event.getTitle();
                if (AppUtils.isNotEmpty(content)) {
                    eventContent.setVisibility(View.VISIBLE);
                    eventContent.setText(Html.fromHtml(content));
                } else {
                    eventContent.setVisibility(View.GONE);
                }

                // Date/time
                String eventDate = event.getSummary();
                if (AppUtils.isNotEmpty(eventDate)) {
                    eventDateTime.setVisibility(View.VISIBLE);
                    eventDateTime.setText(eventDate);
                } else {
                    eventDateTime.setVisibility(View.GONE);
                }
            }

            // Votes are bound before the header becomes visible. Comments load only on this path,
            // because loadComments reads fields of the event and needs it to be non-null.
            bindVotes();
            showEventContent();

            // Finally load event comments
            loadComments();
        } else {
            // There was an error showing the event
            showError("Couldn't get the event, please try again");
        }
    }

    private void loadComments() {
        // Sets the paging cursor back to the start, so the showNextComments call made after the
        // response copies from index 0 of allComments.
        shownCount = 0;

        // Show loading
        showCommentsLoading();

        // The result arrives later through the ApiCallback; its onResponse calls super first, then
        // fills allComments and shows the first page.
        api.getComments(activity, event.getTotal(), event.getReplyCount(), new ApiCallback() {
            @Override
            public void onResponse(String url, JSONObject response, String error) {
                super.onResponse(url, response, error);

                // Parsing happens only when the error text is empty and the response has a data
                // field. data holds a JSON array, read as a string and parsed again.
                if (!AppUtils.isNotEmpty(error)) {
                    if (response != null && AppUtils.hasValue(response, "data")) {
                        try {
                            String rootUrl = AppUtils.getMetaDataString(context, "URL_ROOT");

                            // Because data is read with getString and parsed again, both a JSON
                            // array value and an array encoded inside a string are accepted.
                            JSONArray commentsArray = new JSONArray(response.getString("data"));

                            for (int i = 0; i < commentsArray.length(); i++) {
                                JSONObject commentObject = commentsArray.getJSONObject(i);

                                Comment newComment = new Comment();

                                /**************************************************************************/
                                /** Build the comment using all the key/values we have in this point
                                 /**************************************************************************/

                                if (AppUtils.hasValue(commentObject, "id")) {
                                    newComment.setId(String.valueOf(commentObject.getInt("id")));
                                }
                                if (AppUtils.hasValue(commentObject, "user")) {
                                    newComment.setUserId(String.valueOf(commentObject.getInt("user")));
                                }
                                if (AppUtils.hasValue(commentObject, "comment")) {
                                    newComment.setComment(commentObject.getString("comment"));
                                }
                                if (AppUtils.hasValue(commentObject, "username")) {
                                    newComment.setUsername(commentObject.getString("username"));
                                }
                                if (AppUtils.hasValue(commentObject, "score")) {
                                    newComment.setScore(commentObject.getInt("score"));
                                }
                                if (AppUtils.hasValue(commentObject, "upclass")) {
                                    newComment.setUpClass(commentObject.getString("upclass"));
                                }
                                if (AppUtils.hasValue(commentObject, "downclass")) {
                                    newComment.setDownClass(commentObject.getString("downclass"));
                                }
                                if (AppUtils.hasValue(commentObject, "link")) {
                                    String link = commentObject.getString("link");

                                    // One leading slash is removed before the value is appended to
                                    // rootUrl, so a link of "/a/b" becomes rootUrl followed by
                                    // "a/b". Images below get the same treatment.
                                    if (link.startsWith("/")) {
                                        link = link.substring(1);
                                    }

                                    newComment.setLink(rootUrl + link);
                                }
                                if (AppUtils.hasValue(commentObject, "image")) {
                                    String image = commentObject.getString("image");

                                    if (image.startsWith("/")) {
                                        image = image.substring(1);
                                    }

                                    newComment.setImage(rootUrl + image);
                                }
                                if (AppUtils.hasValue(commentObject, "date")) {
                                    newComment.setDate(commentObject.getString("date"));
                                }
                                if (AppUtils.hasValue(commentObject, "datetime")) {
                                    newComment.setDateTime(commentObject.getString("datetime"));
                                }

                                // Add the new comment
                                allComments.add(newComment);
                            }

                            // Clearing error after a complete parse keeps the toast below from
                            // appearing.
                            error = "";
                        } catch (Exception e)  {
                            e.printStackTrace();

                            // If parsing fails partway, the comments added before the bad element
                            // stay in allComments and are still shown, and any server error text
                            // is replaced by this single message.
                            error = "Couldn't get event comments, please try again";
                        }
                    }
                }

                // Show next comments
                showNextComments();

                // If there is any error, raise the alert
                if (AppUtils.isNotEmpty(error)) {
                    AppUtils.showToast(context, error, Toast.LENGTH_LONG);
                }
            }
        });
    }

    private void showNextComments() {
        // Adds at most pageSize items starting at shownCount and skips indexes past the end of
        // allComments. With 25 comments and shownCount at 20, indexes 20 to 24 are added and
        // shownCount becomes 25.
        int maxShownCommentsCount = shownCount + pageSize;

        for (int i = shownCount; i < maxShownCommentsCount; i++) {
            if (i < allComments.size()) {
                shownComments.add(allComments.get(i));
                shownCount++;
            }
        }

        // The adapter is refreshed even when nothing was added, which also rechecks whether the
        // empty message should show.
        refreshComments();
    }

    // Shared by paging and posting. shownComments is the adapter's own list, so
    // notifyDataSetChanged is what makes additions visible in the list.
    private void refreshComments() {
        // Update the adapter
        commentsAdapter.notifyDataSetChanged();

        // Show the comments if we have any already
        if (shownComments.size() > 0) {
            showComments();
        } else {
            // With nothing shown, the list is replaced by this message; this also covers a failed
            // load.
            showCommentsError("There are no comments");
        }
    }

    private void onCommentAdded() {
    }

    private void bindVotes() {
        // The controls are set up only when karma is above zero; otherwise votesContainer keeps
        // whatever visibility the layout gives it.
        if (event.getKarma() > 0) {
            votesContainer.setVisibility(View.VISIBLE);

            try {
                // The vote glyphs use an icon typeface. If loading it throws, the stack trace is
                // printed and the view keeps its current typeface.
                upvoteText.setTypeface(AppUtils.getIconTypeface(context));
            } catch (Exception e) { e.printStackTrace(); }
            // The color follows the event's current state: the upvote color when it is up,
            // otherwise the neutral white. The down control below uses the same rule with isDown.
            int upvoteTextColor = event.isUp() ? R.color.upvote : R.color.novote_white;
            upvoteText.setTextColor(resources.getColor(upvoteTextColor));
            // The event is stored as the view's tag and read back in the click handler, so each
            // click acts on the Vote that was bound.
            upvoteText.setTag(event);
            upvoteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleUpvote((Vote) v.getTag());
                }
            });

            try {
                downvoteText.setTypeface(AppUtils.getIconTypeface(context));
            } catch (Exception e) { e.printStackTrace(); }
            int downvoteTextColor = event.isDown() ? R.color.downvote : R.color.novote_white;
            downvoteText.setTextColor(resources.getColor(downvoteTextColor));
            downvoteText.setTag(event);
            downvoteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDownvote((Vote) v.getTag());
                }
            });
        }
    }

    // Calling bindVotes again repaints both colors from the event's current state and attaches
    // fresh click listeners.
    private void refreshVotes() {
        bindVotes();
    }

    private void showAddCommentDialog() {
        // A fresh view is inflated for every dialog, and the commentInput and anonymousCheckBox
        // fields are pointed at it.
        View dialogView = inflater.inflate(R.layout.dialog_add_comment, null);
        commentInput = (EditText) dialogView.findViewById(R.id.et_comment_input);
        anonymousCheckBox = (CheckBox) dialogView.findViewById(R.id.cb_comment_anonymous);
        // The checkbox is hidden but is still read when posting, so the user cannot change the
        // value it reports.
        anonymousCheckBox.setVisibility(View.GONE);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Post comment");
        dialog.setView(dialogView);

        // Both buttons start with null listeners, and the Post click is replaced in onShow. A
        // builder listener would close the dialog on every click; with this setup, empty input
        // only shows a toast and the dialog stays open.
        dialog.setPositiveButton("Post", null);
        dialog.setNegativeButton("Cancel", null);

        final AlertDialog alertDialog = dialog.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // getButton returns the button only once the dialog has been shown, which is why
                // the click handler is attached inside onShow.
                Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String commentText = commentInput.getText().toString().trim();

                        if (AppUtils.isNotEmpty(commentText)) {
                            boolean isAnonymous = anonymousCheckBox.isChecked();

                            postComment(event, commentText, isAnonymous);

                            // The dialog closes as soon as the request is sent, before the server
                            // answers; a failure is reported later as a toast.
                            dialog.dismiss();
                        } else {
                            AppUtils.showToast(context, "Please enter your comment", Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        });

        // Show dialog
        alertDialog.show();
    }

    /**********************************************************************************************/
    /** Control IO
    /**********************************************************************************************/

    private void openEventLink(Vote event) {
        if (event != null && AppUtils.isNotEmpty(event.getLink())) {
            String link = event.getLink();

            // Links that contain activity::topics stay inside the app: a positive up-vote count is
            // stored as the session's page index, Home switches to screen 2 and this screen
            // closes.
            if (link.contains("activity::topics")) {
                if (event.getUpVotes() > 0) {
                    session.setPageIndex(event.getUpVotes());
                }

                // Go to topics and finish this activity
                Home.instance.showScreen(2);
                finish();
            } else {
                // Standard link
                if (!link.startsWith("http")) {
                    // Prepend the protocol when it is missing
                    link = "http://" + link;
                }

                // ACTION_VIEW hands the link to whichever installed app handles it, such as a
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
        }
    }

    private void postComment(Vote currentVote, String commentText, boolean isAnonymous) {
        // Posting requires an event with a total above zero and non-empty text. Each failed check
        // shows its own toast and sends nothing.
        if (currentVote != null && currentVote.getTotal() > 0) {
            if (AppUtils.isNotEmpty(commentText)) {
                api.addComment(
                        activity,
                        currentVote.getReplyCount(),
                        currentVote.getTotal(),
                        commentText,
                        isAnonymous,
                        new ApiCallback() {
                            @Override
                            public void onResponse(String url, JSONObject response, String error) {
                                super.onResponse(url, response, error);

                                String message = "";

                                // Every failure path sets the same message. The toast at the end
                                // is shown after every reply, with an empty message when the post
                                // succeeds.
                                if (AppUtils.isNotEmpty(error)) {
                                    message = "There was a post sending your comment, please try again";
                                } else {
                                    if (response != null && AppUtils.hasValue(response, "data")) {
                                        try {
                                            // data is converted to text and parsed again, so it
                                            // may arrive either as an object or as JSON encoded
                                            // inside a string.
                                            JSONObject commentObject = new JSONObject(response.get("data").toString());
                                            String rootUrl = AppUtils.getMetaDataString(context, "URL_ROOT");

                                            Comment newComment = new Comment();

                                            // A reply without an id is treated as a failure, and
                                            // nothing is added to the lists.
                                            if (AppUtils.hasValue(commentObject, "id")) {

                                                /**************************************************************************/
                                                /** Build the comment using all the key/values we have in this point
                                                /**************************************************************************/

                                                newComment.setId(String.valueOf(commentObject.getInt("id")));

                                                if (AppUtils.hasValue(commentObject, "user")) {
                                                    newComment.setUserId(String.valueOf(commentObject.getInt("user")));
                                                }
                                                if (AppUtils.hasValue(commentObject, "comment")) {
                                                    newComment.setComment(commentObject.getString("comment"));
                                                }
                                                if (AppUtils.hasValue(commentObject, "username")) {
                                                    newComment.setUsername(commentObject.getString("username"));
                                                }
                                                if (AppUtils.hasValue(commentObject, "score")) {
                                                    newComment.setScore(commentObject.getInt("score"));
                                                }
                                                if (AppUtils.hasValue(commentObject, "upclass")) {
                                                    newComment.setUpClass(commentObject.getString("upclass"));
                                                }
                                                if (AppUtils.hasValue(commentObject, "downclass")) {
                                                    newComment.setDownClass(commentObject.getString("downclass"));
                                                }
                                                if (AppUtils.hasValue(commentObject, "link")) {
                                                    String link = commentObject.getString("link");

                                                    if (link.startsWith("/")) {
                                                        link = link.substring(1);
                                                    }

                                                    newComment.setLink(rootUrl + link);
                                                }
                                                if (AppUtils.hasValue(commentObject, "image")) {
                                                    String image = commentObject.getString("image");

                                                    if (image.startsWith("/")) {
                                                        image = image.substring(1);
                                                    }

                                                    newComment.setImage(rootUrl + image);
                                                }
                                                if (AppUtils.hasValue(commentObject, "date")) {
                                                    newComment.setDate(commentObject.getString("date"));
                                                }
                                                if (AppUtils.hasValue(commentObject, "datetime")) {
                                                    newComment.setDateTime(commentObject.getString("datetime"));
                                                }

                                                // Add the comment to the full list
                                                // and also to the shown comments list
                                                allComments.add(0, newComment);
                                                shownComments.add(0, newComment);
                                                shownCount++;

                                                // Clear text field and refresh comments
                                                // with the new one now added
                                                commentInput.setText("");
                                                refreshComments();

                                                onCommentAdded();
                                            } else {
                                                message = "There was a post sending your comment, please try again";
                                            }
                                        } catch (Exception e)  {
                                            e.printStackTrace();

                                            message = "There was a post sending your comment, please try again";
                                        }
                                    } else {
                                        message = "There was a post sending your comment, please try again";
                                    }
                                }

                                AppUtils.showToast(context, message, Toast.LENGTH_LONG);
                            }
                        }
                );
            } else {
                // Needs comment text
                AppUtils.showToast(context, "Please enter your comment", Toast.LENGTH_LONG);
            }
        } else {
            // Invalid current model
            AppUtils.showToast(context, "There was a problem posting your comment, please try again", Toast.LENGTH_LONG);
        }
    }

    private void toggleUpvote(Vote event) {
        // The vote changes locally first: an active up vote is cleared with toggle, otherwise up
        // is applied, and refreshVotes repaints immediately without waiting for the server.
        if (event != null) {
            // Toggle/up the vote
            if (event.isUp()) {
                event.toggle();
            } else {
                event.up();
            }
            refreshVotes();

            // Call the API
            api.upvote(
                    activity,
                    event.getKarma(),
                    event.getUpVotes(),
                    new ApiCallback() {
                        @Override
                        public void onResponse(String url, JSONObject response, String error) {
                            // The reply counts as a success only when the error text is empty and
                            // a data field is present. Anything else shows a toast, calls toggle
                            // once on the same Vote and repaints; on success the local state
                            // simply stays.
                            if (AppUtils.isNotEmpty(error) || response == null || !AppUtils.hasValue(response, "data")) {
                                AppUtils.showToast(context, "There was a problem contacting the server, please try again", Toast.LENGTH_LONG);

                                // Toggle back
                                event.toggle();
                                refreshVotes();
                            }
                        }
                    }
            );
        }
    }

    private void toggleDownvote(Vote event) {
        // Mirrors toggleUpvote using isDown and down, and sends the same karma and up-vote values
        // through downvote.
        if (event != null) {
            // Toggle/down the vote
            if (event.isDown()) {
                event.toggle();
            } else {
                event.down();
            }
            refreshVotes();

            // Call the API
            api.downvote(
                    activity,
                    event.getKarma(),
                    event.getUpVotes(),
                    new ApiCallback() {
                        @Override
                        public void onResponse(String url, JSONObject response, String error) {
                            // The same success test as for up votes; on failure toggle is called
                            // once and the controls are repainted.
                            if (AppUtils.isNotEmpty(error) || response == null || !AppUtils.hasValue(response, "data")) {
                                AppUtils.showToast(context, "There was a problem contacting the server, please try again", Toast.LENGTH_LONG);

                                // Toggle back
                                event.toggle();
                                refreshVotes();
                            }
                        }
                    }
            );
        }
    }

    /**********************************************************************************************/
    /** View Control
     /**********************************************************************************************/

    private void showEventContent() {
        // Like the other view helpers, this checks every view for null before changing it.
        if (eventContainer != null) {
            eventContainer.setVisibility(View.VISIBLE);
        }

        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }

        if (messageText != null) {
            messageText.setVisibility(View.GONE);
        }
    }

    private void showEventLoading() {
        if (eventContainer != null) {
            eventContainer.setVisibility(View.GONE);
        }

        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
        }

        if (messageText != null) {
            messageText.setVisibility(View.GONE);
        }
    }

    private void showError(String error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // An empty error only closes the progress dialog and leaves every view as it is.
        if (AppUtils.isNotEmpty(error)) {
            if (eventContainer != null) {
                eventContainer.setVisibility(View.GONE);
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

    private void showComments() {
        if (commentsList != null) {
            commentsList.setVisibility(View.VISIBLE);
        }

        if (commentsProgress != null) {
            commentsProgress.setVisibility(View.GONE);
        }

        if (commentsMessage != null) {
            commentsMessage.setVisibility(View.GONE);
        }
    }

    private void showCommentsLoading() {
        // Hides the list while the first page loads; refreshComments ends this state through
        // showComments or showCommentsError.
        if (commentsList != null) {
            commentsList.setVisibility(View.GONE);
        }

        if (commentsProgress != null) {
            commentsProgress.setVisibility(View.VISIBLE);
        }

        if (commentsMessage != null) {
            commentsMessage.setVisibility(View.GONE);
        }
    }

    private void showCommentsError(String error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (AppUtils.isNotEmpty(error)) {
            // Reached from refreshComments whenever no comment is shown, replacing the list and
            // spinner with the message text.
            if (commentsList != null) {
                commentsList.setVisibility(View.GONE);
            }

            if (commentsProgress != null) {
                commentsProgress.setVisibility(View.GONE);
            }

            if (commentsMessage != null) {
                commentsMessage.setText(error);
                commentsMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /*************************************************************************/
    /** Menu items (ActionBar).
    /*************************************************************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // The action bar's up button closes this screen and reports the item as handled; every
            // other item goes to the superclass.
            case android.R.id.home:
                finish();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);

                break;
        }

        return result;
    }

    /*************************************************************************/
    /** Activity lifecycle.
    /*************************************************************************/

    @Override
    public void onResume() {
        super.onResume();

        // Passes true to AppUtils.trackActivity on resume and false on pause.
        AppUtils.trackActivity(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();

        AppUtils.trackActivity(this, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
