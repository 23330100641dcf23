/*
 * Feeds a grid of Photo items, loading each photo's URL into a square image with a progress bar. A
 * new cell is inflated only when the list offers no recycled view; otherwise the widget references
 * are read back from the holder kept in the view's tag, which avoids repeated findViewById
 * lookups. One ImageHelper, made in the constructor from the given context, does all loading.
 */
package com.ralrevan.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.ralrevan.R;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.models.Photo;

import java.util.ArrayList;

public class ImagesAdapter extends BaseAdapter {

	private ImageViewHolder holder = null;
	private Activity activity = null;
	private Context context = null;
	private ImageHelper imageLoader = null;
	private ArrayList<Photo> images = null;

	public ImagesAdapter(Activity activity, Context context, ArrayList<Photo> images) {
		this.activity = activity;
		this.context = context;
		this.imageLoader = new ImageHelper(this.context);
		// The list is kept by reference, so changes the caller makes to it appear after
		// notifyDataSetChanged is called on this adapter.
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int pos) {
		return images.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(final int position, View convert, ViewGroup parent) {
		View view = convert;

		if (view == null) {
			// we inflate the view when it is null
			this.holder = new ImageViewHolder();
			view = this.activity.getLayoutInflater().inflate(R.layout.gv_user_profile_images_item, parent, false);
			this.holder.image = (com.ralrevan.core.ImageViewSquare) view.findViewById(R.id.ivs_user_profile_image);
			this.holder.progress = (ProgressBar) view.findViewById(R.id.pb_user_profile_image_loading);
			view.setTag(this.holder);

		} else {
			// if the view already exists, cache restore it
			this.holder = (ImageViewHolder) view.getTag();
		}

		Photo image = images.get(position);

		this.imageLoader.displayImage(this.context, image.getUrl(), this.holder.image, this.holder.progress);

		return view;
	}

	static class ImageViewHolder {
		private com.ralrevan.core.ImageViewSquare image = null;
		private ProgressBar progress = null;
	}
}
