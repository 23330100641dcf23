/*
 * Shows the about page of the profile currently being viewed, taken from the user session. setUp
 * reads the profile, finds the views and then calls populateProfile, which needs both. Every
 * profile shows its photo and username. A private profile replaces the detail sections with a
 * notice. Otherwise each optional field either fills its view or hides it. Any exception in these
 * steps finishes the host activity.
 */
package com.ralrevan.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.UserProfile;

public class ProfileAbout extends Fragment {

	/**
	 * Set to this fragment once its data has been initialised.
	 */
	public static ProfileAbout instance = null;
	private Context context = null;
	private Activity activity = null;
	private RalreVan app = null;
	private SessionState dataStore = null;
	private View rootView = null;

	private ImageHelper imageLoader = null;
	private ImageView profileImage = null;
	private ProgressBar imageProgress = null;
	private TextView usernameView;
	private TextView taglineView;
	private TextView nameView;
	private TextView ageView;
	private TextView locationView = null;
	private TextView aboutView;
	private TextView lifeView;
	private TextView favouriteView;
	private TextView secretView = null;

	private LinearLayout detailsContainer;
	private LinearLayout moreDetailsContainer = null;
	private TextView feedbackView = null;

	private UserProfile profile = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_view_profile_about, container, false);
		setUp();
		return rootView;
	}

	private void setUp() {
		if (rootView == null ) {
			return;
		}

		initData();
		initViews();
		populateProfile();
	}

	private void initData() {
		try {
			context = getActivity();
			activity = getActivity();
			instance = this;
			app = (RalreVan) context.getApplicationContext();
			dataStore = app.getUserSession();
			// The image helper is created per fragment, using the activity context.
			imageLoader = new ImageHelper(context);

			profile = dataStore.getViewedProfile();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	private void initViews() {
		try {
			detailsContainer = (LinearLayout) rootView.findViewById(R.id.ll_user_profile_details_container);
			moreDetailsContainer = (LinearLayout) rootView.findViewById(R.id.ll_user_profile_more_details_container);
			feedbackView = (TextView) rootView.findViewById(R.id.tv_feedback_message);

			profileImage = (ImageView) rootView.findViewById(R.id.iv_user_profile_image);
			imageProgress = (ProgressBar) rootView.findViewById(R.id.pb_user_profile_image_loading);
			usernameView = (TextView) rootView.findViewById(R.id.tv_user_profile_username);
			taglineView = (TextView) rootView.findViewById(R.id.tv_user_profile_tag_line);
			nameView = (TextView) rootView.findViewById(R.id.tv_user_profile_name);
			ageView = (TextView) rootView.findViewById(R.id.tv_user_profile_age);
			locationView = (TextView) rootView.findViewById(R.id.tv_user_profile_location);
			aboutView = (TextView) rootView.findViewById(R.id.tv_user_profile_about);
			lifeView = (TextView) rootView.findViewById(R.id.tv_user_profile_life);
			favouriteView = (TextView) rootView.findViewById(R.id.tv_user_profile_favourite);
			secretView = (TextView) rootView.findViewById(R.id.tv_user_profile_secret);
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	public void populateProfile() {
		try {
			// The photo is requested before the privacy check, so private profiles still show it
			// with its loading state.
			String imageUrl = AppUtils.getImageUrl(context, profile.getUsername(), 0, true);
			imageLoader.displayImageWithStates(context, imageUrl, profileImage, imageProgress, profile.getId(), "user");

			usernameView.setText(profile.getUsername());

			// Private profiles stop here, so the per-field views below are not touched.
			if (profile.isProfilePrivate()) {
				detailsContainer.setVisibility(View.GONE);
				moreDetailsContainer.setVisibility(View.GONE);
				feedbackView.setVisibility(View.VISIBLE);
				feedbackView.setText(profile.getUsername() + " has their profile set has private.");
				return;
			}

			// Public profiles show both detail blocks and hide the notice, the reverse of the
			// private branch.
			detailsContainer.setVisibility(View.VISIBLE);
			moreDetailsContainer.setVisibility(View.VISIBLE);
			feedbackView.setVisibility(View.GONE);

			// getTagline and getName are used without a null check; a null value throws, and the
			// catch below finishes the activity.
			if (!profile.getTagline().isEmpty()) {
				taglineView.setText(profile.getTagline());
			}
			else {
				taglineView.setVisibility(View.GONE);
			}

			if (!profile.getName().isEmpty()) {
				nameView.setText(profile.getName());
			}
			else {
				nameView.setVisibility(View.GONE);
			}

			String ageText = profile.getAgeText();
			// An empty age text hides the view but does not clear whatever text it already held.
			if (!ageText.isEmpty()) {
				ageView.setText(ageText);
			}
			else {
				ageView.setVisibility(View.GONE);
			}

			String location = profile.getLocation();
			// The check reads the age view's text, not ageText, and the separator makes the
			// location read after the age. Example: age "30" and location "Leeds" display as "30"
			// and " / Leeds".
			if (location != null && !location.isEmpty() &&  !ageView.getText().toString().isEmpty()) {
				String allLocation = " / " + location;
				locationView.setText(allLocation);
			}

			// These fields hold HTML, so Html.fromHtml turns their markup into styled text.
			aboutView.setText(Html.fromHtml(profile.getAbout()));
			lifeView.setText(Html.fromHtml(profile.getLife()));
			favouriteView.setText(Html.fromHtml(profile.getFavourite()));
			secretView.setText(Html.fromHtml(profile.getSecret()));
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	public void onResumeHook() {}

	public void onPauseHook() {}

	public void showTab() {}

	public void hideTab() {}
}
