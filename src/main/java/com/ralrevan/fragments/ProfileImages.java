/*
 * Shows the viewed profile's images as a grid that grows page by page as the user scrolls, and
 * opens a tapped image full screen. loadState takes the image list from the session's viewed
 * profile, and setupViews wires the listeners, binds the adapter and requests the first page. Each
 * load copies up to loadLimit images with a non-empty URL on a background thread, then swaps them
 * into the adapter's list on the UI thread. The loading flag and lastScrollEnd stop overlapping
 * loads, and a message replaces the grid content when no image qualifies.
 */
package com.ralrevan.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.ImagesAdapter;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Photo;
import com.ralrevan.models.UserProfile;
import com.ralrevan.views.MediaFullscreen;

import java.util.ArrayList;

public class ProfileImages extends Fragment {

	/**
	 * Set in loadState to the most recently created view of this fragment, so other code can reach
	 * it statically.
	 */
	public static ProfileImages instance = null;

	private Context context = null;
	private Activity activity = null;
	private RalreVan app = null;
	private SessionState appContainer = null;
	private View rootView = null;

	private UserProfile profileData = null;
	private GridView gridView = null;

	/**
	 * Stays null if loadState fails before reading the profile; loadNextPage then builds an empty
	 * page.
	 */
	private ArrayList<Photo> images = null;
	/**
	 * The images currently shown; the adapter holds this same list, so it is only changed on the
	 * UI thread.
	 */
	private ArrayList<Photo> visibleImages = new ArrayList<Photo>();
	private ImagesAdapter adapter = null;

	/**
	 * Number of images to show; each load adds pageSize, giving 20, then 40.
	 */
	private int loadLimit = 0;
	private int pageSize = 20;
	private int lastScrollEnd = 0;
	/**
	 * Set before the worker thread starts and cleared on the UI thread once the adapter has been
	 * notified.
	 */
	private boolean loading = false;

	TextView messageView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_view_profile_images,
				container, false);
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
	 * Any exception closes the host activity rather than leaving the fragment half set up.
	 */
	private void loadState() {
		try {
			this.context = getActivity();
			this.activity = getActivity();
			instance = this;
			this.app = (RalreVan) context.getApplicationContext();
			this.appContainer = this.app.getUserSession();
			this.profileData = this.appContainer.getViewedProfile();
			this.images = this.profileData.getImages();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	private void setupViews() {
		try {
			this.gridView = (GridView) this.rootView
					.findViewById(R.id.gv_user_profile_images);
			this.gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Photo image = ProfileImages.this.visibleImages
							.get(position);
					if (image != null) {
						// Passes only the image URL to the full-screen activity, which loads the
						// media itself.
						Intent intent = new Intent(context,
								MediaFullscreen.class);
						intent.putExtra(MediaFullscreen.EXTRA_MEDIA_FILE_URL,
								image.getUrl());
						getActivity().startActivity(intent);
					}
				}
			});
			this.gridView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Example: first visible 4 with 16 visible and 20 in total gives scrollEnd 20;
					// if lastScrollEnd differs, it becomes 20 and the next page is requested. If
					// that page adds nothing, the total stays 20 and no further load fires.
					int scrollEnd = firstVisibleItem + visibleItemCount;
					if ((totalItemCount > 0)
							&& (scrollEnd == totalItemCount)
							&& (ProfileImages.this.lastScrollEnd != scrollEnd)) {
						ProfileImages.this.lastScrollEnd = scrollEnd;
						loadNextPage();
					}
				}
			});
			this.adapter = new ImagesAdapter(activity, context,
					this.visibleImages);
			this.gridView.setAdapter(adapter);
			this.messageView = (TextView) this.rootView
					.findViewById(R.id.tv_message);
			// Starts the first page; the message view must already be found because the UI-thread
			// step uses it.
			loadNextPage();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}
	
	private void loadNextPage(){
		if (!loading) {
			loading = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Setting the page count to the next page.
					loadLimit = loadLimit + pageSize;
					final ArrayList<Photo> pageImages = new ArrayList<Photo>();
					if (images != null) {
						int addedItems = 0;
						for (Photo image : images) {
							String url = image.getUrl();
							// Images without a URL are skipped and do not count toward the limit.
							if (url == null || url.isEmpty()) {
								continue;
							}
							try {
								pageImages.add(image);
								addedItems++;
								if (addedItems >= loadLimit) {
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// visibleImages backs the adapter, so it is refilled here on the
								// UI thread.
								visibleImages.clear();
								visibleImages.addAll(pageImages);
								adapter.notifyDataSetChanged();
								// Cleared only after the adapter is updated, so a scroll event
								// during the swap cannot start another load.
								loading = false;
								// The message shows when no image had a URL, or when the image
								// list was null.
								if (visibleImages.isEmpty()) {
									messageView.setVisibility(View.VISIBLE);
									messageView
											.setText("No images to display");
								} else {
									messageView.setVisibility(View.GONE);
								}
							}
						});
					}
				}
			}).start();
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
