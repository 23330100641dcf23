/*
 * A screen that shows a paged list of meetups from the server, filtered by settings kept in shared
 * preferences and edited in a drawer on the right edge. onCreateView runs setUp, which wires
 * services, the list and the drawer, then fills the drawer from preferences and starts a fresh
 * load. loadMeetups first fetches the user's profile if none is held, then requestMeetupPage
 * builds query parameters from preferences and parses the response into allMeetups.
 * applyResultsAsync copies that list on a background thread and hands it to the list adapter on
 * the UI thread. Scrolling to the end requests the next page, guarded by the shared isLoading,
 * currentPage, pageCount and lastRequestedOffset fields.
 */
package com.ralrevan.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.ralrevan.adapters.MeetupAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.RalreVanDatabaseHelper;
import com.ralrevan.models.Event;
import com.ralrevan.models.UserProfile;
import com.ralrevan.views.CreateEntity;
import com.ralrevan.views.Home;
import com.ralrevan.views.LocationSelection;
import com.ralrevan.views.MeetupDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * InflateParams covers the footer inflated with a null parent; RtlHardcoded covers the
 * Gravity.RIGHT used for the drawer.
 */
@SuppressLint({ "InflateParams", "RtlHardcoded" })
public class SearchMeetups extends Fragment {
	// Set in initServices; the single editor is reused by every saveFilters call, which commits it
	// at the end.
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	static {
		PREF_FILTER_WHOSE = "setting_meetups_filter_whose";
		PREF_SHOW_OLD = "setting_meetups_show_old";
		PREF_DISTANCE = "setting_meetups_distance";
		PREF_FILTER_LOCATION_NAME = "setting_meetups_filter_location_name";
		PREF_FILTER_LOCATION_LATITUDE = "setting_meetups_filter_location_latitude";
		PREF_FILTER_LOCATION_LONGITUDE = "setting_meetups_filter_location_longitude";
		PREF_SORT = "setting_meetups_sort";
		// Each default key matches the first entry of its option map: 1 is "Everyone's", "Any"
		// distance and "Happening first".
		DEFAULT_WHOSE = 1;
		DEFAULT_SHOW_OLD = false;
		DEFAULT_DISTANCE = 1;
		DEFAULT_LOCATION_NAME = "";
		// With no chosen location these coordinates are what requestMeetupPage sends as lat and
		// long.
		DEFAULT_LATITUDE = 0.0f;
		DEFAULT_LONGITUDE = 0.0f;
		DEFAULT_SORT = 1;
	}

	// Set to the most recently created fragment in initServices.
	public static SearchMeetups instance;
	public static String PREF_FILTER_WHOSE, PREF_SHOW_OLD, PREF_DISTANCE,
			PREF_FILTER_LOCATION_NAME, PREF_FILTER_LOCATION_LATITUDE,
			PREF_FILTER_LOCATION_LONGITUDE, PREF_SORT;
	public static int DEFAULT_WHOSE, DEFAULT_DISTANCE, DEFAULT_SORT;
	public static boolean DEFAULT_SHOW_OLD;
	public static String DEFAULT_LOCATION_NAME;
	public static float DEFAULT_LATITUDE, DEFAULT_LONGITUDE;

	Activity activity;
	View rootView;
	ProgressDialog progressDialog;
	Context context;
	// Thread started by the latest applyResultsAsync; requestMeetupPage interrupts it before
	// starting a new request.
	Thread fetchThread;

	// UI Stuff
	ProgressBar loadingBar;
	TextView messageView;
	ListView meetupsListView;
	MeetupAdapter listAdapter;

	// server communication stuff
	SessionState sessionManager;
	RalreVan app;
	RalreVanDatabaseHelper cacheManager;
	UserProfile userProfile;
	// Collects every parsed meetup across all loaded pages; emptied only when a fresh load
	// (showLoading true) starts.
	final ArrayList<Event> allMeetups = new ArrayList<Event>();
	// The list object handed to MeetupAdapter; it is cleared and refilled in place, never
	// reassigned, so the adapter keeps seeing it.
	ArrayList<Event> visibleMeetups = new ArrayList<Event>();
	View footerView;

	// Paging
	int lastRequestedOffset = 0;
	int pageLimit = 10;
	// Next page to ask for: the server's "page" overwrites it and applyResultsAsync adds one after
	// each non-empty result.
	int currentPage = 1;
	// Stays 0 until the first response, so onScroll cannot trigger a load before then.
	int pageCount = 0;
	boolean isLoading = false;

	// Search
	EditText searchNameField;
	ImageButton searchIconButton;

	// Refine Drawer
	DrawerLayout filterDrawer;
	ActionBarDrawerToggle drawerToggle;
	Spinner whoseSpinner, distanceSpinner, sortSpinner;
	CheckBox showOldCheckBox;
	Button changeLocationButton, searchButton;

	// TreeMaps iterate in ascending key order, so spinner positions follow key order; for
	// distance, keys 1, 10, 25 ... 1000 put "Any" at position 0.
	TreeMap<Integer, String> whoseOptions = new TreeMap<Integer, String>();
	TreeMap<Integer, String> distanceOptions = new TreeMap<Integer, String>();
	TreeMap<Integer, String> sortOptions = new TreeMap<Integer, String>();

	TextView locationNameView, latitudeView, longitudeView;

	// Request code passed with LocationSelection and matched in onActivityResult, alongside the
	// two result codes compared there.
	int locationRequestCode = 1;
	int locationResultOk = Activity.RESULT_OK;
	int locationResultCancel = Activity.RESULT_CANCELED;

	// Fragments need a public no-argument constructor so the system can recreate them.
	public SearchMeetups() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment's container attaches the returned view
		// itself.
		rootView = inflater.inflate(R.layout.fragment_search_meetups,
				container, false);
		if (rootView != null) {
			setUp();
		}

		return rootView;
	}

	// Order matters: initServices supplies context, prefs and app to the rest, and
	// initFilterDrawer must find the drawer views before reloadMeetups writes into them. The
	// boolean results of the init steps are not checked here.
	private void setUp() {
		initServices();
		initMeetupList();
		initFilterDrawer();
		reloadMeetups();
	}

	// Always returns true; the session's stored profile may be null, which later makes loadMeetups
	// fetch it.
	private boolean initServices() {
		boolean success = true;
		context = getActivity();
		activity = getActivity();

		instance = this;
		app = (RalreVan) context.getApplicationContext();
		cacheManager = app.getMessageStore();
		sessionManager = app.getUserSession();
		prefs = AppUtils.getPreferences(context);
		prefsEditor = prefs.edit();

		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		userProfile = sessionManager.getMyProfile();

		return success;
	}

	// Each view is looked up only if the previous one was found; the first missing one is logged
	// and the rest, including the listeners and setHasOptionsMenu, are skipped, and false is
	// returned.
	private boolean initMeetupList() {
		boolean success = true;

		if (Home.instance != null) {
			Home.instance.setActionBarContent("Meetups",
					getResources().getDrawable(R.drawable.icon_holo_dark_meetups));
		}

		loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
		if (loadingBar == null) {
			Log.e(this.getClass().getName(), "Could not get 'pbLoading'");
			success = false;
		} else {
			messageView = (TextView) rootView.findViewById(R.id.tv_message);
			if (messageView == null) {
				Log.e(this.getClass().getName(), "Could not get 'tvMessage'");
				success = false;
			} else {
				searchNameField = (EditText) rootView
						.findViewById(R.id.et_search_name);
				if (searchNameField == null) {
					Log.e(this.getClass().getName(),
							"Could not get 'etSearchName'");
					success = false;
				} else {
					searchNameField
							.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView v,
										int actionId, KeyEvent event) {
									boolean handled = false;
									// Only the keyboard's search action runs a search; other
									// actions return false and get the default handling.
									if (actionId == EditorInfo.IME_ACTION_SEARCH) {
										performSearch();
										handled = true;
									}

									return handled;
								}
							});

					searchIconButton = (ImageButton) rootView
							.findViewById(R.id.ibtn_search);
					if (searchIconButton == null) {
						Log.e(this.getClass().getName(),
								"Could not get 'ibtnSearch'");
						success = false;
					} else {
						searchIconButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										performSearch();
									}
								});

						meetupsListView = (ListView) rootView
								.findViewById(R.id.lv_meetups);
						if (meetupsListView == null) {
							Log.e(this.getClass().getName(),
									"Could not get 'lvMeetups'");
							success = false;
						} else {
							meetupsListView
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											// The position indexes visibleMeetups directly; the
											// footer sits after the items and is added as not
											// selectable.
											Event meetup = visibleMeetups
													.get(position);
											if (meetup != null) {
												String name = meetup.getName();
												// Meetups without a name are not opened.
												if (name != null
														&& !name.isEmpty()) {
													Intent intent = new Intent(
															context,
															MeetupDetails.class);
													if (intent != null) {
														// The chosen meetup is stored on the session before
														// the details activity starts.
														sessionManager
																.setMeetup(meetup);
														startActivity(intent);
													}
												}
											}
										}
									});

							meetupsListView
									.setOnScrollListener(new AbsListView.OnScrollListener() {
										@Override
										public void onScrollStateChanged(
												AbsListView view,
												int scrollState) {
										}

										@Override
										public void onScroll(
												AbsListView view,
												int firstVisibleItem,
												int visibleItemCount,
												int totalItemCount) {
											// Example: page 1 returns with pageCount 3, so
											// currentPage becomes 2. With 10 items plus the
											// footer, totalItemCount is 11; scrolling so that
											// first 5 plus visible 6 gives 11 differs from
											// lastRequestedOffset 0, so 11 is stored and page 2
											// loads, and later events at 11 do nothing.
											if (currentPage <= pageCount) {
												int lastInScreen = firstVisibleItem
														+ visibleItemCount;
												if ((totalItemCount > 0)
														&& (lastInScreen == totalItemCount)
														&& (lastRequestedOffset != lastInScreen)) {
													lastRequestedOffset = lastInScreen;
													// false appends the next page instead of clearing
													// the list.
													loadMeetups(false);
												}
											}
										}
									});

							// Inflated with no parent, added as not selectable and hidden until
							// applyResultsAsync shows it while more pages remain.
							footerView = activity
									.getLayoutInflater().inflate(
											R.layout.lv_footer_loading, null,
											false);
							meetupsListView.addFooterView(footerView, null,
									false);
							footerView.setVisibility(View.GONE);

							listAdapter = new MeetupAdapter(activity,
									visibleMeetups);
							meetupsListView.setAdapter(listAdapter);
							setHasOptionsMenu(true);
						}
					}
				}
			}
		}

		return success;
	}

	// The drawer controls are filled from preferences before the first load, which reads the same
	// preferences.
	private void reloadMeetups() {
		populateSpinners();
		loadMeetups(true);
	}

	// Any exception, such as a missing view, stops the rest of the wiring and only prints a stack
	// trace.
	private void initFilterDrawer() {
		try {
			filterDrawer = (DrawerLayout) rootView
					.findViewById(R.id.dl_filters_nav);
			drawerToggle = new ActionBarDrawerToggle(activity,
					filterDrawer, R.drawable.icon_navigation_drawer,
					R.string.app_name, R.string.app_name) {
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					// Invalidating the options menu on open and close makes the activity rebuild
					// it.
					getActivity().supportInvalidateOptionsMenu();
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					getActivity().supportInvalidateOptionsMenu();
				}
			};
			filterDrawer.setDrawerListener(drawerToggle);
			whoseSpinner = (Spinner) rootView
					.findViewById(R.id.sp_filter_whose);
			showOldCheckBox = (CheckBox) rootView
					.findViewById(R.id.cb_filter_show_old);
			distanceSpinner = (Spinner) rootView
					.findViewById(R.id.sp_filter_distance);
			locationNameView = (TextView) rootView
					.findViewById(R.id.tv_filter_location_name);
			latitudeView = (TextView) rootView
					.findViewById(R.id.tv_filter_location_latitude);
			longitudeView = (TextView) rootView
					.findViewById(R.id.tv_filter_location_longitude);
			changeLocationButton = (Button) rootView
					.findViewById(R.id.btn_filter_change_location);
			changeLocationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, LocationSelection.class);
					if (intent != null) {
						// The chosen place comes back through onActivityResult with this request
						// code.
						startActivityForResult(intent, locationRequestCode);
					}
				}
			});
			sortSpinner = (Spinner) rootView.findViewById(R.id.sp_filter_sort);
			searchButton = (Button) rootView.findViewById(R.id.btn_filter_search);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// requestMeetupPage reads filters only from preferences, so the drawer's
					// current choices are saved first; unlike performSearch this does not touch
					// the cache.
					saveFilters();
					loadMeetups(true);
					
					if (filterDrawer.isDrawerOpen(Gravity.RIGHT)) {
						filterDrawer.closeDrawer(Gravity.RIGHT);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Hides the soft keyboard (failures are only printed), saves the drawer's filters, then starts
	// a fresh load; the search text itself is read from the field by requestMeetupPage.
	private void performSearch() {
		try {
			((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(searchNameField.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		saveFilters();					
		// Passes the "meetups%" pattern to the cache helper's removeCache before reloading.
		cacheManager.removeCache("meetups%");
		loadMeetups(true);
	}

	// The filter drawer sits on the right edge; called from the refine menu item.
	private void toggleFilterDrawer() {
		if (filterDrawer != null) {
			if (filterDrawer.isDrawerOpen(Gravity.RIGHT)) {
				filterDrawer.closeDrawer(Gravity.RIGHT);
			} else {
				filterDrawer.openDrawer(Gravity.RIGHT);
			}
		}
	}

	// Always dismisses a showing progress dialog; a null or empty message leaves the list, bar and
	// message views as they are.
	private void showMessage(String message) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (message != null && !message.isEmpty()) {
			if (meetupsListView != null) {
				meetupsListView.setVisibility(View.GONE);
			}

			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}

			if (messageView != null) {
				messageView.setText(message);
				messageView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Shows only the loading bar, hiding the list and the message.
	private void showLoading() {
		if (meetupsListView != null) {
			meetupsListView.setVisibility(View.GONE);
		}

		if (messageView != null) {
			messageView.setVisibility(View.GONE);
		}

		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	private void requestMeetupPage(boolean showLoading) {
		// Only one request may be in flight at a time. isLoading is set here and cleared on the UI
		// thread in applyResultsAsync or when the request fails. Calls made while it is set are
		// dropped, not queued.
		if (!isLoading) {
			isLoading = true;
			// Stops a previous result copy so it does not deliver stale results.
			if (fetchThread != null) {
				fetchThread.interrupt();
			}

			messageView.setVisibility(View.GONE);
			// true means a fresh search: paging resets to page 1 and both lists empty so the new
			// results replace the old; false keeps everything and appends the next page.
			if (showLoading) {
				showLoading();
				currentPage = 1;
				lastRequestedOffset = 0;
				allMeetups.clear();
				visibleMeetups.clear();
				listAdapter.notifyDataSetChanged();
			}

			// extract filter params
			int sort = prefs.getInt(PREF_SORT, DEFAULT_SORT);
			int whose = prefs.getInt(PREF_FILTER_WHOSE, DEFAULT_WHOSE);
			boolean showOld = prefs.getBoolean(PREF_SHOW_OLD, DEFAULT_SHOW_OLD);
			int distance = prefs.getInt(PREF_DISTANCE, DEFAULT_DISTANCE);
			float latitude = prefs.getFloat(PREF_FILTER_LOCATION_LATITUDE,
					DEFAULT_LATITUDE);
			float longitude = prefs.getFloat(PREF_FILTER_LOCATION_LONGITUDE,
					DEFAULT_LONGITUDE);

			// build the params
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", String.valueOf(currentPage));
			params.put("lat", String.valueOf(latitude));
			params.put("long", String.valueOf(longitude));
			params.put("limit", String.valueOf(pageLimit));
			params.put("sort", String.valueOf(sort));
			params.put("name", searchNameField.getText().toString());
			// The checkbox is sent as 2 when checked and 1 when not.
			params.put("show_old_meetups",
					String.valueOf(showOld ? 2 : 1));
			params.put("whos_meetups", String.valueOf(whose));
			// Sends the option key, e.g. 25 for "Within 25kms" or 1 for "Any".
			params.put("distance", String.valueOf(distance));

			app.getServerApi().searchMeetups(activity, params, new ApiCallback() {
				@Override
				public void onResponse(String type, JSONObject objData,
						String error) {
					// On a server error, a toast is shown, the loading bar goes and the next search
					// or page may be requested; the list is not changed.
					if (error != null && !error.equals("")) {
						Log.e("SearchMeetups", error);
						isLoading = false;
						loadingBar.setVisibility(View.GONE);
						AppUtils.showToast(
								context,
								"There was a problem contacting the server, please try again",
								Toast.LENGTH_LONG);
					} else if (objData != null) {
						try {
							if (objData.has("page")) {
								// Overwrites the local page counter with the server's;
								// applyResultsAsync then moves it on by one.
								currentPage = objData.getInt("page");
							}
							if (objData.has("pageCount")) {
								pageCount = objData.getInt("pageCount");
							}
							// The meetups value must be a JSONArray, checked by class name;
							// otherwise nothing is appended but applyResultsAsync still runs and
							// refreshes the list.
							if (objData.has("meetups")
									&& objData.get("meetups").getClass()
											.getName()
											.equals("org.json.JSONArray")) {
								JSONArray objs = objData
										.getJSONArray("meetups");
								JSONObject obj;
								Event meetup;
								String value;

								for (int i = 0; i < objs.length(); i++) {
									obj = objs.getJSONObject(i);
									meetup = new Event();

									// Each field is copied only when present, so a missing key
									// leaves that Event field unset.
									if (obj.has("name")) {
										meetup.setName(obj.getString("name"));
									}

									if (obj.has("slug")) {
										meetup.setSlug(obj.getString("slug"));
									}

									if (obj.has("image")) {
										value = obj.getString("image");
										if (value != null && !value.isEmpty()) {
											// Only spaces are encoded, as %20, so the image path
											// can be used as a URL; other characters are left as
											// they are.
											if (value.contains(" ")) {
												value = value.replace(" ", "%20");
											}
										}										
										meetup.setImagePath(value);
									}

									if (obj.has("date")) {
										meetup.setDateTime(obj.getString("date"));
									}

									if (obj.has("location")) {
										meetup.setLocation(obj
												.getString("location"));
									}

									// Appended after any meetups from earlier pages of the same
									// search.
									allMeetups.add(meetup);
								}
							}

							applyResultsAsync();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						AppUtils.showToast(
								context,
								"There was a problem contacting the server, please try again",
								Toast.LENGTH_LONG);
						getActivity().finish();
					}
				}
			});			
		}
	}

	// The option maps are filled once (the isEmpty guards keep them from doubling on reload); the
	// spinners and location views are then rebuilt from preferences on each call, and any
	// exception is only printed.
	private void populateSpinners() {
		try {
			if (whoseOptions.isEmpty()) {
				whoseOptions.put(1, "Everyone's");
				whoseOptions.put(2, "Just mine");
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

			if (sortOptions.isEmpty()) {
				sortOptions.put(1, "Happening first");
				sortOptions.put(2, "Happening last");
				sortOptions.put(3, "Created first");
				sortOptions.put(4, "Created last");
				sortOptions.put(5, "Name A-Z");
				sortOptions.put(6, "Name Z-A");
			}

			// The location name is shown only when non-empty.
			locationNameView.setText(prefs.getString(PREF_FILTER_LOCATION_NAME,
					DEFAULT_LOCATION_NAME));
			
			if (locationNameView.getText().length() > 0) {
				locationNameView.setVisibility(View.VISIBLE);
			} else {
				locationNameView.setVisibility(View.GONE);
			}
			
			// Coordinates are shown as text; saveFilters parses this text back into floats.
			latitudeView.setText(String.valueOf(prefs.getFloat(
					PREF_FILTER_LOCATION_LATITUDE, DEFAULT_LATITUDE)));
			longitudeView.setText(String.valueOf(prefs.getFloat(
					PREF_FILTER_LOCATION_LONGITUDE, DEFAULT_LONGITUDE)));

			if (!whoseOptions.isEmpty()) {
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
						context,
						android.R.layout.simple_spinner_dropdown_item,
						whoseOptions.values().toArray(
								new String[whoseOptions.values().size()]));
				whoseSpinner.setAdapter(spinnerAdapter);

				// A stored key is mapped to its label and then to the adapter position; e.g.
				// distance 50 gives "Within 50kms", which is position 3.
				int key = prefs.getInt(PREF_FILTER_WHOSE, DEFAULT_WHOSE);
				String value = whoseOptions.get(key);
				whoseSpinner.setSelection(spinnerAdapter.getPosition(value));
			}

			if (!distanceOptions.isEmpty()) {
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
						context,
						android.R.layout.simple_spinner_dropdown_item,
						distanceOptions.values().toArray(
								new String[distanceOptions.values().size()]));
				distanceSpinner.setAdapter(spinnerAdapter);

				int key = prefs.getInt(PREF_DISTANCE, DEFAULT_DISTANCE);
				String value = distanceOptions.get(key);
				distanceSpinner.setSelection(spinnerAdapter.getPosition(value));
			}

			showOldCheckBox.setChecked(prefs.getBoolean(PREF_SHOW_OLD,
					DEFAULT_SHOW_OLD));

			if (!sortOptions.isEmpty()) {
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
						context,
						android.R.layout.simple_spinner_dropdown_item,
						sortOptions.values().toArray(
								new String[sortOptions.values().size()]));
				sortSpinner.setAdapter(spinnerAdapter);

				int key = prefs.getInt(PREF_SORT, DEFAULT_SORT);
				String value = sortOptions.get(key);
				sortSpinner.setSelection(spinnerAdapter.getPosition(value));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Copies the meetups on a background thread, then updates the adapter, visibility, paging
	// counter, footer and isLoading on the UI thread.
	private void applyResultsAsync() {
		fetchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Event> results = new ArrayList<Event>();
				ArrayList<Event> meetupsCache = new ArrayList<Event>();
				// Iterates over a snapshot, not the live allMeetups list.
				meetupsCache.addAll(allMeetups);
				for (Event meetup : meetupsCache) {
					// An interrupt from a newer request ends the copy early, leaving a partial
					// list.
					if (fetchThread.isInterrupted()) {
						break;
					} else {
						results.add(meetup);
					}
				}

				// visibleMeetups is the list backing listAdapter, so the UI thread refills it and
				// notifies the adapter at once.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingBar.setVisibility(View.GONE);
							meetupsListView.setVisibility(View.VISIBLE);
							visibleMeetups.clear();
							visibleMeetups.addAll(results);
							listAdapter.notifyDataSetChanged();
							// An empty result shows "No meetups found"; otherwise the page counter
							// advances.
							if (!allMeetups.isEmpty()) {
								messageView.setVisibility(View.GONE);
								currentPage = currentPage + 1;
							} else {
								showMessage("No meetups found");
							}
							isLoading = false;
							// Example: pageCount 3 and page 3 just loaded give currentPage 4, so
							// the footer hides and onScroll stops loading; after page 1 it is 2
							// and the footer shows.
							if (currentPage > pageCount) {
								footerView.setVisibility(View.GONE);
							} else {
								footerView.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}
		});
		fetchThread.start();
	}

	// A profile is required before any search; when it is missing, fetchUserProfile loads it and
	// then calls back here with true, so a scroll-triggered load becomes a fresh load.
	private void loadMeetups(boolean showLoading) {
		if (userProfile == null) {
			fetchUserProfile();
		} else {
			requestMeetupPage(showLoading);
		}
	}

	// Reads the "data" object into a new UserProfile, copying each field only when present, stores
	// it on the session and then starts a fresh load.
	private void fetchUserProfile() {
		app.getServerApi().getMyProfile(activity, new ApiCallback() {
			@Override
			public void onResponse(String type, JSONObject objData, String error) {
				// A server error is only logged: no message is shown and no load follows.
				if (error != null && !error.equals("")) {
					Log.e("SearchMeetups", error);
				} else if (objData != null) {
					try {
						// getJSONObject throws when "data" is missing or not an object, which
						// lands in the catch below and shows the profile error message.
						JSONObject obj = objData.getJSONObject("data");
						if (obj != null) {
							userProfile = new UserProfile();

							if (obj.has("id")) {
								userProfile.setId(obj.getString("id"));
							}

							if (obj.has("uid")) {
								userProfile.setUid(obj.getString("uid"));
							}

							if (obj.has("tagline")) {
								userProfile.setTagline(obj
										.getString("tagline"));
							}

							if (obj.has("username")) {
								userProfile.setUsername(obj
										.getString("username"));
							}

							if (obj.has("firstname")) {
								userProfile.setFirstName(obj
										.getString("firstname"));
							}

							if (obj.has("lastname")) {
								userProfile.setLastName(obj
										.getString("lastname"));
							}

							if (obj.has("location")) {
								userProfile.setLocation(obj
										.getString("location"));
							}

							if (obj.has("lat")) {
								userProfile.setLatitude(obj
										.getDouble("lat"));
							}

							if (obj.has("long")) {
								userProfile.setLongitude(obj
										.getDouble("long"));
							}

							if (obj.has("gender")) {
								userProfile.setGenderId(obj
										.getInt("gender"));
							}

							if (obj.has("age")) {
								userProfile.setAge(obj.getInt("age"));
							}

							if (obj.has("relationship_status")) {
								userProfile.setRelationshipStatusId(obj
										.getInt("relationship_status"));
							}

							if (obj.has("education_level")) {
								userProfile.setEducationLevelId(obj
										.getInt("education_level"));
							}

							if (obj.has("job")) {
								userProfile.setJobId(obj
										.getInt("job"));
							}

							if (obj.has("about")) {
								userProfile.setAbout(obj.getString("about"));
							}

							if (obj.has("life")) {
								userProfile.setLife(obj.getString("life"));
							}

							if (obj.has("favourite")) {
								userProfile.setFavourite(obj
										.getString("favourite"));
							}

							if (obj.has("secret")) {
								userProfile.setSecret(obj
										.getString("secret"));
							}

							// With userProfile now set, the loadMeetups call goes on to
							// requestMeetupPage instead of fetching the profile again.
							sessionManager.setMyProfile(userProfile);
							loadMeetups(true);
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

	// Copies the drawer's current values into preferences; empty text fields leave the stored
	// location untouched.
	private void saveFilters() {
		String value;

		// named location
		value = locationNameView.getText().toString();
		if (!value.isEmpty()) {
			prefsEditor.putString(PREF_FILTER_LOCATION_NAME, value);
		}

		// coordinates
		value = latitudeView.getText().toString();
		if (!value.isEmpty()) {
			// Float.valueOf throws on text that is not a number; these views are only set from
			// floats in populateSpinners and doubles in onActivityResult.
			prefsEditor.putFloat(PREF_FILTER_LOCATION_LATITUDE,
					Float.valueOf(value));
		}
		value = longitudeView.getText().toString();
		if (!value.isEmpty()) {
			prefsEditor.putFloat(PREF_FILTER_LOCATION_LONGITUDE,
					Float.valueOf(value));
		}

		// whose
		value = whoseSpinner.getSelectedItem().toString();
		if (value != null && !value.isEmpty()) {
			int id = 0;
			for (Map.Entry<Integer, String> entry : whoseOptions
					.entrySet()) {
				if (entry.getValue()
						.toLowerCase(Locale.getDefault())
						.equals(value.toLowerCase(Locale.getDefault()))) {
					id = entry.getKey();
					break;
				}
			}
			prefsEditor.putInt(PREF_FILTER_WHOSE, id);
		}

		// show old
		prefsEditor.putBoolean(PREF_SHOW_OLD, showOldCheckBox.isChecked());

		// distance
		value = distanceSpinner.getSelectedItem().toString();
		if (value != null && !value.isEmpty()) {
			int id = 0;
			for (Map.Entry<Integer, String> entry : distanceOptions
					.entrySet()) {
				if (entry.getValue()
						.toLowerCase(Locale.getDefault())
						.equals(value.toLowerCase(Locale.getDefault()))) {
					id = entry.getKey();
					break;
				}
			}
			prefsEditor.putInt(PREF_DISTANCE, id);
		}

		// sort
		value = sortSpinner.getSelectedItem().toString();
		if (value != null && !value.isEmpty()) {
			int id = 0;
			for (Map.Entry<Integer, String> entry : sortOptions
					.entrySet()) {
				if (entry.getValue()
						.toLowerCase(Locale.getDefault())
						.equals(value.toLowerCase(Locale.getDefault()))) {
					id = entry.getKey();
					break;
				}
			}
			prefsEditor.putInt(PREF_SORT, id);
		}

		// commit writes synchronously, so a requestMeetupPage right after this call reads the new
		// values.
		prefsEditor.commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search_meetups, menu);
	}

	// The add item opens CreateEntity tagged as a meetup, refine toggles the filter drawer, and
	// anything else goes to the superclass.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_add_meetup:
			handled = true;
			Intent intent = new Intent(context,	CreateEntity.class);
			if (intent != null) {
				intent.putExtra("entity_type_tag", "meetup");
				startActivity(intent);
			}
			break;
		case R.id.menu_refine:
			handled = true;
			toggleFilterDrawer();
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	// A chosen location only updates the drawer's views; it reaches preferences and the query when
	// saveFilters runs from the search button or performSearch.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == locationRequestCode) {
			if (resultCode == locationResultOk) {
				// A missing coordinate extra falls back to 0.
				double latitude = data.getDoubleExtra(
						"selected_location_latitude", 0);
				double longitude = data.getDoubleExtra(
						"selected_location_longitude", 0);
				String placeName = data.getStringExtra("selected_location_name");

				latitudeView.setText(String.valueOf(latitude));
				longitudeView.setText(String.valueOf(longitude));

				// A null place name keeps the name already shown.
				if (placeName != null) {
					locationNameView.setText(placeName);
					if (locationNameView.getText().length() > 0) {
						locationNameView.setVisibility(View.VISIBLE);
					} else {
						locationNameView.setVisibility(View.GONE);
					}
				}
			} else if (resultCode == locationResultCancel) {

			}
		}
	}

	// Reports this screen as active on resume and, in onPause, as inactive.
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
