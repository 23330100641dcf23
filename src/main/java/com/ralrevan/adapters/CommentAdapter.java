/*
 * Binds a list of Comment objects to ListView rows. Each row is indented and coloured by reply
 * depth and shows the avatar, text, points, date, reply count, and reply and vote controls. Reply
 * and replies-toggle taps go to whichever of the Questions, MeetupComments or ProfileComments
 * screens matches threadId. Votes change the Comment at once and redraw the list, then call the
 * API and undo with clearVote if the server answer lacks data. Long-pressing one's own comment
 * opens a confirmation dialog; its Delete button sends the delete request and, on success, removes
 * the comment's children through AppUtils and then the comment itself.
 */
package com.ralrevan.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.SessionState;
import com.ralrevan.fragments.MeetupComments;
import com.ralrevan.fragments.ProfileComments;
import com.ralrevan.fragments.Questions;
import com.ralrevan.models.Comment;
import com.ralrevan.views.ProfileDetails;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The lint warning about concatenated text in setText is suppressed for labels such as the points
 * text built below.
 */
@SuppressLint({"SetTextI18n"})
public class CommentAdapter
  extends BaseAdapter
{
  Activity activity;
  Context context;
  RalreVan app;
  SessionState session;
  ImageHelper imageLoader;
  LayoutInflater inflater;
  Resources resources;
  // Holds the most recently bound row's holder and is reassigned on every getView call, so the
  // click listeners take their comment from view tags or captured finals instead.
  CommentViewHolder viewHolder;
  // Fifteen level colours, filled once in the constructor; getView picks one by level modulo 15.
  int[] levelColors;
  // The constructor replaces this with the caller's list itself, not a copy, so deletions made
  // here are visible to the caller, and the caller's changes need notifyDataSetChanged to show.
  ArrayList<Comment> comments = new ArrayList();
  boolean showIndent = true;
  // Comments at this level or below get no indent.
  int baseLevel = 1;
  // Chooses the screen that receives reply and toggle taps ("topic", "meetup" or "profile") and is
  // sent with every vote and delete request.
  String threadId = "";
  
  // Lets the anonymous callbacks below call notifyDataSetChanged on this adapter.
  BaseAdapter selfAdapter = this;
  
  public CommentAdapter(Activity _activity, Context _context, ArrayList<Comment> _comments, String threadId)
  {
    this.activity = _activity;
    this.context = _context;
    // The context's application must be RalreVan, or this cast throws ClassCastException.
    this.app = ((RalreVan)_context.getApplicationContext());
    this.session = this.app.getUserSession();
    this.imageLoader = new ImageHelper(_context);
    this.inflater = _activity.getLayoutInflater();
    this.resources = _context.getResources();
    this.comments = _comments;
    this.threadId = threadId;
    
    this.levelColors = new int[] {this.resources.getColor(R.color.comment_level_1), this.resources.getColor(R.color.comment_level_2), this.resources.getColor(R.color.comment_level_3), this.resources.getColor(R.color.comment_level_4), this.resources.getColor(R.color.comment_level_5), this.resources.getColor(R.color.comment_level_6), this.resources.getColor(R.color.comment_level_7), this.resources.getColor(R.color.comment_level_8), this.resources.getColor(R.color.comment_level_9), this.resources.getColor(R.color.comment_level_10), this.resources.getColor(R.color.comment_level_11), this.resources.getColor(R.color.comment_level_12), this.resources.getColor(R.color.comment_level_13), this.resources.getColor(R.color.comment_level_14), this.resources.getColor(R.color.comment_level_15) };
  }
  
  @Override
  public int getCount()
  {
    return this.comments.size();
  }
  
  @Override
  public Object getItem(int position)
  {
    return this.comments.get(position);
  }
  
  @Override
  public long getItemId(int position)
  {
    // The row position serves as the id, so ids shift when comments are deleted.
    return position;
  }
  
  @Override
  public View getView(final int position, View view, ViewGroup parent)
  {
    if (view == null)
    {
      // A new row caches its child views in a holder kept as the view's tag, so recycled rows skip
      // findViewById.
      this.viewHolder = new CommentViewHolder();
      view = this.inflater.inflate(R.layout.lv_comments_item, parent, false);
      
      this.viewHolder.container = ((RelativeLayout)view.findViewById(R.id.rl_comment_container));
      this.viewHolder.innerContainer = ((LinearLayout)view.findViewById(R.id.ll_inner_container));
      this.viewHolder.levelIndicator = ((LinearLayout)view.findViewById(R.id.ll_level_indicator));
      this.viewHolder.commentImage = ((ImageView)view.findViewById(R.id.iv_comment_image));
      this.viewHolder.loadingBar = ((ProgressBar)view.findViewById(R.id.pb_comment_loading));
      this.viewHolder.usernameView = ((TextView)view.findViewById(R.id.tv_comment_username));
      this.viewHolder.contentView = ((TextView)view.findViewById(R.id.tv_comment_content));
      this.viewHolder.datetimeView = ((TextView)view.findViewById(R.id.tv_comment_datetime));
      this.viewHolder.repliesContainer = ((LinearLayout)view.findViewById(R.id.ll_comment_replies_count_container));
      this.viewHolder.repliesIcon = ((TextView)view.findViewById(R.id.tv_comment_replies_icon));
      this.viewHolder.repliesCountView = ((TextView)view.findViewById(R.id.tv_comment_replies_count));
      this.viewHolder.replyView = ((TextView)view.findViewById(R.id.tv_comment_reply));
      this.viewHolder.upvoteView = ((TextView)view.findViewById(R.id.tv_comment_upvote));
      this.viewHolder.downvoteView = ((TextView)view.findViewById(R.id.tv_comment_downvote));
      this.viewHolder.pointsView = ((TextView)view.findViewById(R.id.tv_comment_points));
      
      view.setTag(this.viewHolder);
    }
    else
    {
      this.viewHolder = ((CommentViewHolder)view.getTag());
      
      // A recycled row drops the previous comment's bitmap, so that image is not shown while this
      // comment's image loads.
      this.viewHolder.commentImage.setImageBitmap(null);
    }
    final Comment comment = this.comments.get(position);
    if (this.showIndent)
    {
      int commentLevel = comment.getLevel();
      // Example: level 1 uses index 1 (comment_level_2), level 15 wraps to index 0, and level 16
      // to index 1.
      int levelColor = this.levelColors[(commentLevel % this.levelColors.length)];
      this.viewHolder.levelIndicator.setBackgroundColor(levelColor);
      
      // The 3 dp step is rounded to whole pixels; at density 2.0 it is 6 px per level.
      float scale = this.resources.getDisplayMetrics().density;
      float movePx = 3.0F;
      // Indent nested replies relative to the base level
      int levelIdentifier = commentLevel - this.baseLevel >= 0 ? commentLevel - this.baseLevel : 0;
      // Example at density 2.0 with baseLevel 1 and level 4: the step is (int)(3*2+0.5) = 6 px,
      // and 3 levels give an 18 px left margin; level 1 or 0 gives 0.
      int marginLeft = (int)(movePx * scale + 0.5F) * levelIdentifier;
      
      // New layout params are set on every bind, so a recycled row does not keep the margin of its
      // previous comment.
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(marginLeft, 0, 0, 0);
      this.viewHolder.innerContainer.setLayoutParams(layoutParams);
      
      // Indented rows pad the level bar by one step; rows with no margin get no padding.
      this.viewHolder.levelIndicator.setPadding(marginLeft > 0 ? (int)(movePx * scale + 0.5F) : 0, 0, 0, 0);
    }
    // ImageHelper loads the comment's image into the row, given the loading bar and the comment
    // id.
    this.imageLoader.displayImageWithStates(this.context, comment.getImage(), this.viewHolder.commentImage, this.viewHolder.loadingBar, comment.getId(), "comment");
    
    // The comment is read back from the tag at click time, so a recycled image view opens the
    // profile of the comment it now shows.
    this.viewHolder.commentImage.setTag(comment);
    this.viewHolder.commentImage.setClickable(true);
    this.viewHolder.commentImage.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Comment comment = (Comment)view.getTag();
        if ((CommentAdapter.this.activity != null) && (comment != null))
        {
          String username = comment.getUsername();
          // An empty username or "anonymous", in any letter case, opens nothing.
          if ((AppUtils.isNotEmpty(username)) && (!username.equalsIgnoreCase("anonymous")))
          {
            Intent fulldetails = new Intent(CommentAdapter.this.context, ProfileDetails.class);
            fulldetails.putExtra("USER_USERNAME", username);
            CommentAdapter.this.activity.startActivity(fulldetails);
          }
        }
      }
    });
    this.viewHolder.usernameView.setText(comment.getUsername());
    // The comment body is rendered as HTML; null or empty text shows as empty.
    this.viewHolder.contentView.setText((comment.getComment() != null) && (!comment.getComment().isEmpty()) ? Html.fromHtml(comment.getComment()) : "");
    // Example: score 1 gives "1 point", 0 gives "0 points", and -2 gives "-2 points".
    this.viewHolder.pointsView.setText(String.valueOf(comment.getScore()) + " point" + (comment.getScore() != 1 ? "s" : ""));
    this.viewHolder.datetimeView.setText(comment.getDateTime());
    
    int repliesCount = comment.getChildren().size();
    try
    {
      // A typeface failure is printed and the view keeps its current font; the three other icon
      // views below do the same.
      this.viewHolder.repliesIcon.setTypeface(AppUtils.getIconTypeface(this.context));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.viewHolder.repliesCountView.setText(String.valueOf(repliesCount));
    // The replies toggle is shown only when children exist.
    this.viewHolder.repliesContainer.setVisibility(repliesCount > 0 ? View.VISIBLE : View.GONE);
    this.viewHolder.repliesContainer.setTag(comment);
    this.viewHolder.repliesContainer.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Comment comment = (Comment)view.getTag();
        try
        {
          // Only the screen of this list's thread receives the call; the others may still hold a
          // live instance.
          if (Questions.instance != null && threadId.equals("topic")) {
            // The position captured from getView is passed on as the row index.
            Questions.instance.toggleReplies(comment, position);
          }
          if (MeetupComments.instance != null && threadId.equals("meetup")) {
            MeetupComments.instance.toggleReplies(comment, position);
          }
          if (ProfileComments.instance != null && threadId.equals("profile")) {
            ProfileComments.instance.toggleReplies(comment, position);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    });
    try
    {
      this.viewHolder.replyView.setTypeface(AppUtils.getIconTypeface(this.context));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.viewHolder.replyView.setTag(comment);
    this.viewHolder.replyView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Comment comment = (Comment)view.getTag();
        try
        {
          if (Questions.instance != null && threadId.equals("topic")) {
            Questions.instance.showReplyDialog(comment, position);
          }
          if (MeetupComments.instance != null && threadId.equals("meetup")) {
            MeetupComments.instance.showReplyDialog(comment, position);
          }
          if (ProfileComments.instance != null && threadId.equals("profile")) {
            // The profile screen opens its comment dialog here rather than a reply dialog.
            ProfileComments.instance.showCommentDialog(comment, position);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    });
    try
    {
      this.viewHolder.upvoteView.setTypeface(AppUtils.getIconTypeface(this.context));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // The arrow colour shows the current vote state; it is read again on every bind, so the redraw
    // after a vote updates it.
    this.viewHolder.upvoteView.setTextColor(this.resources.getColor(comment.hasUpClass() ? R.color.upvote : R.color.novote_white));
    this.viewHolder.upvoteView.setTag(comment);
    this.viewHolder.upvoteView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The vote handlers use the comment captured for this bind rather than the view tag.
        CommentAdapter.this.upvoteComment(comment);
      }
    });
    try
    {
      this.viewHolder.downvoteView.setTypeface(AppUtils.getIconTypeface(this.context));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.viewHolder.downvoteView.setTextColor(this.resources.getColor(comment.hasDownClass() ? R.color.downvote : R.color.novote_white));
    this.viewHolder.downvoteView.setTag(comment);
    this.viewHolder.downvoteView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        CommentAdapter.this.downvoteComment(comment);
      }
    });
    this.viewHolder.container.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        // Deletion is offered only on the author's own comment, matched by user id against the
        // session; both paths return false, so the long click is not consumed.
        if (comment.getUserId().equals(CommentAdapter.this.session.resolveUserId(CommentAdapter.this.context)))
        {
          CommentAdapter.this.confirmDeleteComment(comment, position);
          return false;
        }
        return false;
      }
    });
    // The Questions touch handler is set on every row while a Questions instance with a handler
    // exists, whatever threadId is.
    if ((Questions.instance != null) && (Questions.instance.touchHandler != null)) {
      this.viewHolder.container.setOnTouchListener(Questions.instance.touchHandler);
    }
    return view;
  }
  
  // The comment changes locally and the list redraws first, then the request is sent; success
  // means no error string and a response JSON holding "data".
  private void upvoteComment(final Comment comment)
  {
    if (comment != null)
    {
      // Pressing up again on an upvoted comment toggles it; otherwise the comment is upvoted.
      if (comment.hasUpClass()) {
        comment.clearVote();
      } else {
        comment.upvote();
      }
      this.selfAdapter.notifyDataSetChanged();
      
      this.app.getServerApi().upvoteComment(this.activity, this.threadId, comment.getId(), new ApiCallback()
      {
        @Override
        public void onResponse(String endpoint, JSONObject json, String error)
        {
          boolean success = false;
          if (AppUtils.isNotEmpty(error)) {
            Log.e("upvoteComment()", error);
          } else if (json != null) {
            try
            {
              if (AppUtils.hasValue(json, "data")) {
                success = true;
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          if (!success)
          {
            AppUtils.showToast(CommentAdapter.this.context, "There was a problem contacting the server, please try again", Toast.LENGTH_LONG);
            // Rollback uses clearVote whichever branch was taken, so a failed vote from a
            // neutral state may not return exactly to it.
            comment.clearVote();
            CommentAdapter.this.selfAdapter.notifyDataSetChanged();
          }
        }
      });
    }
  }
  
  private void downvoteComment(final Comment comment)
  {
    if (comment != null)
    {
      // Mirrors upvote: pressing down again toggles, otherwise the comment is downvoted.
      if (comment.hasDownClass()) {
        comment.clearVote();
      } else {
        comment.downvote();
      }
      this.selfAdapter.notifyDataSetChanged();
      
      // The request follows the local change, with the same success rule and rollback as
      // upvoteComment.
      this.app.getServerApi().downvoteComment(this.activity, this.threadId, comment.getId(), new ApiCallback()
      {
        @Override
        public void onResponse(String endpoint, JSONObject json, String error)
        {
          boolean success = false;
          if (AppUtils.isNotEmpty(error)) {
            Log.e("downvoteComment()", error);
          } else if (json != null) {
            try
            {
              if (AppUtils.hasValue(json, "data")) {
                success = true;
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          if (!success)
          {
            AppUtils.showToast(CommentAdapter.this.context, "There was a problem contacting the server, please try again", Toast.LENGTH_LONG);
            comment.clearVote();
            CommentAdapter.this.selfAdapter.notifyDataSetChanged();
          }
        }
      });
    }
  }
  
  // Unlike voting, nothing changes locally until the server answers, and the list is edited only
  // when "data" is present and true.
  public void deleteComment(final Comment comment, final int position)
  {
    if (comment != null) {
      this.app.getServerApi().deleteComment(this.activity, this.threadId, comment.getId(), new ApiCallback()
      {
        @Override
        public void onResponse(String endpoint, JSONObject json, String error)
        {
          boolean success = false;
          if (AppUtils.isNotEmpty(error))
          {
            Log.e("Error", error);
          }
          else if (json != null)
          {
            try
            {
              // json.getBoolean throws if "data" is not a boolean; the catch leaves success false,
              // so the failure toast is shown.
              if ((AppUtils.hasValue(json, "data")) && (json.getBoolean("data")))
              {
                // The children are removed first through AppUtils.removeAllRecursive, then the
                // comment itself, matched by id ignoring case.
                AppUtils.removeAllRecursive(comment.getChildren(), CommentAdapter.this.comments);
                for (Comment cm : CommentAdapter.this.comments) {
                  if (cm.getId().equalsIgnoreCase(comment.getId()))
                  {
                    CommentAdapter.this.comments.remove(cm);
                    // Stopping right after remove keeps the for-each loop from going on over a
                    // list it has just changed, which can throw ConcurrentModificationException.
                    break;
                  }
                }
                CommentAdapter.this.selfAdapter.notifyDataSetChanged();
                success = true;
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          if (success) {
            AppUtils.showToast(CommentAdapter.this.context, "Comment deleted", Toast.LENGTH_LONG);
          } else {
            AppUtils.showToast(CommentAdapter.this.context, "There was a problem deleting the comment, please try again", Toast.LENGTH_LONG);
          }
        }
      });
    }
  }
  
  // Deletion happens only through the Delete button; Cancel has no listener and just closes the
  // dialog.
  private void confirmDeleteComment(final Comment comment, final int position)
  {
    if (comment != null)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
      builder.setTitle("Delete comment");
      builder.setMessage("Delete this comment?");
      builder.setPositiveButton("Delete", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          CommentAdapter.this.deleteComment(comment, position);
        }
      });
      builder.setNegativeButton("Cancel", null);
      builder.create().show();
    }
  }
  
  // View references cached once per inflated row in getView and reused whenever that row is
  // recycled.
  static class CommentViewHolder
  {
    RelativeLayout container;
    LinearLayout innerContainer;
    LinearLayout levelIndicator;
    ImageView commentImage;
    ProgressBar loadingBar;
    TextView usernameView;
    TextView contentView;
    TextView datetimeView;
    LinearLayout repliesContainer;
    TextView repliesIcon;
    TextView repliesCountView;
    TextView replyView;
    TextView upvoteView;
    TextView downvoteView;
    TextView pointsView;
  }
}
