/*
 * Feeds a list of Comment items, each row showing the comment text and a details line that
 * combines a date and a score. getView reuses or inflates the row, then builds the details string:
 * an existing date string wins, otherwise a numeric time is formatted as month/day/year, and a
 * positive score is appended after either.
 */
package com.ralrevan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.models.Comment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ImgurCommentsAdapter extends BaseAdapter {

	private CommentViewHolder holder = null;
	private Context context = null;
	private ArrayList<Comment> comments = null;

	/**
	 * The context must be an Activity, because getView casts it to one to reach the layout
	 * inflater; any other Context fails there with ClassCastException.
	 */
	public ImgurCommentsAdapter(Context context, ArrayList<Comment> comments) {
		this.context = context;
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return this.comments.size();
	}

	@Override
	public Object getItem(int pos) {
		return this.comments.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		if (view == null) {
			// we inflate the view when it is null
			this.holder = new CommentViewHolder();
			view = ((Activity) this.context).getLayoutInflater().inflate(R.layout.lv_user_profile_imgur_comments_item, parent, false);
			this.holder.container = (RelativeLayout) view.findViewById(R.id.rl_imgur_comment_container);
			this.holder.content = (TextView) view.findViewById(R.id.tv_imgur_comment_content);
			this.holder.details = (TextView) view.findViewById(R.id.tv_imgur_comment_details);
			view.setTag(this.holder);
		} else {
			// if the view already exists, cache restore it
			this.holder = (CommentViewHolder) view.getTag();
		}

		Comment comment = this.comments.get(pos);
		this.holder.content.setText(comment.getComment());

		String details = "";
		if (comment.getDate() != null && !comment.getDate().isEmpty()) {
			details = "On " + comment.getDate();
		} else {
			if (comment.getTime() != null && !comment.getTime().isEmpty()) {
				Calendar calendar = Calendar.getInstance(Locale.getDefault());
				// The time is taken as seconds and multiplied by 1000 for setTimeInMillis; a value
				// that Long.valueOf cannot parse throws NumberFormatException out of getView.
				calendar.setTimeInMillis(Long.valueOf(comment.getTime()) * 1000);
				String date = DateFormat.format("MM/dd/yyyy", calendar).toString();
				if (date != null && !date.isEmpty()) {
					details = "On " + date;
				}
			}
		}
		
		String score = "";
		// Scores of zero or below add nothing. With score 5 and empty details the line reads "5
		// points"; when details already holds "On" and a date, it becomes that text followed by "
		// - 5 points".
		if (comment.getScore() > 0) {
			score = String.valueOf(comment.getScore()) +  " points";
			if (details != null && !details.isEmpty()) {
				score = " - " + score;
			}
		}
		
		details += score;
		
		this.holder.details.setText(details);

		return view;
	}

	static class CommentViewHolder {
		RelativeLayout container = null;
		TextView content = null;
		TextView details = null;
	}
}
