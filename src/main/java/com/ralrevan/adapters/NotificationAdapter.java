/*
 * Lists notifications, each with an image, HTML content and a date string. The image is loaded
 * through ImageHelper from the URL the notification carries, keyed by the notification's id with
 * the label "notification". Row views are inflated once and reused through a holder stored as the
 * tag. On reuse the old bitmap is cleared first, so it does not show while the new one loads. The
 * holder field is reassigned on every call and only describes the row being bound.
 */
package com.ralrevan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.ImageViewSquare;
import com.ralrevan.models.Notification;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
  private NotificationViewHolder         holder      = null;
  private Context                        context     = null;
  private ImageHelper                    imageLoader = null;
  private ArrayList<Notification> notifications   = null;

  public NotificationAdapter(Context localContext,
      ArrayList<Notification> notificationArray) {
    this.context = localContext;
    this.imageLoader = new ImageHelper(this.context);
    this.notifications = notificationArray;
  }

  @Override
  public int getCount() {
    return notifications.size();
  }

  @Override
  public Object getItem(int position) {
    return notifications.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the item id.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      holder = new NotificationViewHolder();
      convertView = ((Activity) context).getLayoutInflater()
                                        .inflate(R.layout.lv_notification_item, parent, false);

      holder.image = (ImageViewSquare) convertView.findViewById(R.id.ivs_notification_image);
      holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_notification_loading);
      holder.content = (TextView) convertView.findViewById(R.id.tv_notification_content);
      holder.datetime = (TextView) convertView.findViewById(R.id.tv_notification_datetime);
      convertView.setTag(holder);
    } else {
      holder = (NotificationViewHolder) convertView.getTag();
      // Clearing the bitmap stops a recycled row from showing another notification's picture
      // during the load.
      holder.image.setImageBitmap(null);
    }

    Notification notification = notifications.get(position);

    // The image URL is taken straight from the notification. Unlike the other adapters, no URL is
    // built here.
    imageLoader.displayImageWithStates(context,
                                       notification.getImage(),
                                       holder.image,
                                       holder.progressBar,
                                       notification.getId(),
                                       "notification");

    // Content that is null or empty becomes an empty string rather than being passed to
    // Html.fromHtml. Any other content is parsed as HTML, so its tags render as styling.
    holder.content.setText((notification.getContent() != null && !notification.getContent().isEmpty()) ? Html.fromHtml(notification.getContent())
                                                                                                          : "");

    // The date is shown exactly as the notification holds it, with no formatting.
    holder.datetime.setText(notification.getDatetime());

    return convertView;
  }

  static class NotificationViewHolder {
    private ImageViewSquare image       = null;
    private ProgressBar     progressBar = null;
    private TextView        content     = null;
    private TextView        datetime    = null;
  }
}
