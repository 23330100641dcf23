/*
 * Lets the user pick a place on a map and returns it to the calling activity as latitude,
 * longitude and a readable name. onCreate runs setupActivity, which sets a canceled result, wires
 * the cancel and save buttons, and then loads the map. Tapping the map reverse-geocodes the point,
 * and if an address is found it is stored in selectedLatLng and selectedName. The save button
 * reads those two fields. The map opens on the location saved in preferences, so saving without a
 * tap returns that stored place.
 */
package com.ralrevan.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.List;
import java.util.Locale;

public class LocationSelection extends Activity {

	Context context;
	RalreVan app;
	SharedPreferences prefs;
	
	ProgressBar progressBar;
	TextView feedbackText;
	
	MapView mapView;
	Button cancelButton;
	Button saveButton;
	
	GoogleMap googleMap;
	
	/**
	 * Null means nothing can be saved, and the save button then shows a toast instead of
	 * finishing.
	 */
	LatLng selectedLatLng;
	
	String selectedName = "";
	
	Bundle savedState;
	
	Intent resultIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.screen_location_selection);
		
		savedState = savedInstanceState;
		
		setupActivity();
	}
	
	private void setupActivity() {
		// initialize result
		initResult();
		// initialize views
		initViews();
		// load the map
		loadMap();
	}
	
	private boolean initResult() {
		boolean isSuccessful = true;
		
		context = this;
		app = (RalreVan) context.getApplicationContext();
		prefs = AppUtils.getPreferences(context);
		
		resultIntent = new Intent();
		
		// The result starts as canceled, so leaving through the cancel button or back returns
		// RESULT_CANCELED with no extras.
		setResult(RESULT_CANCELED, resultIntent);
		
		return isSuccessful;
	}
	
	private boolean initViews() {
		boolean isSucessful = true;
		
		progressBar = (ProgressBar) findViewById(R.id.pb_loading);
		feedbackText = (TextView) findViewById(R.id.tv_feedback_message);
		
		mapView = (MapView) findViewById(R.id.mv_map);
		
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		saveButton = (Button) findViewById(R.id.btn_save_location);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectedLatLng != null) {
					// The extras hold doubles for latitude and longitude and the joined address
					// text as the name.
					resultIntent.putExtra("selected_location_latitude", selectedLatLng.latitude);
					resultIntent.putExtra("selected_location_longitude", selectedLatLng.longitude);
					resultIntent.putExtra("selected_location_name", selectedName);
					
					setResult(RESULT_OK, resultIntent);
					finish();
				} else {
					AppUtils.showToast(context, "Please select a location by tapping on the map", Toast.LENGTH_LONG);
				}
			}
		});
		
		return isSucessful;
	}
	
	public boolean loadMap() {
		// Stays false unless a map is obtained and set up. On any failure the progress bar stays
		// visible and the map stays hidden.
		boolean isSuccessful = false;
		
		try {
			
			feedbackText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			mapView.setVisibility(View.GONE);
			
			// The MapView is driven by hand here. It gets onCreate with the saved state and
			// onResume before getMap is called.
			mapView.onCreate(savedState);
			
			// Gets to GoogleMap from the MapView and does initialization stuff
			mapView.onResume();
			MapsInitializer.initialize(context);
			googleMap = mapView.getMap();
			
			if (googleMap == null) {
				Log.e(getClass().getName(), "Could not get 'googleMap'");
			} else {
				googleMap.setMyLocationEnabled(true);
				
				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					
					@Override
					public void onMapClick(LatLng latLng) {
						if (latLng != null) {
							// clear the map
							googleMap.clear();
							
							// The old selection is cleared first, so a tap whose lookup finds no
							// address or throws leaves nothing selected.
							selectedLatLng = null;
							selectedName = "";
							
							try {
								Geocoder geocoder;
								List<Address> addresses;
								geocoder = new Geocoder(context, Locale.getDefault());
								// Asks for at most one address for the tapped point.
								addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
								
								if (addresses != null) {
									Address address = addresses.get(0);
									if (address != null) {
										String line0 = address.getAddressLine(0);
										String line1 = address.getAddressLine(1);
										String line2 = address.getAddressLine(2);
										String name = "";
										
										// Non-null address lines are joined with ", " and missing
										// ones are skipped, so lines "A", null, "C" give "A, C".
										if (line0 != null) {
											name = name + line0;
										}
										
										if (line1 != null) {
											if (!name.isEmpty()) {
												name += ", ";
											}
											name = name + line1;
										}
										
										if (line2 != null) {
											if (!name.isEmpty()) {
												name += ", ";
											}
											name = name + line2;
										}
										
										selectedLatLng = latLng;
										selectedName = name;
										
										MarkerOptions marker = new MarkerOptions();
										marker.position(selectedLatLng);
										
										Marker addedMarker = googleMap.addMarker(marker);
										addedMarker.setPosition(selectedLatLng);
										addedMarker.setTitle(name);
										addedMarker.showInfoWindow();
									}
								}
								
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					
				});
				
				// Loads the stored filter location so the save button works at once. With no
				// stored values the coordinates fall back to 0, 0 and the name to empty. The
				// stored floats are widened to doubles by LatLng.
				selectedName = prefs.getString("setting_profiles_filter_location_name", "");
				float lat = prefs.getFloat("setting_profiles_filter_location_latitude", 0);
				float lon = prefs.getFloat("setting_profiles_filter_location_longitude", 0);
				selectedLatLng = new LatLng(lat, lon);
				
				MarkerOptions marker = new MarkerOptions();
				marker.position(selectedLatLng);
				Marker addedMarker = googleMap.addMarker(marker);
				addedMarker.setPosition(selectedLatLng);
				addedMarker.setTitle(selectedName);
				addedMarker.showInfoWindow();
				
				// Updates the location and zoom of the MapView
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(selectedLatLng));
				// The camera is first moved to the stored point, then the zoom is animated to
				// level 10.
				googleMap.animateCamera(CameraUpdateFactory.zoomTo(10));
				
				feedbackText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
				isSuccessful = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return isSuccessful;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reports the activity as in the foreground on resume and as in the background on pause.
		AppUtils.trackActivity(this, true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		AppUtils.trackActivity(this, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Turns off the my-location layer that loadMap enabled.
		if (googleMap != null) {
			googleMap.setMyLocationEnabled(false);
		}
	}

}
