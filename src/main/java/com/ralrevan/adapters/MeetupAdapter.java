/*
 * Renders meetups as rows with a cover image, title, HTML excerpt, date, up to four attendee
 * pictures and a pair of attend and unattend buttons. The button listeners are attached only when
 * a row is inflated. They read the meetup from the row's holder, which getView updates on every
 * bind, so a recycled row's buttons act on the meetup it currently shows. A tap calls the server
 * API. The buttons switch, on the UI thread, only when the callback's error string is empty. On
 * each bind, the buttons' visibility is set again from the meetup's attended and attending flags.
 */
package com.ralrevan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.models.Event;
import com.ralrevan.models.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class MeetupAdapter extends BaseAdapter {
  private Context        context     = null;
  private ImageHelper    imageLoader = null;
  private ArrayList<Event> meetups  = null;

  public MeetupAdapter(Context localContext,
      ArrayList<Event> meetupArray) {
    this.context = localContext;
    this.imageLoader = new ImageHelper(this.context);
    this.meetups = meetupArray;
  }

  @Override
  public int getCount() {
    return meetups.size();
  }

  @Override
  public Object getItem(int position) {
    return meetups.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final Event event = meetups.get(position);
    // A new holder is made on every call, but it is filled and stored as the tag only when a row
    // is inflated. For a reused row it is discarded, and the holder from the tag is used instead.
    final MeetupViewHolder holder = new MeetupViewHolder();
    MeetupViewHolder viewHolder;

    if (convertView == null) {
      convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.lv_meetup_item,
                                                                     parent,
                                                                     false);

      holder.image = (ImageView) convertView.findViewById(R.id.iv_image);
      holder.title = (TextView) convertView.findViewById(R.id.tv_title);
      holder.description = (TextView) convertView.findViewById(R.id.tv_description);
      holder.datetime = (TextView) convertView.findViewById(R.id.tv_datetime);
      holder.countMeInButton = (Button) convertView.findViewById(R.id.btn_countme_in);
      holder.countMeOutButton = (Button) convertView.findViewById(R.id.btn_countme_out);
      // The listener captures the holder rather than the event and reads holder.event at click
      // time, so it follows the row's current meetup after recycling.
      holder.countMeInButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ((RalreVan) context.getApplicationContext()).getServerApi().attendMeetup(null,
                                                                                 holder.event.getSlug(),
                                                                                 new ApiCallback() {
                                                                                  @Override
                                                                                  public void onResult(String endpoint,
                                                                                      JSONObject json,
                                                                                      String error) {
                                                                                    super.onResult(endpoint,
                                                                                             json,
                                                                                             error);

                                                                                    // The buttons change only when AppUtils.isNotEmpty
                                                                                    // reports the error as empty. On any error both
                                                                                    // buttons stay as they were.
                                                                                    if (!AppUtils.isNotEmpty(error)) {
                                                                                      ((Activity) context).runOnUiThread(new Runnable() {
                                                                                        public void run() {
                                                                                          // After a successful join, the join button hides and
                                                                                          // the leave button shows. The Event object is not
                                                                                          // updated here, so a later rebind sets the buttons
                                                                                          // from the event's own isAttending value.
                                                                                          holder.countMeInButton.setVisibility(View.INVISIBLE);
                                                                                          holder.countMeOutButton.setVisibility(View.VISIBLE);
                                                                                        }
                                                                                      });
                                                                                    }
                                                                                  }
                                                                                });
        }
      });

      holder.countMeOutButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ((RalreVan) context.getApplicationContext()).getServerApi().unattendMeetup(null,
                                                                                 holder.event.getSlug(),
                                                                                 new ApiCallback() {
                                                                                  @Override
                                                                                  public void onResult(String endpoint,
                                                                                      JSONObject json,
                                                                                      String error) {
                                                                                    super.onResult(endpoint,
                                                                                             json,
                                                                                             error);

                                                                                    // Same rule as for joining: only an empty error
                                                                                    // switches the buttons back.
                                                                                    if (!AppUtils.isNotEmpty(error)) {
                                                                                      ((Activity) context).runOnUiThread(new Runnable() {
                                                                                        public void run() {
                                                                                          // After leaving, the join button shows again and the
                                                                                          // leave button hides, mirroring the join handler.
                                                                                          holder.countMeInButton.setVisibility(View.VISIBLE);
                                                                                          holder.countMeOutButton.setVisibility(View.INVISIBLE);
                                                                                        }
                                                                                      });
                                                                                    }
                                                                                  }
                                                                                });
        }
      });
      convertView.setTag(holder);
      // A freshly inflated row uses the holder it just filled.
      viewHolder = holder;
    } else {
      viewHolder = (MeetupViewHolder) convertView.getTag();
      // Clearing the cover bitmap stops a recycled row from showing the previous meetup's image
      // while the new one loads.
      viewHolder.image.setImageBitmap(null);
    }

    if (viewHolder != null) {
      // Setting the event here is what points this row's button listeners at the meetup now being
      // shown.
      viewHolder.event = event;
      viewHolder.title.setText(event.getName());

      String desc = event.getExcerpt();

      // The cover URL is the "URL_ROOT" meta-data string with the event's image path appended. It
      // is loaded under the event id with the label "meetup".
      imageLoader.displayImageWithStates(context,
                                         AppUtils.getMetaDataString(context, "URL_ROOT")
                                             + event.getImagePath(),
                                         viewHolder.image,
                                         viewHolder.progressBar,
                                         event.getId(),
                                         "meetup");

      // Attended wins over attending: both buttons are hidden. Otherwise attending shows only the
      // leave button, and neither shows only the join button. INVISIBLE keeps the buttons' space
      // in the layout.
      if (event.isAttended()) {
        viewHolder.countMeInButton.setVisibility(View.INVISIBLE);
        viewHolder.countMeOutButton.setVisibility(View.INVISIBLE);
      } else if (event.isAttending()) {
        viewHolder.countMeInButton.setVisibility(View.INVISIBLE);
        viewHolder.countMeOutButton.setVisibility(View.VISIBLE);
      } else {
        viewHolder.countMeInButton.setVisibility(View.VISIBLE);
        viewHolder.countMeOutButton.setVisibility(View.INVISIBLE);
      }

      ArrayList<User> attendees = event.getAttendees();

      ImageView tempPic = null;

      // Slots are named iv_picture_1 to iv_picture_4 and found by resource name. For example, with
      // two attendees, slots 1 and 2 show attendees 0 and 1, and slots 3 and 4 are hidden.
      for (int i = 1; i <= 4; i++) {
        // getIdentifier returns 0 for a name it cannot find. The null check below then skips any
        // slot whose view is not found in the row.
        tempPic = (ImageView) convertView.findViewById(context.getResources()
                                                             .getIdentifier("iv_picture_" + i,
                                                                            "id",
                                                                            context.getPackageName()));

        // Slots without a matching attendee are hidden again, as inflated, so a recycled row does
        // not keep the previous meetup's pictures.
        if (tempPic != null && attendees.size() >= i) {
          // The slot number runs from 1, so i - 1 turns it into a list index.
          User attendee = attendees.get(i - 1);
          // No progress view is passed, so these small pictures load without a loading indicator.
          imageLoader.displayImageWithStates(context,
                                             attendee.getImage(),
                                             tempPic,
                                             null,
                                             attendee.getId(),
                                             "user");
          tempPic.setVisibility(View.VISIBLE);
        } else if (tempPic != null) {
          tempPic.setVisibility(View.INVISIBLE);
        }
      }

      viewHolder.description.setText(Html.fromHtml(desc));
      // The short date text is shown with " (UTC)" appended. No time zone conversion happens here.
      viewHolder.datetime.setText(event.getDateTimeSmall() + " (UTC)");
    }

    return convertView;
  }

  /**
   * Holds the row's views plus the meetup it is bound to. It is created once per inflated row and
   * then reused for every bind.
   */
  static class MeetupViewHolder {
    private ImageView   image          = null;
    private ProgressBar progressBar    = null;
    private TextView    title          = null;
    private TextView    description    = null;
    private TextView    datetime       = null;
    private Button      countMeOutButton = null;
    private Button      countMeInButton  = null;
    // Meetup currently shown in this (possibly recycled) row
    private Event       event            = null;
  }
}
