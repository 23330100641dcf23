/*
 * Feeds a grid of favourite Choice entries, loading each entry's value as an image into a square
 * view with a progress bar. getView inflates a cell only when no recycled view is offered, keeps
 * the child widgets in a holder attached as the view's tag, and hands all image work to the one
 * ImageHelper made in the constructor. The holder field is overwritten on every getView call, so
 * it only points at the cell being bound at that moment.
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
import com.ralrevan.models.Choice;

import java.util.ArrayList;

public class FavouritesAdapter extends BaseAdapter {

	private FavouriteViewHolder holder = null;
	private Activity activity =  null;
	private Context context = null;
	private ImageHelper imageLoader = null;
	private ArrayList<Choice> favourites = null;

	public FavouritesAdapter(Activity activity, Context context, ArrayList<Choice> favourites) {
		this.activity = activity;
		this.context = context;
		this.imageLoader = new ImageHelper(this.context);
		this.favourites = favourites;
	}

	@Override
	public int getCount() {
		return favourites.size();
	}

	@Override
	public Object getItem(int pos) {
		return favourites.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every position reports id 0, so item ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convert, ViewGroup parent) {
		View view = convert;

		if (view == null) {
			// we inflate the view when it is null
			this.holder = new FavouriteViewHolder();
			view = this.activity.getLayoutInflater().inflate(R.layout.gv_user_profile_gallery_favourites_item, parent, false);
			this.holder.image = (com.ralrevan.core.ImageViewSquare) view.findViewById(R.id.ivs_user_profile_gallery_favourite_image);
			this.holder.progress = (ProgressBar) view.findViewById(R.id.pb_user_profile_gallery_favourite_image_loading);
			view.setTag(this.holder);

		} else {
			// if the view already exists, cache restore it
			this.holder = (FavouriteViewHolder) view.getTag();
			// Clearing the recycled bitmap keeps the previous favourite's picture from staying in
			// the cell while the new image loads.
			this.holder.image.setImageBitmap(null);
		}

		Choice favourite = favourites.get(position);

		this.imageLoader.displayImage(this.context, favourite.getValue(), this.holder.image, this.holder.progress);

		return view;
	}

	static class FavouriteViewHolder {
		private com.ralrevan.core.ImageViewSquare image = null;
		private ProgressBar progress = null;
	}
}
