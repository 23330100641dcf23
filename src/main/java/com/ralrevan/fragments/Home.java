package com.ralrevan.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.MeetupAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Event;
import com.ralrevan.models.Vote;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen fragment that fetches meetups from the server and shows them in a list; it publishes
 * itself through the static instance so other screens can reach it.
 */
public class Home extends Fragment 
{
	Context context = null;
	Activity activity = null;
	RalreVan app = null;
	SessionState dataStore = null;
	Resources resources = null;
	
	View rootView = null;
	Thread loadThread = null;

	ListView meetupList = null;
	
	/**
	 * Not read or written anywhere in this class.
	 */
	ArrayList<Vote> upcomingListings = new ArrayList<Vote>();
	ArrayList<Vote> filteredListings = new ArrayList<Vote>();
	ArrayList<Event> loadedMeetups = new ArrayList<Event>();
	ArrayList<Event> visibleMeetups = new ArrayList<Event>();
	
	/**
	 * The paging fields are not read in this class; every fetch asks for the full listing.
	 */
	int pageOffset = 0;
	int pageSize = 10;
	long lastLoadTime = 0;
	
	public static Home instance = null;
	
	MeetupAdapter meetupAdapter = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	//Set up the context and activity
    	this.activity = this.getActivity();
    	this.context = this.getActivity();
    	// Cast to the application class; this fails if the manifest names a different Application.
    	this.app = (RalreVan) context.getApplicationContext();
    	this.dataStore = this.app.getUserSession();
    	this.resources = activity.getResources();
    	
    	//Set up the root view
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        
        //Set a reference to this fragment
        Home.instance = this;

        //Set the actionbar
        if (com.ralrevan.views.Home.instance != null) {
            // The hosting screen may not exist yet, so the action bar is only set when its static
            // instance is present.
            com.ralrevan.views.Home.instance.setActionBarContent("Home", getResources().getDrawable(R.drawable.icon_holo_dark_home));
        }
        
        //Initialize the upcoming list view
        meetupList = (ListView) rootView.findViewById(R.id.lv_upcoming);

        //Initialize the chat button
        final Button chatButton = (Button) rootView.findViewById(R.id.btn_chat);
        chatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Screen index 1 is passed to the hosting screen; the meaning of the index is
                // decided there.
                app.getHome().showScreen(1);
            }
        });

        //Initialize the share button
        final Button shareButton = (Button) rootView.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                app.getHome().showScreen(2);
            }
        });

        //Set up the  adapter
        meetupAdapter = new MeetupAdapter(activity, visibleMeetups);
        // The adapter holds visibleMeetups itself, so later changes to that list only show after
        // notifyDataSetChanged.
        meetupList.setAdapter(meetupAdapter);

        //Disable the permanent menu key
        AppUtils.disablePermanentMenuKey(context);
        
        //Load the list of upcoming meetups
        loadMeetups();
        
        return rootView;
    }
    
	/**
	 *  Loads the listing of meetups
	 */
	public void loadMeetups()
	{
		//Search for meetups and load them into the listview
		app.getServerApi().getUpcomingMeetups(activity, new ApiCallback()
		{
			public void onResponse(String url, JSONObject data, String errorMessage)
			{
				// A null or empty error message counts as success; any other text ends the load
				// with a toast and leaves the list as it was.
				if (errorMessage != null && !errorMessage.equals(""))
				{
					Log.e("SearchMeetups", errorMessage);
					AppUtils.showToast(context, "There was a problem contacting the server, please try again", Toast.LENGTH_LONG);
					return;
				}

				// A missing body leaves the current list untouched.
				if (data == null)
				{
					//There was empty response from the server
					return;
				}
					
				try
				{
                    //If the response contains an object named 'meetups' and the val is an array
					if (data.has("meetups") && data.get("meetups").getClass().getName().equals("org.json.JSONArray"))
					{
						//Get the meetups JSONArray
						JSONArray meetups = data.getJSONArray("meetups");
						
						// Each response replaces the meetups loaded before, so calling loadMeetups
						// again does not show them twice.
						loadedMeetups.clear();

                        //Loop through looking for meetups
						for (int i = 0; i < meetups.length(); i++)
						{
							JSONObject meetup = meetups.getJSONObject(i);
							Event newMeetup = new Event(context, meetup.toString());
							loadedMeetups.add(newMeetup);
						}
					}
					
					//Run the filter meetups function
					filterUpcoming();
					
				} catch (Exception e) {
					// A malformed entry stops the loop, and filterUpcoming is skipped because it
					// sits in the same try.
					e.printStackTrace();
				}

			}
		});
	}
	
	/**
	 * Copies the loaded meetups into the visible listing on a background
	 * thread and refreshes the list
	 */
	private void filterUpcoming()
	{
		// Replaces the reference every time, so the interrupt check below reads whichever thread
		// was started last.
		loadThread = new Thread(new Runnable()
		{
			public void run()
			{
				//Create a new list of meetups to show
				ArrayList<Event> filteredList = new ArrayList<Event>();
				
				//Make a copy of the list to prevent concurrency and iteration errors
				ArrayList<Event> listingsCopy = new ArrayList<Event>();
				// A snapshot, so adding to loadedMeetups during the loop cannot throw
				// ConcurrentModificationException.
				listingsCopy.addAll(loadedMeetups);
				
				//Loop through all the listings
				for (Event meetup : listingsCopy)
				{
					//If this thread has been interrupted
					if (loadThread.isInterrupted()) {
						// An interrupt stops copying, and only the meetups added so far are shown.
						break;
					}

					//Add the meetup to the filtered listing
					filteredList.add(meetup);
				}

				//If we still have an active activity
				if (activity != null)
				{
					// The adapter, its list visibleMeetups and the views may only be touched on the
					// UI thread. The activity field is set once in onCreateView and never cleared,
					// so this check does not notice a detached fragment.
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							//Replace the shown meetups with the filtered ones
							visibleMeetups.clear();
							visibleMeetups.addAll(filteredList);

							//Show the list view
							meetupList.setVisibility(View.VISIBLE);
							
							//Notify the adapter
							meetupAdapter.notifyDataSetChanged();
							
							if (loadedMeetups.isEmpty())
							{
							}
						}
					});					
				}

			}
		});

		//Start the thread
		loadThread.start();			
	}
	
    /**
     * Finish the host activity
     */
    public void finishHost()
    {
        // getActivity is null once the fragment is detached, so finish is only called while
        // attached.
        if (this.getActivity() != null) {
            this.getActivity().finish();
        }
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Uses the cached activity, which may differ from getActivity if the fragment was
    	// recreated.
    	AppUtils.trackActivityState(activity, this.getClass().getName(), true);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	AppUtils.trackActivityState(activity, this.getClass().getName(), false);
    }

}
