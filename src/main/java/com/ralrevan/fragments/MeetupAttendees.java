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
import com.ralrevan.adapters.AttendeesAdapter;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Event;
import com.ralrevan.models.User;
import com.ralrevan.views.ProfileDetails;

import java.util.ArrayList;

/**
 * Grid of the meetup's attendees that reveals them 20 at a time as the user scrolls to the end.
 */
public class MeetupAttendees extends Fragment 
{
	//Basics
	private Context context = null;
	private Activity activity = null;
	private RalreVan app = null;
	private SessionState dataStore = null;
	private View rootView = null;

    //Views
    private ProgressBar loadingBar = null;
    private GridView attendeeGrid = null;

    //Lists and references
    private ArrayList<User> allAttendees = new ArrayList<User>();
    private ArrayList<User> shownAttendees = new ArrayList<User>();

    //Adapters
    private AttendeesAdapter attendeeAdapter = null;
    
	//Data storage
	private Event meetup = null;
	private int shownCount = 0;
    /**
     * With a page size of 20, the first load shows attendees 1 to 20, the next shows 1 to 40, and
     * so on.
     */
    private int pageSize = 20;
    /**
     * Remembers the scroll end that last triggered a load, so repeated onScroll calls at the same
     * end load only once.
     */
    private int lastScrollEnd = 0;
	/**
	 * Set on the UI thread before the worker starts and cleared on the UI thread after it
	 * finishes, so only one page builds at a time.
	 */
	private boolean pageLoading = false;

    //The static instance of this fragment
	public static MeetupAttendees instance = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	//Set up the root view
        this.rootView = inflater.inflate(R.layout.fragment_view_meetup_attendees, container, false);
        this.ensureViews();
        return this.rootView;
    }
    
	/**
	 * Ensures the views are set up
	 */
	private void ensureViews()
	{
		if (rootView != null) 
		{
			//Initialize the context
			this.initData();
			
			//Setup the initial views
			this.setupGrid();
		}
	}
    
	/**
	 * Initializes the data for this fragment
	 */
	private void initData()
	{
		try
		{
			//Set up the basics
			this.context = this.getActivity();
			this.activity = this.getActivity();
			instance = this;

			this.app = (RalreVan) context.getApplicationContext();
			this.dataStore = app.getUserSession();
			
			//Get the meetup data
			this.meetup = dataStore.getMeetup();
			// If the meetup is missing, this throws, the catch closes the activity, and
			// allAttendees keeps its empty initial list.
			this.allAttendees = meetup.getAttendees();
		} catch (Exception e) {
			e.printStackTrace();
			this.getActivity().finish();
		}
	}
	
	/**
	 * Set up the grid view
	 */
	private void setupGrid()
	{
		try
		{
			//Bind the views
			loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
			attendeeGrid = (GridView) rootView.findViewById(R.id.gv_meetup_attendees);

            //Open the profile of a tapped attendee
            attendeeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    //Get the user at that position
                    User user = allAttendees.get(position);

                    //If the user exists
                    if (user != null)
                    {
                        //Load the profile of the attendee
                        String username = user.getUsername();
                        // Attendees with no username or named anonymous do not open a profile.
                        if (AppUtils.isNotEmpty(username) && !username.equalsIgnoreCase("anonymous"))
                        {
                            //Display the users profile
                            Intent intent = new Intent(context, ProfileDetails.class);
                            intent.putExtra("USER_USERNAME", username);
                            startActivity(intent);
                        }
                    }

                }
            });

            //Load the next page when scrolled to the end
            attendeeGrid.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    //Get the end of the scroll
                    int currentScrollEnd = (firstVisibleItem + visibleItemCount);

                    //If we're at the end of the list
                    if (totalItemCount > 0 && currentScrollEnd == totalItemCount && lastScrollEnd != currentScrollEnd)
                    {
                        //Update the current scroll end
                        lastScrollEnd = currentScrollEnd;

                        //Load the next page
                        loadNextPage();
                    }
                }
            });

            //Set up the adapters
            attendeeAdapter = new AttendeesAdapter(activity, context, shownAttendees);
            // The adapter holds shownAttendees, which the UI thread clears and refills in place
            // after each page.
            attendeeGrid.setAdapter(attendeeAdapter);
            // The grid stays hidden behind the loading bar until the first page is shown.
            attendeeGrid.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);

            //Load the first page
            loadNextPage();

		} catch (Exception e) {
			e.printStackTrace();
			this.getActivity().finish();
		}

	}

    /**
     * Loads the next page of attendees
     */
    private void loadNextPage()
    {
        //If we're not already loading something
        if (!pageLoading)
        {
            //Set up the thread
            Thread pageThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    //Increment the shown count to indicate the number to display in the UI
                    shownCount += pageSize;

                    //Collect the attendees to show
                    final ArrayList<User> pageAttendees = new ArrayList<User>();

                    //Loop through all the attendees
                    int shown = 0;
                    // The list is rebuilt from the start each page instead of appending. With 45
                    // attendees and a count of 60, all 45 are shown.
                    for (User user : allAttendees)
                    {
                        //Add the attendee
                        pageAttendees.add(user);
                        shown++;

                        //If we've reached the end of the count
                        if (shown >= shownCount) {
                            break;
                        }
                    }

                    //Return to the UI
                    if (activity != null)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //Show the result, hide the loading bar, and set paging to false
                                loadingBar.setVisibility(View.GONE);
                                attendeeGrid.setVisibility(View.VISIBLE);
                                //Replace the shown attendees; the adapter holds this list
                                shownAttendees.clear();
                                shownAttendees.addAll(pageAttendees);
                                attendeeAdapter.notifyDataSetChanged();

                                //Indicate that the page is no longer loading
                                pageLoading = false;
                            }
                        });
                    }


                }
            });

            //Show the loading indicator, turn on the page loading flag, and run the thread
            loadingBar.setVisibility(View.VISIBLE);
            // The flag is set before start so a scroll event during this call cannot queue a
            // second page.
            pageLoading = true;
            pageThread.start();
        }

    }

	/**
	 * Called during the setup of this fragment
	 */
	public void onSetup() {
		
	}

	/**
	 * Called during the teardown of this fragment
	 */
	public void onTeardown() {
		
	}

}
