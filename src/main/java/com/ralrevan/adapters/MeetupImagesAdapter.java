/*
 * Shows a grid of meetup photos whose bitmaps are already held in the Photo objects. Nothing is
 * loaded here: each cell is set straight from photo.getImage(). Cells are inflated once and reused
 * through a holder stored as the view's tag. The holder field is reassigned on every call.
 */
package com.ralrevan.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.ralrevan.R;
import com.ralrevan.core.ImageViewSquare;
import com.ralrevan.models.Photo;

import java.util.ArrayList;

public class MeetupImagesAdapter extends BaseAdapter {
  private MeetupImageViewHolder  holder      = null;
  private Activity               activity    = null;
  private ArrayList<Photo>       images      = null;

  public MeetupImagesAdapter(Activity localActivity, ArrayList<Photo> photos) {
    this.activity = localActivity;
    this.images = photos;
  }

  @Override
  public int getCount() {
    return images.size();
  }

  @Override
  public Object getItem(int position) {
    return images.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every item reports id 0.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      holder = new MeetupImageViewHolder();
      convertView = this.activity.getLayoutInflater()
                                 .inflate(R.layout.gv_meetup_images_item, parent, false);
      holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_meetup_image_container);
      holder.image = (ImageViewSquare) convertView.findViewById(R.id.ivs_meetup_image_image);
      convertView.setTag(holder);
    } else {
      holder = (MeetupImageViewHolder) convertView.getTag();
      // The cell is cleared on reuse. Because the new photo's bitmap is set just below, a photo
      // with no bitmap leaves the cell empty.
      holder.image.setImageBitmap(null);
    }

    Photo photo = images.get(position);
    Bitmap image = photo.getImage();

    // The bitmap is set synchronously, so any decoding of the image happened before it reached
    // this adapter.
    holder.image.setImageBitmap(image);
    
    return convertView;
  }

  static class MeetupImageViewHolder {
    RelativeLayout container = null;
    ImageViewSquare image       = null;
  }
}
