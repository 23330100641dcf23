/*
 * Feeds a list of UserProfile rows, each showing an avatar, the username, a details line and an
 * optional timestamp. getView reuses the recycled row's holder or inflates a new row, clears the
 * old bitmap, fills in the text, and asks ImageHelper to load an avatar whose address AppUtils
 * builds from the username.
 */
package com.ralrevan.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.models.UserProfile;

import java.util.ArrayList;

public class ProfileAdapter extends BaseAdapter {

	private ProfileViewHolder holder = null;
	private Context context = null;
	private ImageHelper imageLoader = null;
	private ArrayList<UserProfile> profiles = null;

	/**
	 * The context must be an Activity, since getView casts it to one to get the layout inflater.
	 */
	public ProfileAdapter(Context context, ArrayList<UserProfile> profile) {
		this.context = context;
		this.imageLoader = new ImageHelper(this.context);
		this.profiles = profile;
	}

	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int pos) {
		return profiles.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		if (view == null) {
			// we inflate the view when it is null
			this.holder = new ProfileViewHolder();
			view = ((Activity) this.context).getLayoutInflater().inflate(R.layout.lv_profile_item, parent, false);

			this.holder.image = (com.ralrevan.core.ImageViewSquare) view.findViewById(R.id.ivs_profile_image);
			this.holder.progress = (ProgressBar) view.findViewById(R.id.pb_profile_loading);
			this.holder.username = (TextView) view.findViewById(R.id.tv_profile_username);
			this.holder.details = (TextView) view.findViewById(R.id.tv_profile_details);
			this.holder.dateTime = (TextView) view.findViewById(R.id.tv_profile_datetime);
			view.setTag(this.holder);
		} else {
			// if the view already exists, cache restore it
			this.holder = (ProfileViewHolder) view.getTag();
			// Clearing the recycled image keeps the previous profile's avatar from showing before
			// the new one loads.
			this.holder.image.setImageBitmap(null);
		}

		UserProfile profile = this.profiles.get(pos);

		this.holder.username.setText(profile.getUsername());

		String details = "";
		// A non-empty timestamp makes the tagline the details text and shows the timestamp.
		// Otherwise details is the location, or stays empty, and the timestamp view is hidden so a
		// recycled row does not keep another profile's time.
		if (profile.getTimestamp() != null && !profile.getTimestamp().isEmpty()) {
			details = profile.getTagline();
			this.holder.dateTime.setText(profile.getTimestamp());
			this.holder.dateTime.setVisibility(View.VISIBLE);
		} else {
			if (profile.getLocation() != null && !profile.getLocation().isEmpty()) {
				details += profile.getLocation();
			}
			this.holder.dateTime.setVisibility(View.GONE);
		}

		this.holder.details.setText(details);

		// The address comes from the username, not from a stored picture field; the profile id and
		// "user" go to displayImageWithStates along with it.
		String url = AppUtils.getImageUrl(this.context, profile.getUsername(), 150, false);
		this.imageLoader.displayImageWithStates(this.context, url, this.holder.image, this.holder.progress, profile.getId(), "user");

		return view;
	}

	static class ProfileViewHolder {
		private com.ralrevan.core.ImageViewSquare image = null;
		private ProgressBar progress = null;
		private TextView username = null;
		private TextView details = null;
		private TextView dateTime = null;
	}
}
