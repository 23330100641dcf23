/*
 * Shows the friends of the profile currently viewed in the session as a grid that grows page by
 * page as the user scrolls to the bottom. onCreateView inflates the layout, loadState pulls the
 * friend list from the session's viewed profile, and setupViews wires the tap and scroll listeners
 * and then asks for the first page. Each page load runs on a background thread that copies a
 * leading slice of the full list, then hands it to the UI thread, which swaps it into the list
 * backing the adapter. The loading flag and lastScrollEnd together stop scroll events from
 * stacking up repeated loads.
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
import com.ralrevan.adapters.FriendsAdapter;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.UserProfile;
import com.ralrevan.models.User;
import com.ralrevan.views.ProfileDetails;

import java.util.ArrayList;

/**
 * A user profile's friends view.
 */
public class ProfileFriends extends Fragment {

	/**
	 * Set in loadState to the most recently created view of this fragment, so other code can reach
	 * it statically.
	 */
	public static ProfileFriends instance = null;
	Context context = null;
	Activity activity = null;
	RalreVan app = null;
	SessionState appContainer = null;
	View rootView = null;
	UserProfile profileData = null;
	TextView messageView = null;

	GridView gridView = null;
	/**
	 * Full friend list; loadState replaces it with the viewed profile's list.
	 */
	ArrayList<User> friends = new ArrayList<User>();
	/**
	 * The friends currently shown; the adapter holds this same list, so it is only changed on the
	 * UI thread and followed by notifyDataSetChanged.
	 */
	ArrayList<User> visibleFriends = new ArrayList<User>();
	FriendsAdapter friendsAdapter = null;

	/**
	 * How many friends to show; each load adds pageSize, giving 20, then 40, then 60.
	 */
	int loadLimit = 0;
	int pageSize = 20;
	/**
	 * Item count at which the last scroll-triggered load fired, so the same bottom position does
	 * not fire twice.
	 */
	int lastScrollEnd = 0;
	boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(
				R.layout.fragment_view_profile_friends, container, false);
		// loadState must fill friends and activity before setupViews builds the adapter and starts
		// the first load.
		initialize();
		return this.rootView;
	}

	private void initialize() {
		if (this.rootView != null) {
			loadState();
			setupViews();
		}
	}

	private void loadState() {
		// Any exception here, such as a missing viewed profile, closes the host activity instead
		// of leaving a half-built view.
		try {
			this.context = getActivity();
			this.activity = getActivity();
			instance = this;
			this.app = (RalreVan) context.getApplicationContext();
			this.appContainer = app.getUserSession();
			this.profileData = this.appContainer.getViewedProfile();
			this.friends = this.profileData.getFriends();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	private void setupViews() {
		try {
			this.gridView = (GridView) this.rootView
					.findViewById(R.id.gv_user_profile_friends);
			this.gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					User friend = ProfileFriends.this.visibleFriends
							.get(position);
					if (friend != null) {
						String username = friend.getUsername();
						// Only a non-empty username other than "anonymous", in any letter case,
						// opens a profile; other taps do nothing.
						if (AppUtils.isNotEmpty(username)
								&& !username.equalsIgnoreCase("anonymous")) {
							Intent profileDetailsActivityIntent = new Intent(
									context, ProfileDetails.class);
							profileDetailsActivityIntent.putExtra(
									"USER_USERNAME", username);
							startActivity(profileDetailsActivityIntent);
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
					// Example: first visible 5 with 15 visible and 20 in total gives scrollEnd 20,
					// equal to the total; if lastScrollEnd is not already 20 it becomes 20 and a
					// load starts. If that load adds nothing, the total stays 20 and no further
					// load fires.
					int scrollEnd = firstVisibleItem + visibleItemCount;
					if ((totalItemCount > 0)
							&& (scrollEnd == totalItemCount)
							&& (ProfileFriends.this.lastScrollEnd != scrollEnd)) {
						ProfileFriends.this.lastScrollEnd = scrollEnd;
						loadNextPage();
					}
				}
			});
			this.friendsAdapter = new FriendsAdapter(activity, context,
					this.visibleFriends);
			this.gridView.setAdapter(this.friendsAdapter);
			this.messageView = (TextView) this.rootView
					.findViewById(R.id.tv_message);
			// Starts the first page, showing up to pageSize friends.
			loadNextPage();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}
	
	private void loadNextPage(){
		// Skips the request while a load is running; the flag is set here, before the thread
		// starts, and cleared on the UI thread after the adapter has been notified.
		if (!loading) {
			loading = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Setting the page count to the next page.
					loadLimit = loadLimit + pageSize;
					final ArrayList<User> pageFriends = new ArrayList<User>();
					int addedItems = 0;
					for (User friend : friends) {
						pageFriends.add(friend);
						addedItems++;
						if (addedItems >= loadLimit) {
							break;
						}
					}
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// visibleFriends backs the adapter, so it is refilled here on the
								// UI thread.
								visibleFriends.clear();
								visibleFriends.addAll(pageFriends);
								friendsAdapter.notifyDataSetChanged();
								// Cleared only after the adapter is updated, so a scroll event
								// during the swap cannot start another load.
								loading = false;
								// Shows the message only when the page came out empty, which
								// happens when the profile has no friends.
								if (visibleFriends.isEmpty()) {
									messageView.setVisibility(View.VISIBLE);
									messageView.setText("No friends to display");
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
