/*
 * Feeds a grid of friends, showing each user's avatar in a square image with a loading spinner.
 * getView reuses a recycled cell when given one, reading its widgets back from the holder stored
 * in the tag, or inflates and tags a new cell otherwise. The avatar address is built by AppUtils
 * from the username, and ImageHelper.displayImageWithStates loads it, also receiving the user's id
 * and the "user" label.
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
import com.ralrevan.models.User;

import java.util.ArrayList;

public class FriendsAdapter extends BaseAdapter {

	private FriendViewHolder holder = null;
	private Activity activity =  null;
	private Context context = null;
	private ImageHelper imageLoader = null;
	private ArrayList<User> users = null;

	public FriendsAdapter(Activity activity, Context context, ArrayList<User> users) {
		this.activity = activity;
		this.context = context;
		this.imageLoader = new ImageHelper(this.context);
		this.users = users;
	}

	@Override
	public int getCount() {
		return this.users.size();
	}

	@Override
	public Object getItem(int position) {
		return this.users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		
		if (view == null) {
			this.holder = new FriendViewHolder();
			view = this.activity.getLayoutInflater().inflate(R.layout.gv_user_profile_friends_item, parent, false);
			this.holder.image = (com.ralrevan.core.ImageViewSquare) view.findViewById(R.id.ivs_user_profile_friend_image);
			this.holder.progress = (ProgressBar) view.findViewById(R.id.pb_user_profile_friend_image_loading);
			view.setTag(this.holder);
		} else {
			// The recycled cell's image is not cleared here before the new load starts, unlike the
			// favourites and profile adapters.
			this.holder = (FriendViewHolder) view.getTag();
		}

		User friend = users.get(position);
		String url = AppUtils.getImageUrl(this.context, friend.getUsername(), 150, false);

		this.imageLoader.displayImageWithStates(this.context, url, this.holder.image, this.holder.progress, friend.getId(), "user");

		return view;
	}

	static class FriendViewHolder {
		com.ralrevan.core.ImageViewSquare image;
		ProgressBar progress;
	}
}
