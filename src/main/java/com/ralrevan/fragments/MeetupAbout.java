package com.ralrevan.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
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
import com.ralrevan.core.ImageViewSquare;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Event;
import com.ralrevan.models.User;
import com.ralrevan.views.ProfileDetails;

/**
 * Shows the details of the meetup held in the session store: image, name, location, time,
 * description and organizer.
 */
public class MeetupAbout extends Fragment
{
	//Basics
	private Context context = null;
	private Activity activity = null;
	private RalreVan app = null;	
	private SessionState dataStore = null;
	private View rootView = null;
	
	//Helpers
	private ImageHelper imageLoader = null;
	
	//Views
	private ImageView meetupImage = null;
	private ProgressBar meetupImageLoading = null;
	private ImageViewSquare ownerImage = null;
	private ProgressBar ownerImageLoading = null;
	private TextView nameView = null;
	private TextView locationView = null;
	private TextView datetimeView = null;
	private TextView aboutView = null;
	private LinearLayout contentLayout = null;
	private ProgressBar loadingBar = null;
	private LinearLayout aboutContainer = null;
	private TextView feedbackView = null;
	
	//Stored values
	private Event meetup = null;
	
	//The static instance of this fragment
	public static MeetupAbout instance = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		this.rootView = inflater.inflate(R.layout.fragment_view_meetup_about, container, false);
		this.initialize();
		return this.rootView;
	}

	/**
	 * Ensures the fragment is initialized
	 */
	private void initialize()
	{
		// Each step runs only if the one before succeeded, so a failed setup leaves the fragment
		// on its blank inflated layout.
		if (this.rootView != null)
		{
			//Initialize the core elements
			if (initCore())
			{
				//Bind the views
				if (bindViews()) {
					//Load the meetup
					loadMeetup();
				}					
			}
		}
	}

	/**
	 * Initializes the core elements of this fragment
	 */
	private boolean initCore()
	{
		try
		{
			//Set up the basics
			context = this.getActivity();
			activity = (AppCompatActivity) this.getActivity();
			instance = this;
			app = (RalreVan) context.getApplicationContext();
			dataStore = app.getUserSession();
			imageLoader = new ImageHelper(context);
			
			//Get the meetup data
			meetup = dataStore.getMeetup();			
		} catch (Exception e) {
			// Any setup failure, including a missing meetup, is swallowed here and the view stays
			// empty.
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Binds the views
	 */
	private boolean bindViews()
	{
		try
		{
			//Bind the views
			loadingBar = (ProgressBar) this.rootView.findViewById(R.id.pb_loading);
			// findViewById returns null on a layout mismatch without throwing; the null only
			// surfaces later when the view is used.
			contentLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_content);
			aboutContainer = (LinearLayout) this.rootView.findViewById(R.id.ll_about_container);
			feedbackView = (TextView) this.rootView.findViewById(R.id.tv_feedback_message);
			meetupImage = (ImageView) this.rootView.findViewById(R.id.iv_meetup_image);
			meetupImageLoading = (ProgressBar) this.rootView.findViewById(R.id.pb_meetup_loading);
			nameView = (TextView) this.rootView.findViewById(R.id.tv_meetup_name); 
			locationView = (TextView) this.rootView.findViewById(R.id.tv_meetup_location);
			datetimeView = (TextView) this.rootView.findViewById(R.id.tv_meetup_datetime);
			aboutView = (TextView) this.rootView.findViewById(R.id.tv_meetup_about);
			ownerImage = (ImageViewSquare) this.rootView.findViewById(R.id.ivs_meetup_owner_image);
			ownerImageLoading = (ProgressBar) this.rootView.findViewById(R.id.pb_meetup_owner_loading);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 *  Set up the fragment to individually display meetup details
	 */
	public void loadMeetup()
	{
		try
		{
			//Hide the layout and show the loading bar
			contentLayout.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);

			//Load the details in a separate thread
			Thread loadDetailsThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					//Get the root URL
					String rootUrl = AppUtils.getMetaDataString(context, "URL_ROOT");
					
					//Prepend the URL to the meetup image
					String meetupUrl = rootUrl + meetup.getImagePath();
					// This changes the shared Event in place, so each call prefixes the root URL
					// again. A second load gives, for example, root + root + path.
					meetup.setImagePath(meetupUrl);

					//Prepend the URL to the organizer's user image
					String ownerUrl = rootUrl + "image/" + meetup.getOrganizer().getUsername();
					// The organizer image URL is stored in the meetup's url field, which the owner
					// image load below reads.
					meetup.setUrl(ownerUrl);

					//Return back to the UI
					if (activity != null)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								//Load the meetup image
								imageLoader.displayImageWithStates(context, meetup.getImagePath(), meetupImage, meetupImageLoading, meetup.getId(), "meetup");

                                //Set the meetup name
                                nameView.setText(meetup.getName());
                                // The text is already set above, so this branch only decides
                                // whether the name view is hidden.
                                if (meetup.getName() == null || meetup.getName().isEmpty()) {
                                    nameView.setVisibility(View.GONE);
                                }
                                else {
                                    nameView.setText(meetup.getName());
                                }

								//Show the location
								if (meetup.getLocation() == null || meetup.getLocation().isEmpty()) {
									locationView.setVisibility(View.GONE);
								}
								else {
									locationView.setText(meetup.getLocation());
								}

								//Show or hide the date and time, depending on if it exists
								if (meetup.getDateTime() == null || meetup.getDateTime().isEmpty()) {
									datetimeView.setVisibility(View.GONE);
								}
								else {
									datetimeView.setText(meetup.getDateTime());
								}

								//Show or hide the about section, depending on if it exists
								if (meetup.getAbout() == null || meetup.getAbout().isEmpty()) {
									// Both views are hidden so no empty section header is left on
									// screen.
									aboutContainer.setVisibility(View.GONE);
									aboutView.setVisibility(View.GONE);
								}
								else {
									//Set the about info and show it
									aboutView.setText(Html.fromHtml(meetup.getAbout()));
									// Only the container is made visible. aboutView is assumed
									// visible in the layout unless an earlier load hid it.
									aboutContainer.setVisibility(View.VISIBLE);
								}

								//Load the owner image
								imageLoader.displayImageWithStates(context, meetup.getUrl(), ownerImage, ownerImageLoading, meetup.getOrganizer().getId(), "meetup");
								ownerImage.setOnClickListener( new View.OnClickListener() {
									public void onClick(View v) {
										//Load the profile of the meetup organizer
										User organizer = meetup.getOrganizer();
										if (organizer != null) {
											String organizerUsername = organizer.getUsername();
											// Organizers shown as anonymous have no profile to
											// open, so the tap does nothing for them.
											if (AppUtils.isNotEmpty(organizerUsername) && !organizerUsername.equalsIgnoreCase("anonymous")) 
											{
												//Display the users profile
												Intent intent = new Intent(context, ProfileDetails.class);
												intent.putExtra("USER_USERNAME", organizerUsername);
												startActivity(intent);
											}
										}
									}
								});

                                //Hide the loading bar and the feedback, and show the content
								loadingBar.setVisibility(View.GONE);
								feedbackView.setVisibility(View.GONE);
								contentLayout.setVisibility(View.VISIBLE);									
							}
						});
					}

				}
			}); loadDetailsThread.start();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failure while setting up the load closes the host activity; this throws if the
			// fragment is already detached.
			this.getActivity().finish();
		}

	}

	/**
	 * Called during the teardown of this fragment
	 */
	public void onTeardown() {

	}

	/**
	 * Called when setting up this fragment
	 */
	public void onSetup() {

	}
}
