/*
 * Supplies a grid of attendee pictures from a list of users, one cell per user. Each cell's layout
 * is inflated once, and its square image and progress bar are kept in a holder stored as the
 * view's tag. When a cell is reused, its old bitmap is cleared before ImageHelper loads the
 * picture for the new user. The picture URL is built by AppUtils from the username at size 150.
 * The adapter keeps the list it was given, so that list's size at each call decides how many cells
 * there are.
 */
package com.ralrevan.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.ralrevan.R;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.ImageViewSquare;
import com.ralrevan.models.User;

import java.util.ArrayList;

public class AttendeesAdapter extends BaseAdapter {
  /**
   * Holder for the cell being bound. It is reassigned on every getView call, so it has meaning
   * only within one call.
   */
  private AttendeeViewHolder     holder      = null;
  private Activity               activity    = null;
  private Context                context     = null;
  private ImageHelper            imageLoader = null;
  private ArrayList<User> attendees   = null;

  public AttendeesAdapter(Activity localActivity, Context localContext,
      ArrayList<User> usersArray) {
    this.activity = localActivity;
    this.context = localContext;
    this.imageLoader = new ImageHelper(this.context);
    this.attendees = usersArray;
  }

  @Override
  public int getCount() {
    return attendees.size();
  }

  @Override
  public Object getItem(int position) {
    return attendees.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every item reports id 0, so the ids do not tell items apart.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      holder = new AttendeeViewHolder();
      convertView = this.activity.getLayoutInflater()
                                 .inflate(R.layout.gv_meetup_attendees_item, parent, false);
      holder.image = (ImageViewSquare) convertView.findViewById(R.id.ivs_meetup_attendee_image);
      holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_meetup_attendee_image_loading);
      convertView.setTag(holder);
    } else {
      holder = (AttendeeViewHolder) convertView.getTag();
      // Clearing the bitmap stops a reused cell from showing the previous user's picture while the
      // new one loads.
      holder.image.setImageBitmap(null);
    }

    User attendee = attendees.get(position);

    // The URL is built from the username, but the loader is also given the user's id and the
    // "user" label.
    imageLoader.displayImageWithStates(context,
                                       AppUtils.getImageUrl(context,
                                                            attendee.getUsername(),
                                                            150,
                                                            false),
                                       holder.image,
                                       holder.progressBar,
                                       attendee.getId(),
                                       "user");

    return convertView;
  }

  static class AttendeeViewHolder {
    private ImageViewSquare image       = null;
    private ProgressBar     progressBar = null;
  }
}
