/*
 * Shows the viewed profile's favourites as a paged grid, keeping the grid hidden behind a progress
 * bar until the first page arrives. loadState takes the favourites from the session's viewed
 * profile, and setupViews wires a tap that opens an item in an external viewer plus a scroll
 * listener that asks for more at the bottom. Each load runs on a background thread that collects
 * up to loadLimit favourites with a non-empty value, then swaps them into the adapter's list on
 * the UI thread and reveals the grid. Only lastScrollEnd stops repeated loads from the same scroll
 * position.
 */
package com.ralrevan.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.ProgressBar;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.FavouritesAdapter;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Choice;
import com.ralrevan.models.UserProfile;

import java.util.ArrayList;

/**
 * A user profile's favourites view.
 */
public class ProfileGalleryFavourites extends Fragment {

	public static ProfileGalleryFavourites instance = null;
	private Context context = null;
	private Activity activity = null;
	private RalreVan app = null;
	private SessionState appContainer = null;
	private View rootView = null;
	private UserProfile profileData = null;
	/**
	 * Shown in place of the grid until the first page has been handed to the adapter.
	 */
	private ProgressBar progressBar = null;
	private GridView gridView = null;

	/**
	 * All favourites from the profile; empty until loadState succeeds.
	 */
	private ArrayList<Choice> items = new ArrayList<Choice>();
	/**
	 * The favourites currently shown; the adapter holds this same list, so it is only changed on
	 * the UI thread before notifyDataSetChanged.
	 */
	private ArrayList<Choice> visibleItems = new ArrayList<Choice>();
	private FavouritesAdapter adapter = null;

	/**
	 * Number of favourites to show; each load adds pageSize, giving 20, then 40.
	 */
	private int loadLimit = 0;
	private int pageSize = 20;
	private int lastScrollEnd = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(
				R.layout.fragment_view_profile_gallery_favourites, container,
				false);
		// loadState must run first so items and activity are set before setupViews starts loading.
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
	 * Any exception closes the host activity, so the fragment is never left with a partial state.
	 */
	private void loadState() {
		try {
			this.context = getActivity();
			this.activity = getActivity();
			instance = this;
			this.app = (RalreVan) context.getApplicationContext();
			this.appContainer = app.getUserSession();
			this.profileData = this.appContainer.getViewedProfile();
			this.items = this.profileData.getImgurFavourites();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	private void setupViews() {
		try {
			this.progressBar = (ProgressBar) this.rootView
					.findViewById(R.id.pb_loading);
			this.gridView = (GridView) this.rootView
					.findViewById(R.id.gv_user_profile_gallery_favourites);
			this.gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The tapped item's name is parsed as a URI and sent with ACTION_VIEW so the
					// system picks an app; a null or empty name does nothing.
					String url = ProfileGalleryFavourites.this.visibleItems.get(
							position).getName();
					if (url != null && !url.isEmpty()) {
						Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
						if (i != null) {
							startActivity(i);
						}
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
					// Example: first visible 8 with 12 visible and 20 in total gives scrollEnd 20;
					// if lastScrollEnd is not 20, it is set and the next page is requested.
					int scrollEnd = firstVisibleItem + visibleItemCount;
					if ((totalItemCount > 0)
							&& (scrollEnd == totalItemCount)
							&& (ProfileGalleryFavourites.this.lastScrollEnd != scrollEnd)) {
						ProfileGalleryFavourites.this.lastScrollEnd = scrollEnd;
						loadNextPage();
					}
				}
			});
			this.adapter = new FavouritesAdapter(activity, context,
					this.visibleItems);
			this.gridView.setAdapter(this.adapter);
			// The grid stays hidden and the spinner visible until the UI-thread step of the first
			// load swaps them.
			this.gridView.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.VISIBLE);
			loadNextPage();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}
	
	private void loadNextPage(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Setting the page count to the next page.
				loadLimit = loadLimit + pageSize;
				final ArrayList<Choice> pageItems = new ArrayList<Choice>();
				int addedItems = 0;
				for (Choice c : ProfileGalleryFavourites.this.items) {
					String url = c.getValue();
					// Entries with a null or empty value are skipped and do not count toward the
					// limit; with a limit of 20 and three empty entries among the first 23, the
					// page ends at the 23rd entry.
					if (url == null || url.isEmpty()) {
						continue;
					}
					try {
						pageItems.add(c);
						addedItems++;
						if (addedItems >= loadLimit) {
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// With no activity attached, the page is dropped and the views stay as they were.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// This runs on every load, but after the first one the spinner is
							// already hidden and the grid already shown.
							ProfileGalleryFavourites.this.progressBar
									.setVisibility(View.GONE);
							ProfileGalleryFavourites.this.gridView
									.setVisibility(View.VISIBLE);
							// visibleItems backs the adapter, so it is refilled here on the UI
							// thread.
							visibleItems.clear();
							visibleItems.addAll(pageItems);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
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
