/*
 * Shows the session's current meetup as a marker on an embedded map view. onCreateView keeps the
 * saved state, then setUp reads the meetup, finds the views and calls loadMap. loadMap starts the
 * map view. On a background thread it geocodes the meetup's location text when its coordinates are
 * unset. Back on the UI thread it places the marker, centres and zooms the camera and reveals the
 * map. The fragment's resume, pause and destroy callbacks are passed on to the map view.
 */
package com.ralrevan.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Event;

public class MeetupMap extends Fragment  {

	public static MeetupMap instance = null;

	/**
	 * Kept so that loadMap can hand it to the map view's onCreate.
	 */
	private Bundle savedState = null;
	private Context context = null;
	private Activity activity = null;
	private RalreVan app = null;
	private SessionState dataStore = null;
	private View rootView = null;

	private ProgressBar progressBar = null;
	private TextView feedbackView = null;
	private MapView mapView = null;
	private GoogleMap googleMap = null;

	private Event meetup = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		rootView = inflater.inflate(R.layout.fragment_view_meetup_map, container, false);
		this.savedState = savedState;
		setUp();
		return rootView;
	}

	private void setUp() {
		if (rootView == null) {
			return;
		}

		initData();
		initViews();
		loadMap();
	}

	private void initData() {
		try {
			context = getActivity();
			// The cast requires an AppCompatActivity host; any other host throws here and the
			// catch finishes it.
			activity = (AppCompatActivity) getActivity();
			instance = this;
			app = (RalreVan) context.getApplicationContext();
			dataStore = app.getUserSession();
			meetup = dataStore.getMeetup();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	private void initViews() {
		try {
			progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
			feedbackView = (TextView) rootView.findViewById(R.id.tv_feedback_message);
			mapView = (MapView) rootView.findViewById(R.id.mv_map);
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	public void loadMap() {
		try {
			// The map view needs onCreate and onResume before it draws.
			mapView.onCreate(savedState);
			mapView.onResume();
			MapsInitializer.initialize(getActivity().getApplicationContext());
			// getMap can return null, so every later use of googleMap is guarded.
			googleMap = mapView.getMap();
			if (googleMap != null) {
				googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Returning false keeps the map's default marker handling, which shows the
						// marker title in an info window and moves the camera to the marker.
						return false;
					}
				});
			}
			mapView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A zero in either coordinate counts as unset, so the address is geocoded even
					// when only one of them is zero.
					if (meetup.getLat() == 0 || meetup.getLng() == 0) {
						if (meetup.getLocation() != null && !meetup.getLocation().isEmpty()) {
							LatLng loc = AppUtils.geocodeAddress(context, meetup.getLocation());
							if (loc != null) {
								// The result is stored on the meetup, so the UI step below reads
								// it through the same getters.
								meetup.setLat(loc.latitude);
								meetup.setLng(loc.longitude);
							}
						}
					}

					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The map is shown even with no usable coordinates or no map object,
								// just without a marker.
								if (googleMap != null && meetup.getLat() != 0 && meetup.getLng() != 0) {
									LatLng coordinates = new LatLng(meetup.getLat(), meetup.getLng());
									MarkerOptions markerOpts = new MarkerOptions();
									markerOpts.position(coordinates);

									Marker marker = googleMap.addMarker(markerOpts);
									marker.setTitle(meetup.getName());
									marker.setPosition(coordinates);

									// The camera is centred first, then zoomed with an animation
									// to level 10.
									googleMap.moveCamera(CameraUpdateFactory.newLatLng(coordinates));
									googleMap.animateCamera(CameraUpdateFactory.zoomTo(10.0F));
								}
								progressBar.setVisibility(View.GONE);
								feedbackView.setVisibility(View.GONE);
								mapView.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			});

			thread.start();
		} catch (Exception e) {
			// An exception here, including one from a null map view, finishes the host activity.
			e.printStackTrace();
			getActivity().finish();
		}
	}

	// The map view follows the fragment's resume, pause and destroy.
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	public void onResumeHook() {
	}

	public void onPauseHook() {
	}
}
