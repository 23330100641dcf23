/*
 * Shows the session's current meetup photos in a grid that grows as the user scrolls to its end,
 * and opens a tapped photo full screen. onCreateView inflates the layout, then initData copies the
 * meetup's photo list into allImages and initViews wires up the grid and starts the first load.
 * Each loadNextPage call builds the visible list on a background thread and swaps it into images,
 * the list the adapter draws from, on the UI thread. The loading flag stops a second load from
 * starting until the UI thread has applied the current one.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.MeetupImagesAdapter;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Event;
import com.ralrevan.models.Photo;
import com.ralrevan.views.MediaFullscreen;

import java.util.ArrayList;

public class MeetupImages extends Fragment {

	/**
	 * Set to the most recent fragment once its data has been initialised.
	 */
	public static MeetupImages instance = null;

	private Context context = null;
	private Activity activity = null;
	private RalreVan app = null;
	private SessionState dataStore = null;
	private View rootView = null;

	private ProgressBar progressBar = null;
	private GridView gridView = null;

	/**
	 * The meetup's full photo list, which stays the source for every page.
	 */
	private ArrayList<Photo> allImages = new ArrayList<Photo>();
	/**
	 * The prefix of allImages that is currently shown, shared with the adapter.
	 */
	private ArrayList<Photo> images = new ArrayList<Photo>();
	private MeetupImagesAdapter adapter = null;

	private Event meetup = null;

	/**
	 * Grows by pageSize on each load, so it is the total number shown, not an offset.
	 */
	private int loadLimit = 0;
	private int pageSize = 20;
	/**
	 * The item count at which the last end-of-grid load was triggered.
	 */
	private int lastScrollEnd = 0;
	private boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_view_meetup_images, container, false);
		setUpViews();
		return rootView;
	}

	private void setUpViews() {
		if (rootView == null) {
			return;
		}

		initData();
		initViews();
	}

	private void initData() {
		try {
			context = getActivity();
			activity = getActivity();
			instance = this;
			app = (RalreVan) context.getApplicationContext();
			dataStore = app.getUserSession();
			meetup = dataStore.getMeetup();
			allImages = meetup.getImages();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	private void initViews() {
		try {
			progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
			gridView = (GridView) rootView.findViewById(R.id.gv_meetup_images);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes images, the adapter's list, not allImages.
					Photo photo = images.get(position);
					if (photo == null) {
						return;
					}

					Intent intent = new Intent(context, MediaFullscreen.class);
					intent.putExtra(MediaFullscreen.EXTRA_MEDIA_FILE_URL, photo.getUrl());
					getActivity().startActivity(intent);
				}
			});
			gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Example: with 20 items, first visible 12 and 8 visible, this gives 20, which
					// equals the total, so the end has been reached. lastScrollEnd then becomes
					// 20, and later scroll events at the same end do nothing until more items
					// arrive.
					int lastVisibleItem = firstVisibleItem + visibleItemCount;
					if (totalItemCount > 0 && lastVisibleItem == totalItemCount) {
						if (lastScrollEnd != lastVisibleItem) {
							lastScrollEnd = lastVisibleItem;
							loadNextPage();
						}
					}
				}
			});

			adapter = new MeetupImagesAdapter(activity, images);
			gridView.setAdapter(adapter);
			// The grid stays hidden behind the progress bar until the first page has been applied.
			gridView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			loadNextPage();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	private void loadNextPage() {
		if (loading) {
			return;
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Example with pageSize 20: the first load shows up to 20 photos and the second up
				// to 40, each rebuilt from the start of allImages.
				loadLimit = loadLimit + pageSize;
				final ArrayList<Photo> pageImages = new ArrayList<Photo>();
				int counter = 0;
				for (Photo photo : allImages) {
					String url = photo.getUrl();
					// Photos with a null or empty URL are skipped and don't count toward the
					// limit.
					if (url == null || url.isEmpty()) {
						continue;
					}
					try {
						pageImages.add(photo);
						counter++;
						if (counter >= loadLimit) {
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The page is applied only when initData captured an activity.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							gridView.setVisibility(View.VISIBLE);
							// images backs the adapter, so it is refilled here on the UI thread.
							images.clear();
							images.addAll(pageImages);
							adapter.notifyDataSetChanged();
							loading = false;
						}
					});
				}
			}
		});

		progressBar.setVisibility(View.VISIBLE);
		// Set before the thread starts, so a scroll event that arrives in the meantime is ignored
		// by the check at the top.
		loading = true;
		thread.start();
	}

	public void onResumeHook() {}

	public void onPauseHook() {}
}
