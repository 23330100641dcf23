/*
 * Shows a paged, filterable list of other users' profiles, with a filter drawer that slides in
 * from the right. Start-up runs as a fixed chain: the views are bound, the dropdown option lists
 * are fetched and kept as preference strings, the last saved search is copied into preferences,
 * the filter widgets are filled from those preferences, and then the first page is requested.
 * Preferences link the drawer and the request: saveFilters writes widget values into them and
 * fetchProfiles reads them back to build the query. Each page of results is added to allProfiles
 * and then copied on a worker thread into profiles, which backs the list adapter. Scrolling to the
 * bottom asks for the next page until the server's page count is reached.
 */
package com.ralrevan.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.ProfileAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.RalreVanDatabaseHelper;
import com.ralrevan.models.UserProfile;
import com.ralrevan.views.Home;
import com.ralrevan.views.LocationSelection;
import com.ralrevan.views.ProfileDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The suppressed lint checks match the null parent passed when inflating the list footer and the
 * Gravity.RIGHT used to open and close the filter drawer.
 */
@SuppressLint({"InflateParams", "RtlHardcoded"})
public class SearchProfiles extends Fragment {
	// context and activity are both set from getActivity in initServices, so they stay null until
	// onCreateView has run; the request callbacks and the worker thread all go through them.
	Context context;
	Activity activity;
	// Static handle to the most recently created instance, assigned in initServices.
	public static SearchProfiles instance;
	View rootView;
	// Session object that supplies the user's own profile; loadMyProfile writes a freshly fetched
	// profile back into it.
	SessionState settings;
	UserProfile myProfile;
	DrawerLayout filterDrawer;
	ActionBarDrawerToggle drawerToggle;
	RalreVan app;
	// Comes from the application's getMessageStore; only search() uses it, to clear entries before
	// a username search.
	RalreVanDatabaseHelper cacheManager;
	// Shown while the default search information loads; showMessage or the end of
	// loadFilterSettings dismisses it.
	ProgressDialog progressDialog;
	
	// Every profile received since the last refresh, across all pages fetched so far; a refresh
	// clears it and each later page adds to it.
	ArrayList<UserProfile> allProfiles = new ArrayList<UserProfile>();
	// The list held by profileAdapter. It is only changed in place (clear and addAll) so the
	// adapter keeps seeing the same instance. initServices replaces it before initSearchAndList
	// builds the adapter, and that order has to stay.
	ArrayList<UserProfile> profiles = new ArrayList<UserProfile>();
	ProfileAdapter profileAdapter;
	ProgressBar loadingProgressBar;
	TextView messageText;
	ListView profileListView;
	ImageButton searchButton;
	EditText usernameInput;
	// Item count at which the scroll listener last asked for a page, so repeated scroll events at
	// the same bottom position send only one request; a refresh resets it to 0.
	int lastRequestedOffset = 0;

	// Overwritten from the stored limit on every fetch; 10 is only the value before the first
	// fetch.
	int resultsLimit = 10;
	// Overwritten from preferences and clamped to 18..100 on every fetch.
	int ageMinimum = 18;
	
	// Next page to request. A response sets it to the page the server returned, and the UI update
	// then adds one, so after page 1 arrives it reads 2.
	int currentPage = 1;
	// Page count from the last response. While it is still 0, currentPage (1) is above it, so the
	// scroll listener requests nothing before the first reply.
	int totalPages = 0;
	// True from the moment a search request is sent until its callback runs; fetchProfiles does
	// nothing while it is set.
	boolean isLoading = false;
	
	Spinner whoSpinner;
	// Maps the id sent as "who" to its label. The TreeMap keeps the keys ascending, so spinner
	// rows follow id order and positions can be matched back to ids by label.
	TreeMap<Integer, String> whoOptions = new TreeMap<Integer, String>();
	
	EditText ageMinimumInput;
	EditText ageMaximumInput;
	
	EditText pointsMinimumInput;
	EditText pointsMaximumInput;
	
	Spinner distanceSpinner;
	// Keys are the distance in kilometres sent to the server, with 1 standing for "Any".
	TreeMap<Integer, String> distanceOptions = new TreeMap<Integer, String>();
	TextView locationNameText;
	TextView locationLatitudeText;
	TextView locationLongitudeText;
	Button changeLocationButton;
	
	CheckBox withPhotoCheckBox;
	
	Spinner relationshipSpinner;
	// Filled from the server's relationship list on each populateOptions call, plus -1 for "Any".
	TreeMap<Integer, String> relationshipOptions = new TreeMap<Integer, String>();
	
	Spinner educationSpinner;
	TreeMap<Integer, String> educationOptions = new TreeMap<Integer, String>();
	
	Spinner jobSpinner;
	TreeMap<Integer, String> jobOptions = new TreeMap<Integer, String>();
	
	Spinner limitSpinner;
	// Keys and labels hold the same number, so a label maps straight back to the page size.
	TreeMap<Integer, String> limitOptions = new TreeMap<Integer, String>();
	
	Spinner sortSpinner;
	TreeMap<Integer, String> sortOptions = new TreeMap<Integer, String>();
	
	Button filterSearchButton;
	
	// Request code passed with the location picker; onActivityResult acts only when both this and
	// RESULT_OK match.
	int locationRequestCode = 1;
	int locationResultCode = Activity.RESULT_OK;
	
	// "Loading" row shown below the list while more pages remain.
	View footerView;
	// Worker that copies allProfiles into profiles; fetchProfiles interrupts it before starting
	// another request.
	Thread searchThread;
	// Passed to searchProfiles; true only until the first search callback has run.
	boolean firstLoad = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_search_profiles, container, false);
		if (rootView != null) {
			initViews();
		}
		return rootView;
	}

	// Order matters. The services must exist before the list and drawer use context and app, and
	// the drawer widgets must be bound before loadDefaultSearchOptions, because its callback fills
	// them through populateOptions.
	private void initViews() {
		initServices();
		initSearchAndList();
		initFilterDrawer();
		loadDefaultSearchOptions();
	}

	// Collects the shared objects from the host activity and the application. Any failure, such as
	// the application not being a RalreVan, finishes the host activity.
	private void initServices() {
		try {
			context = getActivity();
			activity = getActivity();
			instance = this;
			app = (RalreVan) context.getApplicationContext();
			cacheManager = app.getMessageStore();
			settings = app.getUserSession();

			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);

			myProfile = settings.getMyProfile();

			// Fresh lists are created here, before initSearchAndList hands profiles to the
			// adapter.
			allProfiles = new ArrayList<UserProfile>();
			profiles = new ArrayList<UserProfile>();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	// Binds the username search box, the result list, its paging footer and the adapter, and turns
	// on this fragment's options menu. Any exception finishes the host activity.
	private void initSearchAndList() {
		try {
			// Home.instance is a static reference that may be unset; the action bar title is set
			// only when it exists.
			if (Home.instance != null) {
				Home.instance.setActionBarContent("People", getResources().getDrawable(R.drawable.icon_holo_dark_search));
			}
			
			loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
			messageText = (TextView) rootView.findViewById(R.id.tv_message);
			
			usernameInput = (EditText) rootView.findViewById(R.id.et_search_username);
			// Only the keyboard's search action triggers a search; other editor actions return
			// false so the default handling still applies.
			usernameInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						search();
						handled = true;
					}
					return handled;
				}
			});
			
			searchButton = (ImageButton) rootView.findViewById(R.id.ibtn_search);
			searchButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					search();
				}
			});

			profileListView = (ListView) rootView.findViewById(R.id.lv_profiles);
			// Opens the details screen for the tapped profile. The position indexes profiles
			// directly, and the footer was added as not selectable.
			profileListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					UserProfile userProfile = profiles.get(position);
					if (userProfile != null) {
						String username = userProfile.getUsername();
						// Profiles with an empty username, or with "anonymous" in any letter case,
						// do not open the details screen.
						if (AppUtils.isNotEmpty(username) && !username.equalsIgnoreCase("anonymous")) {
							Intent intent = new Intent(context, ProfileDetails.class);
							intent.putExtra("USER_USERNAME", username);
							startActivity(intent);
						}
					}
				}
			});
			profileListView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Paging only continues while currentPage is still within totalPages. After
					// the last page is shown, currentPage is one past totalPages and this stops.
					if (currentPage <= totalPages) {
						int lastVisibleItem = firstVisibleItem + visibleItemCount;
						// Example: firstVisibleItem 3 and visibleItemCount 7 give 10, which equals
						// a totalItemCount of 10. The next page is requested and
						// lastRequestedOffset becomes 10, so later callbacks at the same spot send
						// nothing more until the list grows.
						if (totalItemCount > 0 && lastVisibleItem == totalItemCount) {
							if (lastRequestedOffset != lastVisibleItem) {
								lastRequestedOffset = lastVisibleItem;
								refreshProfiles(false);
							}
						}
					}
				}
			});
			
			// The footer is inflated with no parent and added before setAdapter, which older
			// platform releases require. It starts hidden until updateProfileList finds more
			// pages.
			footerView = activity.getLayoutInflater().inflate(R.layout.lv_footer_loading, null, false);
			profileListView.addFooterView(footerView, null, false);
			footerView.setVisibility(View.GONE);

			// The adapter and this fragment share the profiles list, so each change is followed by
			// notifyDataSetChanged.
			profileAdapter = new ProfileAdapter(activity, profiles);
			profileListView.setAdapter(profileAdapter);

			// Without this call the fragment's onCreateOptionsMenu is never used, and the refine
			// item that toggles the drawer would not appear.
			setHasOptionsMenu(true);
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}
	
	// Shows the progress dialog and fetches the relationship, education and job option lists, then
	// moves on to loadFilterSettings. It shows an error message instead when neither the reply nor
	// stored lists can be used.
	private void loadDefaultSearchOptions() {
		try {
			progressDialog.setMessage("Getting search information...");
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		app.getServerApi().getProfileDropdownData(getActivity(), new ApiCallback() {
			@Override
			public void onResult(String method, JSONObject response, String error) {
				// Lists kept from an earlier run; an empty string means none has been stored under
				// that key.
				String relationshipStatusesJson = SessionState.getStringPreference(context, "relationship_statuses_json", "");
				String educationLevelsJson = SessionState.getStringPreference(context, "education_levels_json", "");
				String jobsJson = SessionState.getStringPreference(context, "jobs_json", "");

				// When all three lists are already stored, a server error is ignored, so a failed
				// request can still fall through to the stored lists below.
				if (!relationshipStatusesJson.isEmpty() && !educationLevelsJson.isEmpty() && !jobsJson.isEmpty()) {
					error = null;
				}

				if (AppUtils.isNotEmpty(error)) {
					Log.e("SearchProfiles", error);
					showMessage("There was a problem getting the default search information from the server, please try again");
				} else if (response != null) {
					try {
						// getJSONObject throws when "data" is missing, which lands in the catch
						// and shows the error message.
						JSONObject data = response.getJSONObject("data");
						if (data != null) {
							// Each list is kept as its JSON text under a fixed preference key;
							// populateOptions parses these same keys.
							if (data.has("relationship")) {
								JSONObject json_relationship = data.getJSONObject("relationship");
								SessionState.setStringPreference(context, "relationship_statuses_json", json_relationship.toString());
							}

							if (data.has("education")) {
								JSONObject json_education = data.getJSONObject("education");
								SessionState.setStringPreference(context, "education_levels_json", json_education.toString());
							}

							if (data.has("jobs")) {
								JSONObject json_jobs = data.getJSONObject("jobs");
								SessionState.setStringPreference(context, "jobs_json", json_jobs.toString());
							}
							
							// Continues the start-up chain; when the reply has no usable data, the
							// chain stops here with an error message.
							loadFilterSettings();
						}
					} catch (Exception e) {
						e.printStackTrace();
						showMessage("There was a problem getting the default search information from the server, please try again");
					}
				} else if (!relationshipStatusesJson.isEmpty() && !educationLevelsJson.isEmpty() && !jobsJson.isEmpty()) {
					// No reply, but the option lists stored from an earlier run stand in for it.
					loadFilterSettings();
				} else {
					// Reached only when there is no reply and at least one list has never been
					// stored, leaving the drawer with nothing to show.
					showMessage("There was a problem getting the default search information from the server, please try again");
				}
			}
		});
	}
	
	// Fetches the user's last saved search and copies each field it holds into the matching filter
	// preference. Whatever the outcome, it then fills the drawer, dismisses the dialog and starts
	// the first search.
	private void loadFilterSettings() {
		app.getServerApi().getLastProfileSearch(activity, new ApiCallback() {
			@Override
			public void onResult(String method, JSONObject response, String error) {
				if (AppUtils.isNotEmpty(error)) {
					Log.e("SearchProfiles", error);
				} else {
					try {
						// Proceeds only when the reply carries a "data" member.
						if ((response != null) && response.has("data") && response.getClass().getName().equals("org.json.JSONObject")) {
							JSONObject data = response.getJSONObject("data");
							if (data != null) {
								// An inner "data" member is read as a string and parsed as JSON,
								// so the saved search can arrive as JSON text inside the outer
								// object.
								if (data.has("data")) {
									data = new JSONObject(data.getString("data"));
								}
								
								if (data.has("who")) {
									// Values are read as strings and converted. A non-numeric
									// value throws, and the catch skips every field after it,
									// while fields already written stay written.
									SessionState.setIntPreference(context, "setting_profiles_filter_who", Integer.valueOf(data.getString("who")));
								}
		    					
		    					if (data.has("age_minimum")) {
		    						SessionState.setIntPreference(context, "setting_profiles_filter_age_minimum", Integer.valueOf(data.getString("age_minimum")));
		    					}
		    					
		    					if (data.has("age_maximum")) {
		    						SessionState.setIntPreference(context, "setting_profiles_filter_age_maximum", Integer.valueOf(data.getString("age_maximum")));
		    					}
		    					
		    					if (data.has("points_minimum")) {
		    						SessionState.setLongPreference(context, "setting_profiles_filter_points_minimum", Long.valueOf(data.getString("points_minimum")));
		    					}
		    					
		    					if (data.has("points_maximum")) {
		    						SessionState.setLongPreference(context, "setting_profiles_filter_points_maximum", Long.valueOf(data.getString("points_maximum")));
		    					}
		    					
		    					if (data.has("distance")) {
		    						SessionState.setIntPreference(context, "setting_profiles_filter_distance", Integer.valueOf(data.getString("distance")));
		    					}
		    					
		    					if (data.has("location")) {
		    	                    SessionState.setStringPreference(context, "setting_profiles_filter_location_name", data.getString("location"));
		    	                }
		    	                
		    	                if (data.has("lat")) {
		    	                	SessionState.setFloatPreference(context, "setting_profiles_filter_location_latitude", Float.valueOf(data.getString("lat")));
		    	                }
		    	                
		    	                if (data.has("long")) {
		    	                	SessionState.setFloatPreference(context, "setting_profiles_filter_location_longitude", Float.valueOf(data.getString("long")));
		    	                }
		    	                
		    	                if (data.has("photo")) {
		    	                	String withPhoto = data.getString("photo");
		    	                	// Only the exact string "1" turns the with-photo filter on;
		    	                	// any other value stores false.
		    	                	boolean withPhotoChecked = (withPhoto.equals("1")) ? true : false;
		    	                	SessionState.setBooleanPreference(context, "setting_profiles_filter_with_photo", withPhotoChecked);
		    	                }
		    	                
		    	                if (data.has("relationship_status")) {
		    	                	SessionState.setIntPreference(context, "setting_profiles_filter_relationship_status", Integer.valueOf(data.getString("relationship_status")));
		    	                }
		    	                
		    	                if (data.has("education_level")) {
		    	                	SessionState.setIntPreference(context, "setting_profiles_filter_education_level", Integer.valueOf(data.getString("education_level")));
		    	                }
		    	                
		    	                if (data.has("job")) {
		    	                	SessionState.setIntPreference(context, "setting_profiles_filter_job", Integer.valueOf(data.getString("job")));
		    	                }
		    	                
		    	                if (data.has("limit")) {
		    	                	SessionState.setIntPreference(context, "setting_profiles_filter_limit", Integer.valueOf(data.getString("limit")));
		    	                }
		    	                
		    	                if (data.has("sort")) {
		    	                	SessionState.setIntPreference(context, "setting_profiles_filter_sort", Integer.valueOf(data.getString("sort")));
		    	                }
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// These three steps run after errors too, so the drawer is filled and a search
				// starts from whatever preferences already hold.
				populateOptions();
				if (progressDialog != null && progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}
				// Starts the first page; if the user's own profile is not known yet, it is fetched
				// first.
				refreshProfiles(true);
			}
		});
	}
	
	// Hooks the drawer toggle to the drawer, binds every filter widget, and wires the location
	// picker and the drawer's search button. Failures are only printed, so the fragment stays
	// open.
	private void initFilterDrawer() {
		try {
			filterDrawer = (DrawerLayout) rootView.findViewById(R.id.dl_filters_nav);
			// app_name is passed for both the open and close accessibility descriptions.
			drawerToggle = new ActionBarDrawerToggle(activity, filterDrawer, R.drawable.icon_navigation_drawer, R.string.app_name, R.string.app_name) {
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					// Asks the activity to rebuild the options menu whenever the drawer opens or
					// closes.
					getActivity().supportInvalidateOptionsMenu();
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					getActivity().supportInvalidateOptionsMenu();
				}
			};

			filterDrawer.setDrawerListener(drawerToggle);
			
			whoSpinner = (Spinner) rootView.findViewById(R.id.sp_filter_who);
			
			ageMinimumInput = (EditText) rootView.findViewById(R.id.et_filter_age_minimum);
			ageMaximumInput = (EditText) rootView.findViewById(R.id.et_filter_age_maximum);
			
			pointsMinimumInput = (EditText) rootView.findViewById(R.id.et_filter_points_minimum);
			pointsMaximumInput = (EditText) rootView.findViewById(R.id.et_filter_points_maximum);
			
			distanceSpinner = (Spinner) rootView.findViewById(R.id.sp_filter_distance);
			
			locationNameText = (TextView) rootView.findViewById(R.id.tv_filter_location_name);
			locationLatitudeText = (TextView) rootView.findViewById(R.id.tv_filter_location_latitude);
			locationLongitudeText = (TextView) rootView.findViewById(R.id.tv_filter_location_longitude);
			changeLocationButton = (Button) rootView.findViewById(R.id.btn_filter_change_location);
			changeLocationButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, LocationSelection.class);
					// Started from the fragment, so the result comes back to this fragment's
					// onActivityResult with locationRequestCode.
					startActivityForResult(intent, locationRequestCode);
				}
			});
			
			withPhotoCheckBox = (CheckBox) rootView.findViewById(R.id.cb_filter_with_photo);
			
			relationshipSpinner = (Spinner) rootView.findViewById(R.id.sp_filter_relationship_status);
			educationSpinner = (Spinner) rootView.findViewById(R.id.sp_filter_education_level);
			jobSpinner = (Spinner) rootView.findViewById(R.id.sp_filter_job);
			
			limitSpinner = (Spinner) rootView.findViewById(R.id.sp_filter_limit);
			sortSpinner = (Spinner) rootView.findViewById(R.id.sp_filter_sort);
			
			filterSearchButton = (Button) rootView.findViewById(R.id.btn_filter_search);
			// Saves the drawer's values, starts a fresh first-page search and closes the drawer.
			// Unlike search(), it does not clear cached profile entries.
			filterSearchButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveFilters();
					refreshProfiles(true);
					if (filterDrawer.isDrawerOpen(Gravity.RIGHT)) {
						filterDrawer.closeDrawer(Gravity.RIGHT);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Runs from the search button and the keyboard's search action. It hides the keyboard, saves
	// the filters, clears the "profiles%" entries through the cache manager and requests page one
	// again.
	private void search() {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// A failure to hide the keyboard is only printed, so the search still goes ahead.
			imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveFilters();
		cacheManager.removeCache("profiles%");
		refreshProfiles(true);
	}
	
	// Opens or closes the right-hand drawer; it does nothing before initFilterDrawer has set
	// filterDrawer.
	private void toggleFilterDrawer() {
		if (filterDrawer != null) {
			if (filterDrawer.isDrawerOpen(Gravity.RIGHT)) {
				filterDrawer.closeDrawer(Gravity.RIGHT);
			} else {
				filterDrawer.openDrawer(Gravity.RIGHT);
			}
		}
	}
	
	// Dismisses the progress dialog in all cases. A non-empty message also replaces the list and
	// spinner with the text; a null or empty message only dismisses the dialog.
	private void showMessage(String message) {
		if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
		if (message != null && !message.isEmpty()) {
			if (profileListView != null) {
				profileListView.setVisibility(View.GONE);
			}
			
			if (loadingProgressBar != null) {
				loadingProgressBar.setVisibility(View.GONE);
			}
			if (messageText != null) {
				messageText.setText(message);
				messageText.setVisibility(View.VISIBLE);
			}
		}
	}
	
    // Hides the list and the message text and shows the spinner; a null view is skipped.
    private void showLoading() {
		if (profileListView != null) {
			profileListView.setVisibility(View.GONE);
		}
		if (messageText != null) {
			messageText.setVisibility(View.GONE);
		}
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	//retrieves profiles from the server
	private void fetchProfiles(boolean refresh) {
		// A call made while a request is still running is dropped, including a refresh from the
		// filter button, because isLoading blocks it until the callback runs.
		if (!isLoading) {
			if (searchThread != null) {
				searchThread.interrupt();
			}
			
			messageText.setVisibility(View.GONE);
			
			// A refresh starts over at page 1: the paging state is reset, both lists are emptied,
			// and the adapter is told at once so old rows disappear before the reply arrives.
			if (refresh) {
				showLoading();
				currentPage = 1;
				lastRequestedOffset = 0;
				allProfiles.clear();
				profiles.clear();
				profileAdapter.notifyDataSetChanged();
			}

			isLoading = true;
			messageText.setVisibility(View.GONE);
			// All filter values come from preferences, so the request reflects the last
			// saveFilters call or the loaded saved search, not whatever the widgets show at this
			// moment.
			resultsLimit = SessionState.getIntPreference(context, "setting_profiles_filter_limit", 10);
			int sort = SessionState.getIntPreference(context, "setting_profiles_filter_sort", 1);
			int who = SessionState.getIntPreference(context, "setting_profiles_filter_who", 1);
			ageMinimum = SessionState.getIntPreference(context, "setting_profiles_filter_age_minimum", 18);
			int ageMaximum = SessionState.getIntPreference(context, "setting_profiles_filter_age_maximum", 100);
			long pointsMinimum = SessionState.getLongPreference(context, "setting_profiles_filter_points_minimum", 0L);
			long pointsMaximum = SessionState.getLongPreference(context, "setting_profiles_filter_points_maximum", 0L);
			int distance = SessionState.getIntPreference(context, "setting_profiles_filter_distance", 10);
			float latitude = SessionState.getFloatPreference(context, "setting_profiles_filter_location_latitude", 0.0F);
			float longitude = SessionState.getFloatPreference(context, "setting_profiles_filter_location_longitude", 0.0F);
			boolean isWithPhoto = SessionState.getBooleanPreference(context, "setting_profiles_filter_with_photo", false);
			int photo = 0;
			// -1 is the id that populateOptions gives the "Any" row, so the default means no
			// restriction.
			int relationshipStatus = SessionState.getIntPreference(context, "setting_profiles_filter_relationship_status", -1);
			int educationLevel = SessionState.getIntPreference(context, "setting_profiles_filter_education_level", -1);
			int job = SessionState.getIntPreference(context, "setting_profiles_filter_job", -1);
			
			// Ages are clamped to 18..100: a stored minimum of 15 is sent as 18 and a maximum of
			// 150 as 100. A minimum above the maximum is sent unchanged.
			if (ageMinimum < 18) {
				ageMinimum = 18;
			}
			
			if (ageMinimum > 100) {
				ageMinimum = 100;
			}
			
			if (ageMaximum < 18) {
				ageMaximum = 18;
			}
			
			if (ageMaximum > 100) {
				ageMaximum = 100;
			}
			
			// The boolean preference is sent as 1 or 0.
			if (isWithPhoto) {
				photo = 1;
			} else {
				photo = 0;
			}

			// Every parameter goes as a string; the username is the box's current text and may be
			// empty.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", String.valueOf(currentPage));
			params.put("lat", String.valueOf(latitude));
			params.put("long", String.valueOf(longitude));
			params.put("limit", String.valueOf(resultsLimit));
			params.put("sort", String.valueOf(sort));
			params.put("username", usernameInput.getText().toString());
			params.put("who", String.valueOf(who));
			params.put("age_minimum", String.valueOf(ageMinimum));
			params.put("age_maximum", String.valueOf(ageMaximum));
			params.put("points_minimum", String.valueOf(pointsMinimum));
			params.put("points_maximum", String.valueOf(pointsMaximum));
			params.put("distance", String.valueOf(distance));
			params.put("photo", String.valueOf(photo));
			params.put("relationship_status", String.valueOf(relationshipStatus));
			params.put("education_level", String.valueOf(educationLevel));
			params.put("job", String.valueOf(job));
			
			app.getServerApi().searchProfiles(activity, params, firstLoad, new ApiCallback() {
				@Override
				public void onResult(String method, JSONObject response, String error) {
					super.onResult(method, response, error);
					// Cleared before any parsing, so a later fetch can start even if this reply
					// fails to parse.
					isLoading = false;
					firstLoad = false;
					
					if (AppUtils.isNotEmpty(error)) {
						Log.e("SearchProfiles", error);
						showMessage("There was a problem contacting the server, please try again");
					} else if (response != null) {
						try {
							// The inner "data" member is read as JSON text and replaces the outer
							// object, so page, pageCount and profiles are read from inside it.
							if (response.has("data")) {
								response = new JSONObject(response.getString("data"));
							}

							if (response.has("page")) {
								currentPage = response.getInt("page");
							}

							if (response.has("pageCount")) {
								totalPages = response.getInt("pageCount");
							}

							// Profiles are read only when "profiles" is a JSON array. Otherwise
							// nothing is added, and on a first page updateProfileList then shows
							// "No profiles found".
							if (response.has("profiles") && response.get("profiles").getClass().getName().equals("org.json.JSONArray")) {
								JSONArray profilesArray = response.getJSONArray("profiles");

								for (int i = 0; i < profilesArray.length(); i++) {
									JSONObject profileObject = profilesArray.getJSONObject(i);
									UserProfile userProfile = new UserProfile();

									if (profileObject.has("uid")) {
										// The numeric uid is stored as a string; only uid,
										// username and location are filled for list rows.
										int uid = profileObject.getInt("uid");
										userProfile.setUid(String.valueOf(uid));
									}

									if (profileObject.has("username")) {
										userProfile.setUsername(profileObject.getString("username"));
									}

									if (profileObject.has("location")) {
										userProfile.setLocation(profileObject.getString("location"));
									}

									// Appended, so a page fetched by scrolling adds to the earlier
									// pages.
									allProfiles.add(userProfile);
								}
							}
							updateProfileList();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// A null reply with no error message closes the host activity after the
						// toast.
						AppUtils.showToast(context, "There was a problem contacting the server, please try again", Toast.LENGTH_LONG);
						getActivity().finish();
					}
				}
			});
		}
	}
	
	// Fills the option maps and sets every drawer widget from preferences. The fixed maps are
	// built only once; the relationship, education and job maps are rebuilt each call from the
	// stored JSON.
	private void populateOptions() {
		try {
			// These lists are fixed in code and filled only when empty, so repeated calls keep a
			// single copy.
			if (whoOptions.isEmpty()) {
				whoOptions.put(1, "Everyone");
				whoOptions.put(2, "ALL the girls!");
				whoOptions.put(3, "Girls who like guys");
				whoOptions.put(4, "Girls who like girls");
				whoOptions.put(5, "Girls who like cats");
				whoOptions.put(6, "Girls who like everyone");
				whoOptions.put(7, "Girls who like noone");
				whoOptions.put(8, "ALL the guys!");
				whoOptions.put(9, "Guys who like girls");
				whoOptions.put(10, "Guys who like guys");
				whoOptions.put(11, "Guys who like cats");
				whoOptions.put(12, "Guys who like everyone");
				whoOptions.put(13, "Guys who like noone");
			}
			
			if (distanceOptions.isEmpty()) {
				distanceOptions.put(1, "Any");
				distanceOptions.put(10, "Within 10kms");
				distanceOptions.put(25, "Within 25kms");
				distanceOptions.put(50, "Within 50kms");
				distanceOptions.put(100, "Within 100kms");
				distanceOptions.put(200, "Within 200kms");
				distanceOptions.put(500, "Within 500kms");
				distanceOptions.put(1000, "Within 1000kms");
			}
			
			if (limitOptions.isEmpty()) {
				limitOptions.put(10, "10");
				limitOptions.put(20, "20");
				limitOptions.put(50, "50");
				limitOptions.put(100, "100");
			}
			
			if (sortOptions.isEmpty()) {
				sortOptions.put(1, "None");
				sortOptions.put(2, "Newest joined");
				sortOptions.put(3, "Longest joined");
				sortOptions.put(4, "Last online");
				sortOptions.put(5, "Earliest online");
			}
			
			relationshipOptions.clear();
			educationOptions.clear();
			jobOptions.clear();
			
			// An empty or non-JSON stored string makes the constructor throw, and the outer catch
			// then skips every later step, including all the spinner adapters. The text is then
			// written back in the form toString gives.
			JSONObject relationshipStatusesJson = new JSONObject(SessionState.getStringPreference(context, "relationship_statuses_json", ""));
			SessionState.setStringPreference(context, "relationship_statuses_json", relationshipStatusesJson.toString());

			// Each value under the stored object is expected to be an object with "id" and "name";
			// the outer keys are only used to reach them. An id that appears twice keeps the last
			// name read.
			Iterator<String> relationshipStatusesKey = relationshipStatusesJson.keys();
			while (relationshipStatusesKey.hasNext()) {
				JSONObject relationship = relationshipStatusesJson.getJSONObject(relationshipStatusesKey.next());
				relationshipOptions.put(Integer.valueOf(relationship.getString("id")), relationship.getString("name"));
			}

			JSONObject educationLevelsJson = new JSONObject(SessionState.getStringPreference(context, "education_levels_json", ""));
			SessionState.setStringPreference(context, "education_levels_json", educationLevelsJson.toString());

			Iterator<String> educationLevelsKey = educationLevelsJson.keys();
			while (educationLevelsKey.hasNext()) {
				JSONObject education = educationLevelsJson.getJSONObject(educationLevelsKey.next());
				educationOptions.put(Integer.valueOf(education.getString("id")), education.getString("name"));
			}

			JSONObject jobsJson = new JSONObject(SessionState.getStringPreference(context, "jobs_json", ""));
			SessionState.setStringPreference(context, "jobs_json", jobsJson.toString());
			
			Iterator<String> jobsKey = jobsJson.keys();
			while (jobsKey.hasNext()) {
				JSONObject job = jobsJson.getJSONObject(jobsKey.next());
				jobOptions.put(Integer.valueOf(job.getString("id")), job.getString("name"));
			}
			
			if (!whoOptions.isEmpty()) {
				// Rows follow ascending id. The stored id is turned into its label, and the label
				// into its row: the default 1 gives "Everyone" at row 0.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, whoOptions.values().toArray(new String[whoOptions.values().size()]));
	            whoSpinner.setAdapter(adapter);
	            int who = SessionState.getIntPreference(context, "setting_profiles_filter_who", 1);
	            String whoText = whoOptions.get(who);
	            whoSpinner.setSelection(adapter.getPosition(whoText));
			}
			
			// Text fields show the stored numbers, or 18, 100, 0 and 0 when nothing is stored.
			ageMinimumInput.setText(String.valueOf(SessionState.getIntPreference(context, "setting_profiles_filter_age_minimum", 18)));
			ageMaximumInput.setText(String.valueOf(SessionState.getIntPreference(context, "setting_profiles_filter_age_maximum", 100)));
			
			pointsMinimumInput.setText(String.valueOf(SessionState.getLongPreference(context, "setting_profiles_filter_points_minimum", 0L)));
			pointsMaximumInput.setText(String.valueOf(SessionState.getLongPreference(context, "setting_profiles_filter_points_maximum", 0L)));
			
			locationNameText.setText(SessionState.getStringPreference(context, "setting_profiles_filter_location_name", ""));
			// The location name row is hidden when no name is stored.
			if (locationNameText.getText().length() > 0) {
				locationNameText.setVisibility(View.VISIBLE);
			} else {
				locationNameText.setVisibility(View.GONE);
			}
			
			locationLatitudeText.setText(String.valueOf(SessionState.getFloatPreference(context, "setting_profiles_filter_location_latitude", 0.0F)));
			locationLongitudeText.setText(String.valueOf(SessionState.getFloatPreference(context, "setting_profiles_filter_location_longitude", 0.0F)));
			
			withPhotoCheckBox.setChecked(SessionState.getBooleanPreference(context, "setting_profiles_filter_with_photo", false));
			
			if (!distanceOptions.isEmpty()) {
				// Example: the default distance 10 maps to "Within 10kms", which sits at row 1
				// because key 1 ("Any") sorts first.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, distanceOptions.values().toArray(new String[distanceOptions.values().size()]));
	            distanceSpinner.setAdapter(adapter);
	            
	            int distance = SessionState.getIntPreference(context, "setting_profiles_filter_distance", 10);
	            String distanceText = distanceOptions.get(distance);
	            distanceSpinner.setSelection(adapter.getPosition(distanceText));
			}
			
			if (!relationshipOptions.isEmpty()) {
				// "Any" is added under -1 after the server entries, so it sorts ahead of every
				// higher id. A stored id with no entry gives a null label, which matches no row.
				relationshipOptions.put(Integer.valueOf("-1"), "Any");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, relationshipOptions.values().toArray(new String[relationshipOptions.values().size()]));
	            relationshipSpinner.setAdapter(adapter);
	            int relationship = SessionState.getIntPreference(context, "setting_profiles_filter_relationship_status", -1);
	            String relationshipText = relationshipOptions.get(relationship);
	            relationshipSpinner.setSelection(adapter.getPosition(relationshipText));
			}
			
			if (!educationOptions.isEmpty()) {
				educationOptions.put(Integer.valueOf("-1"), "Any");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, educationOptions.values().toArray(new String[educationOptions.values().size()]));
	            educationSpinner.setAdapter(adapter);
	            int education = SessionState.getIntPreference(context, "setting_profiles_filter_education_level", -1);
	            String educationText = educationOptions.get(education);
	            educationSpinner.setSelection(adapter.getPosition(educationText));
			}
			
			if (!jobOptions.isEmpty()) {
				jobOptions.put(Integer.valueOf("-1"), "Any");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, jobOptions.values().toArray(new String[jobOptions.values().size()]));
	            jobSpinner.setAdapter(adapter);
	            int job = SessionState.getIntPreference(context, "setting_profiles_filter_job", -1);
	            String jobText = jobOptions.get(job);
	            jobSpinner.setSelection(adapter.getPosition(jobText));
			}
			
			if (!limitOptions.isEmpty()) {
				// Example: a stored limit of 50 selects "50", at row 2 of 10, 20, 50 and 100.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, limitOptions.values().toArray(new String[limitOptions.values().size()]));
	            limitSpinner.setAdapter(adapter);
	            int limit = SessionState.getIntPreference(context, "setting_profiles_filter_limit", 10);
	            String limitText = limitOptions.get(limit);
	            limitSpinner.setSelection(adapter.getPosition(limitText));
			}
			
			if (!sortOptions.isEmpty()) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, sortOptions.values().toArray(new String[sortOptions.values().size()]));
				sortSpinner.setAdapter(adapter);
	            int sort = SessionState.getIntPreference(context, "setting_profiles_filter_sort", 1);
	            String sortText = sortOptions.get(sort);
	            sortSpinner.setSelection(adapter.getPosition(sortText));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Copies allProfiles off the UI thread, then puts the copy into profiles and updates the views on
	// the UI thread, as the list's adapter shares profiles.
	private void updateProfileList() {
		// The copy is built on a worker thread, and only the final swap into profiles and the view
		// changes run on the UI thread, where the adapter reads profiles.
		searchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<UserProfile> resultList = new ArrayList<UserProfile>();
				ArrayList<UserProfile> allProfilesCopy = new ArrayList<UserProfile>();
				allProfilesCopy.addAll(allProfiles);
				
				for(UserProfile result : allProfilesCopy) {
					// The loop stops once the thread held in searchThread reports an interrupt, so
					// the list handed to the UI can be shorter than allProfiles.
					if (searchThread.isInterrupted()) {
						break;
					}
					resultList.add(result);
				}
				
				// Skipped when activity is null, in which case nothing on screen changes for this
				// reply.
				if (activity != null) {
				    activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingProgressBar.setVisibility(View.GONE);
							profileListView.setVisibility(View.VISIBLE);
							// profiles is changed in place rather than replaced, because the
							// adapter holds this same list.
							profiles.clear();
							profiles.addAll(resultList);
							profileAdapter.notifyDataSetChanged();
							// currentPage moves on only when there is at least one profile. With
							// none, the message replaces the list.
							if (!allProfiles.isEmpty()) {
								messageText.setVisibility(View.GONE);
			    				currentPage++;
			    			} else {
			    				showMessage("No profiles found");
			    			}
							// Example: with totalPages 3, after page 3 arrives currentPage becomes
							// 4, the footer hides, and the scroll listener stops asking for pages.
							if (currentPage > totalPages) {
								footerView.setVisibility(View.GONE);
							} else {
								footerView.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		});
		searchThread.start();
	}
	
	// A search needs the user's own profile first. When it is missing, loadMyProfile fetches it
	// and calls back here with refresh true once it is stored.
	private void refreshProfiles(boolean refresh) {
		if (myProfile == null) {
			loadMyProfile();
		} else {
			fetchProfiles(refresh);
		}
	}
	
	//retrieves the loggedin users profile from the server
	private void loadMyProfile() {
		// Builds the user's own profile from the reply's "data" object, stores it in the session
		// and restarts the search. A server error is only logged.
		app.getServerApi().getMyProfile(activity, new ApiCallback() {
			@Override
			public void onResult(String method, JSONObject response, String error) {
				if (AppUtils.isNotEmpty(error)) {
					Log.e("SearchProfiles", error);
				} else if (response != null) {
					try {
						// getJSONObject throws when "data" is absent, and the catch shows the
						// profile error message.
						JSONObject profileObject = response.getJSONObject("data");
						if (profileObject != null) {
							myProfile = new UserProfile();

							if (profileObject.has("id")) {
								myProfile.setId(profileObject.getString("id"));
							}

							if (profileObject.has("uid")) {
								myProfile.setUid(profileObject.getString("uid"));
							}
							
							if (profileObject.has("tagline")) {
								myProfile.setTagline(profileObject.getString("tagline"));
							}

							if (profileObject.has("username")) {
								myProfile.setUsername(profileObject.getString("username"));
							}

							if (profileObject.has("firstname")) {
								// firstname and lastname are stored through setFirstName and
								// setLastName, and the numeric gender, relationship, education
								// and job values through the id setters.
								myProfile.setFirstName(profileObject.getString("firstname"));
							}

							if (profileObject.has("lastname")) {
								myProfile.setLastName(profileObject.getString("lastname"));
							}

							if (profileObject.has("location")) {
								myProfile.setLocation(profileObject.getString("location"));
							}

							if (profileObject.has("lat")) {
								// Latitude and longitude are read as doubles here, while the
								// filter location uses floats in preferences.
								myProfile.setLatitude(profileObject.getDouble("lat"));
							}

							if (profileObject.has("long")) {
								myProfile.setLongitude(profileObject.getDouble("long"));
							}

							if (profileObject.has("gender")) {
								myProfile.setGenderId(profileObject.getInt("gender"));
							}

							if (profileObject.has("age")) {
								myProfile.setAge(profileObject.getInt("age"));
							}

							if (profileObject.has("relationship_status")) {
								myProfile.setRelationshipStatusId(profileObject.getInt("relationship_status"));
							}

							if (profileObject.has("education_level")) {
								myProfile.setEducationLevelId(profileObject.getInt("education_level"));
							}

							if (profileObject.has("job")) {
								myProfile.setJobId(profileObject.getInt("job"));
							}

							if (profileObject.has("about")) {
								myProfile.setAbout(profileObject.getString("about"));
							}

							if (profileObject.has("life")) {
								myProfile.setLife(profileObject.getString("life"));
							}

							if (profileObject.has("favourite")) {
								myProfile.setFavourite(profileObject.getString("favourite"));
							}

							if (profileObject.has("secret")) {
								myProfile.setSecret(profileObject.getString("secret"));
							}

							// Once stored in the session, later refreshProfiles calls go straight
							// to fetchProfiles.
							settings.setMyProfile(myProfile);
							refreshProfiles(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
						showMessage("There was a problem getting your profile information, please try again");
					}
				} else {
					showMessage("There was a problem getting your profile information, please try again");
				}
			}
		});
	}
	
	// Writes each drawer widget into its filter preference. Every field has its own try, so one
	// bad value does not stop the rest from being saved.
	private void saveFilters() {
		try {
			// Spinner labels are turned back into ids by a case-insensitive search of the option
			// map. A label with no match stores 0.
			String selectedWho = whoSpinner.getSelectedItem().toString();
			if ((selectedWho != null) && !selectedWho.isEmpty()) {
				int selectedWhoId = 0;
				for (Map.Entry<Integer, String> entry : whoOptions.entrySet()) {
					if (entry.getValue().toLowerCase(Locale.getDefault()).equals(selectedWho.toLowerCase(Locale.getDefault()))) {
						selectedWhoId = entry.getKey();
						break;
					}
				}
				SessionState.setIntPreference(context, "setting_profiles_filter_who", selectedWhoId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Text fields are stored only when non-empty, so clearing a box keeps the earlier
			// value. Non-numeric text throws and is skipped the same way.
			String minimumAge = ageMinimumInput.getText().toString();
			if (!minimumAge.isEmpty()) {
				SessionState.setIntPreference(context, "setting_profiles_filter_age_minimum", Integer.valueOf(minimumAge));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			String maximumAge = ageMaximumInput.getText().toString();
			if (!maximumAge.isEmpty()) {
				SessionState.setIntPreference(context, "setting_profiles_filter_age_maximum", Integer.valueOf(maximumAge));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			String minimumPoints = pointsMinimumInput.getText().toString();
			if (!minimumPoints.isEmpty()) {
				SessionState.setLongPreference(context, "setting_profiles_filter_points_minimum", Long.valueOf(minimumPoints));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			String maximumPoints = pointsMaximumInput.getText().toString();
			if (!maximumPoints.isEmpty()) {
				SessionState.setLongPreference(context, "setting_profiles_filter_points_maximum", Long.valueOf(maximumPoints));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// The location name and coordinates come from the text views that onActivityResult
			// fills, so a picked location only reaches preferences here.
			String locationName = locationNameText.getText().toString();
			if (!locationName.isEmpty()) {
				SessionState.setStringPreference(context, "setting_profiles_filter_location_name", locationName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			String latitude = locationLatitudeText.getText().toString();
			if (!latitude.isEmpty()) {
				SessionState.setFloatPreference(context, "setting_profiles_filter_location_latitude", Float.valueOf(latitude));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			String longitude = locationLongitudeText.getText().toString();
			if (!longitude.isEmpty()) {
				SessionState.setFloatPreference(context, "setting_profiles_filter_location_longitude", Float.valueOf(longitude));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Example: "Within 25kms" matches key 25, which becomes the stored distance.
			String selectedDistance = distanceSpinner.getSelectedItem().toString();
			if ((selectedDistance != null) && !selectedDistance.isEmpty()) {
				int selectedDistanceId = 0;
				for (Map.Entry<Integer, String> entry : distanceOptions.entrySet()) {
					if (entry.getValue().toLowerCase(Locale.getDefault()).equals(selectedDistance.toLowerCase(Locale.getDefault()))) {
						selectedDistanceId = entry.getKey();
						break;
					}
				}
				SessionState.setIntPreference(context, "setting_profiles_filter_distance", selectedDistanceId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// The checkbox is always written, whether it is checked or not.
			SessionState.setBooleanPreference(context, "setting_profiles_filter_with_photo", withPhotoCheckBox.isChecked());
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		try {
			// Choosing "Any" stores -1, its key in relationshipOptions.
			String selectedRelationshipStatus = relationshipSpinner.getSelectedItem().toString();
			if ((selectedRelationshipStatus != null) && !selectedRelationshipStatus.isEmpty()) {
				int selectedRelationshipStatusId = 0;
				for (Map.Entry<Integer, String> entry : relationshipOptions.entrySet()) {
					if (entry.getValue().toLowerCase(Locale.getDefault()).equals(selectedRelationshipStatus.toLowerCase(Locale.getDefault()))) {
						selectedRelationshipStatusId = entry.getKey();
						break;
					}
				}
				SessionState.setIntPreference(context, "setting_profiles_filter_relationship_status", selectedRelationshipStatusId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			String selectedEducationLevel = educationSpinner.getSelectedItem().toString();
			if ((selectedEducationLevel != null) && !selectedEducationLevel.isEmpty()) {
				int selectedEducationLevelId = 0;
				for ( Map.Entry<Integer, String> entry : educationOptions.entrySet()) {
					if (entry.getValue().toLowerCase(Locale.getDefault()).equals(selectedEducationLevel.toLowerCase(Locale.getDefault()))) {
						selectedEducationLevelId = entry.getKey();
						break;
					}
				}
				SessionState.setIntPreference(context, "setting_profiles_filter_education_level", selectedEducationLevelId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			String selectedJob = jobSpinner.getSelectedItem().toString();
			if ((selectedJob != null) && !selectedJob.isEmpty()) {
				int selectedJobId = 0;
				for (Map.Entry<Integer, String> entry : jobOptions.entrySet()) {
					if (entry.getValue().toLowerCase(Locale.getDefault()).equals(selectedJob.toLowerCase(Locale.getDefault()))) {
						selectedJobId = entry.getKey();
						break;
					}
				}
				SessionState.setIntPreference(context, "setting_profiles_filter_job", selectedJobId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// The label and key are the same number, so "20" stores 20.
			String selectedLimit = limitSpinner.getSelectedItem().toString();
			if ((selectedLimit != null) && !selectedLimit.isEmpty()) {
				int selectedLimitId = 0;
				for (Map.Entry<Integer, String> entry : limitOptions.entrySet()) {
					if (entry.getValue().toLowerCase(Locale.getDefault()).equals(selectedLimit.toLowerCase(Locale.getDefault()))) {
						selectedLimitId = entry.getKey();
						break;
					}
				}
				SessionState.setIntPreference(context, "setting_profiles_filter_limit", selectedLimitId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Example: "Last online" matches key 4, which is sent as "sort" on the next fetch.
			String selectedSort = sortSpinner.getSelectedItem().toString();
			if ((selectedSort != null) && !selectedSort.isEmpty()) {
				int selectedSortId = 0;
				for (Map.Entry<Integer, String> entry : sortOptions.entrySet()) {
					if (entry.getValue().toLowerCase(Locale.getDefault()).equals(selectedSort.toLowerCase(Locale.getDefault()))) {
						selectedSortId = entry.getKey();
						break;
					}
				}
				SessionState.setIntPreference(context, "setting_profiles_filter_sort", selectedSortId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search_profiles, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menu_refine:
				toggleFilterDrawer();
                handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == locationRequestCode && resultCode == locationResultCode) {
			// Coordinates the picker did not supply read as 0.
			double latitude = data.getDoubleExtra("selected_location_latitude", 0);
			double longitude = data.getDoubleExtra("selected_location_longitude", 0);
			String location = data.getStringExtra("selected_location_name");

			locationLatitudeText.setText(String.valueOf(latitude));
			locationLongitudeText.setText(String.valueOf(longitude));

			// A null name leaves the previous name and its visibility as they were.
			if (location != null) {
				locationNameText.setText(location);
				if (locationNameText.getText().length() > 0) {
					locationNameText.setVisibility(View.VISIBLE);
				} else {
					locationNameText.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    AppUtils.trackActivityState(activity, getClass().getName(), true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	    AppUtils.trackActivityState(activity, getClass().getName(), false);
	}
	
}
