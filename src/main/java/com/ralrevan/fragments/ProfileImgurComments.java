/*
 * Lists the viewed profile's Imgur comments all at once, with no paging. loadState resolves the
 * session's viewed profile, and setupViews takes that profile's comment list, binds it to the
 * adapter and wires taps to open a comment's link.
 */
package com.ralrevan.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.ImgurCommentsAdapter;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Comment;
import com.ralrevan.models.UserProfile;

import java.util.ArrayList;

/**
 * A user profile's Imgur comments view.
 */
public class ProfileImgurComments extends Fragment {

	public static ProfileImgurComments instance = null;

	private Context context = null;
	private RalreVan app = null;
	private SessionState appContainer = null;
	private View rootView = null;

	private UserProfile profileData = null;
	private ProgressBar progressBar = null;
	private ListView listView = null;

	/**
	 * The same list given to the adapter, so a tap position is used directly as an index into it.
	 */
	private ArrayList<Comment> comments = null;
	private ImgurCommentsAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(
				R.layout.fragment_view_profile_imgur_comments, container, false);
		initialize();
		return this.rootView;
	}

	private void initialize() {
		if (this.rootView != null) {
			loadState();
			setupViews();
		}
	}

	/**
	 * Any exception closes the host activity rather than leaving a partial view.
	 */
	private void loadState() {
		try {
			this.context = getActivity();
			instance = this;
			this.app = (RalreVan) this.context.getApplicationContext();
			this.appContainer = app.getUserSession();
			this.profileData = this.appContainer.getViewedProfile();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	private void setupViews() {
		try {
			this.progressBar = (ProgressBar) this.rootView
					.findViewById(R.id.pb_loading);
			this.listView = (ListView) this.rootView
					.findViewById(R.id.lv_user_profile_imgur_comments);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Comment comment = ProfileImgurComments.this.comments
							.get(position);
					if (comment != null) {
						String url = comment.getLink();
						// Only a non-empty link opens; ACTION_VIEW lets the system choose the app.
						if (url != null && !url.isEmpty()) {
							Intent i = new Intent(
									android.content.Intent.ACTION_VIEW, Uri
											.parse(url));
							if (i != null) {
								startActivity(i);
							}
						}
					}
				}
			});
			this.comments = this.profileData.getImgurComments();
			// The whole sequence runs in one call on the UI thread, so the spinner is hidden again
			// before the method returns.
			this.listView.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.VISIBLE);
			this.adapter = new ImgurCommentsAdapter(context, this.comments);
			this.listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			this.progressBar.setVisibility(View.GONE);
			this.listView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	/**
	 * The four tab hooks have empty bodies; calling them has no effect.
	 */
	public void onReset() {
	}

	public void onRefresh() {
	}

	public void showTab() {
	}

	public void hideTab() {
	}
}
