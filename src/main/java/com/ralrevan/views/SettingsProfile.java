package com.ralrevan.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.EditTextLocationAutoComplete;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.ImageViewSquare;
import com.ralrevan.core.PlacePredictionParser;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.UploadHelper;
import com.ralrevan.models.UserProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

@SuppressLint( { "InflateParams", "SetTextI18n" } )
public class SettingsProfile extends AppCompatActivity
{
		// The context of this activity
		Context context;
		
		// The activity for this context
		Activity activity;
		
		// The global application object
		RalreVan app;
		
		// The local storage for the user's profile
		SessionState profileStore;
		
		// The helper class for loading remote images in to imageviews
		ImageHelper imageLoader;
		
		// The helper class for uploading a profile picture
		UploadHelper uploadHelper;
		
		// The object that will manage the photo chooser and return the file path
		ImageChooserManager imageChooser;
		
		// The resources of the application
		Resources resources;
		
		// The layout inflater for this activity
		LayoutInflater layoutInflater;
		
		// The object to manage the action bar
		ActionBar actionBar;
		
		// The view to display the profile picture
		ImageViewSquare photoView;
		
		// The progress bar for the photo loading screen
		ProgressBar photoLoading;
		
		// The field to show file size warnings
		TextView fileSizeWarning;
		
		// The tag line field to enter text in
		EditText taglineField;
		
		// The first name field to enter text in
		EditText firstNameField;
		
		// The last name field to enter text in
		EditText lastNameField;
		
		// The recommended country field to enter text in
		EditTextLocationAutoComplete countryField;
		
		// The gender field to enter answer in (Must be dropdown)
		Spinner genderSpinner;
		
		// The age field to enter answer in (Must be dropdown)
		Spinner ageSpinner;
		
		// The relationship field to enter answer in (Must be dropdown)
		Spinner relationshipSpinner;
		
		// The education field to enter answer in (Must be dropdown)
		Spinner educationSpinner;
		
		// The job field to enter answer in (Must be dropdown)
		Spinner jobSpinner;
		
		// The about count field to show the character limit
		TextView aboutCountView;
		
		// The life count field to show the character limit
		TextView lifeCountView;
		
		// The favourite count field to show the character limit
		TextView favouriteCountView;
		
		// The secret count field to show the character limit
		TextView secretCountView;
		
		// The about field to trigger an edit text screen
		TextView aboutView;
		
		// The life field to trigger an edit text screen
		TextView lifeView;
		
		// The favourite field to trigger an edit text screen
		TextView favouriteView;
		
		// The secret field to trigger an edit text screen
		TextView secretView;
		
		// The button to save the profile
		Button saveButton;
		
		// The button to cancel saving and return
		Button cancelButton;
		
		// The selected image taken from a file
		Bitmap selectedPhoto;
		
		// The progress dialog to show
		ProgressDialog progressDialog;
		
		// The current task that is fetching the autocomplete suggestions for the user
		AutocompleteFetchTask autocompleteTask;
		
		// The current task that is loading the suggestions for the user
		SuggestionsLoadTask suggestionsTask;
		
		// The reference to the user's profile
		UserProfile profile;
		
		// The file path to the selected image
		String imagePath = "";
		
		// The selection of gender options for the select fields (From id to gender name)
		TreeMap<Integer, String> genderOptions = new TreeMap<Integer, String>();
		
		// The selection of age options for the select fields (From key to age)
		TreeMap<Integer, String> ageOptions = new TreeMap<Integer, String>();
		
		// The selection of relationship options for the select fields (From id to relationship name)
		TreeMap<Integer, String> relationshipOptions = new TreeMap<Integer, String>();
		
		// The selection of education options for the select fields (From id to education name)
		TreeMap<Integer, String> educationOptions = new TreeMap<Integer, String>();
		
		// The selection of job options for the select fields (From id to job name)
		TreeMap<Integer, String> jobOptions = new TreeMap<Integer, String>();
		
		@Override
		public void onCreate( Bundle savedInstanceState )
		{
				super.onCreate( savedInstanceState );
				
				// The the content view of the SettingsProfile screen
				setContentView( R.layout.screen_settings_profile );
				
				// Initialize the services for the application
				initServices();
				
				// Initialize the views of the activity
				initViews();
				
				// Load the profile from the server
				loadProfile();
		}
		
		/**
		 * Initialize the services for this application
		 *
		 * @return True if all services were loaded true, false if any services were loaded false
		 */
		private boolean initServices()
		{
				this.activity = this;
				
				this.context = this;
				this.app = ( RalreVan ) context.getApplicationContext();
				this.profileStore = app.getUserSession();
				this.imageLoader = new ImageHelper( context );
				this.uploadHelper = new UploadHelper( context );
				
				// 291 is the request code for picking a picture
				this.imageChooser = new ImageChooserManager( activity, 291 );
				this.imageChooser.setImageChooserListener( new ImageChooserListener()
				{
						@Override
						public void onImageChosen( final ChosenImage image )
						{
								// The chooser reports from its own thread, so the path is handled
								// on the UI thread before touching views or showing a toast.
								runOnUiThread( new Runnable()
								{
										@Override
										public void run()
										{
												String filePath = image.getFilePathOriginal();
												Log.d( "Media - Filepath", filePath );
												// Only these extensions are accepted, compared
												// case-sensitively, so ".JPG" is rejected; an empty
												// or null-looking path is rejected first, before
												// endsWith runs.
												if ( !AppUtils.isNotEmpty( filePath ) || ( !filePath.endsWith( ".jpg" ) && !filePath.endsWith( ".jpeg" ) && !filePath.endsWith( ".png" ) && !filePath.endsWith( ".bmp" ) && !filePath.endsWith( ".mp4" ) ) )
												{
														AppUtils.showToast( context, "Please select a valid media type", Toast.LENGTH_LONG );
														return;
												}
												loadSelectedImage( filePath );
										}
								} );
						}
						
						@Override
						public void onError( final String error )
						{
								runOnUiThread( new Runnable()
								{
										@Override
										public void run()
										{
												Log.d( "ImageChooserManager", "Error: " + error );
												AppUtils.showMessage( context, "There was a problem with the selected image, please try again" );
										}
								} );
						}
				} );
				
				this.resources = getResources();
				this.layoutInflater = activity.getLayoutInflater();
				
				this.progressDialog = new ProgressDialog( context );
				// The dialog can be dismissed with back but not by tapping outside, so a stray
				// touch does not hide a running request.
				this.progressDialog.setCancelable( true );
				this.progressDialog.setCanceledOnTouchOutside( false );
				
				// Setup the action bar back and title
				actionBar = getSupportActionBar();
				if ( actionBar != null )
				{
						actionBar.setHomeButtonEnabled( true );
						actionBar.setDisplayHomeAsUpEnabled( true );
						actionBar.setTitle( "My Profile" );
						actionBar.setIcon( getResources().getDrawable( R.drawable.icon_holo_dark_settings ) );
				}
				
				return true;
		}
		
		/**
		 * Initialize the views for this activity
		 *
		 * @return True if all views were loaded true, false if any views were loaded false
		 */
		private boolean initViews()
		{
				photoView = ( ImageViewSquare ) findViewById( R.id.ivs_image );
				photoView.setOnClickListener( new View.OnClickListener()
				{
						@Override
						public void onClick( View v )
						{
								try
								{
										imageChooser.choose();
								}
								catch ( Exception e )
								{
										e.printStackTrace();
								}
						}
				} );
				
				photoLoading = ( ProgressBar ) findViewById( R.id.pb_loading );
				fileSizeWarning = ( TextView ) findViewById( R.id.tv_file_size_warning );
				fileSizeWarning.setVisibility( View.GONE );
				
				taglineField = ( EditText ) findViewById( R.id.et_tag_line );
				firstNameField = ( EditText ) findViewById( R.id.et_firstname );
				lastNameField = ( EditText ) findViewById( R.id.et_lastname );
				countryField = ( EditTextLocationAutoComplete ) findViewById( R.id.etlac_country );
				countryField.addTextChangedListener( new TextWatcher()
				{
						@Override
						public void beforeTextChanged( CharSequence s, int start, int count, int after )
						{
						}
						
						@Override
						public void onTextChanged( CharSequence s, int start, int before, int count )
						{
						}
						
						@Override
						public void afterTextChanged( Editable s )
						{
								// Each edit starts a new lookup without cancelling the previous
								// one, so replies can arrive out of order and an older list of
								// suggestions may replace a newer one.
								autocompleteTask = new AutocompleteFetchTask();
								autocompleteTask.execute( s.toString() );
						}
				} );
				
				genderSpinner = ( Spinner ) findViewById( R.id.sp_gender );
				ageSpinner = ( Spinner ) findViewById( R.id.sp_age );
				relationshipSpinner = ( Spinner ) findViewById( R.id.sp_relationship_status );
				educationSpinner = ( Spinner ) findViewById( R.id.sp_education_level );
				jobSpinner = ( Spinner ) findViewById( R.id.sp_job );
				
				aboutCountView = ( TextView ) findViewById( R.id.tv_about_count );
				lifeCountView = ( TextView ) findViewById( R.id.tv_life_count );
				favouriteCountView = ( TextView ) findViewById( R.id.tv_favourite_count );
				secretCountView = ( TextView ) findViewById( R.id.tv_secret_count );
				
				aboutView = ( TextView ) findViewById( R.id.tv_about );
				aboutView.setOnClickListener( new View.OnClickListener()
				{
						@Override
						public void onClick( View v )
						{
								showEditDialog( resources.getString( R.string.about_title ), null, aboutView );
						}
				} );
				
				lifeView = ( TextView ) findViewById( R.id.tv_life );
				lifeView.setOnClickListener( new View.OnClickListener()
				{
						@Override
						public void onClick( View v )
						{
								showEditDialog( resources.getString( R.string.life_title ), null, lifeView );
						}
				} );
				
				favouriteView = ( TextView ) findViewById( R.id.tv_favourite );
				favouriteView.setOnClickListener( new View.OnClickListener()
				{
						@Override
						public void onClick( View v )
						{
								showEditDialog( resources.getString( R.string.favourite_title ), null, favouriteView );
						}
				} );
				
				secretView = ( TextView ) findViewById( R.id.tv_secret );
				secretView.setOnClickListener( new View.OnClickListener()
				{
						@Override
						public void onClick( View v )
						{
								showEditDialog( resources.getString( R.string.secret_title ), null, secretView );
						}
				} );
				
				saveButton = ( Button ) findViewById( R.id.btn_save );
				saveButton.setOnClickListener( new View.OnClickListener()
				{
						@Override
						public void onClick( View v )
						{
								// Saving needs my profile, which is there once it has loaded
								if ( profile != null )
								{
										submitProfile();
								}
						}
				} );
				
				cancelButton = ( Button ) findViewById( R.id.btn_cancel );
				cancelButton.setOnClickListener( new View.OnClickListener()
				{
						@Override
						public void onClick( View v )
						{
								finish();
						}
				} );
				
				// The current account image is shown first at size 500, and a newly chosen photo
				// replaces it only in the view until saved.
				imageLoader.loadRemoteImage( this, profileStore.getAccount( context ).getImageUrl(), 500, photoView, photoLoading );
				
				return true;
		}
		
		/**
		 * Show a dialog to enter information and save it in the target text field
		 *
		 * @param title         The title of the alert dialog
		 * @param message       The message of the alert dialog
		 * @param targetTextView The target to set the final text in
		 */
		private void showEditDialog( String title, String message, final TextView targetTextView )
		{
				View view = layoutInflater.inflate( R.layout.dialog_edit_text_multiline, null );
				final EditText inputField = ( EditText ) view.findViewById( R.id.et_text );
				inputField.setText( targetTextView.getText().toString() );
				// The cursor is placed at the end of the existing text so typing appends to it.
				inputField.setSelection( inputField.getText().toString().length() );
				
				AlertDialog.Builder builder = new AlertDialog.Builder( context );
				builder.setTitle( title );
				builder.setMessage( message );
				builder.setView( view );
				
				builder.setPositiveButton( "Save", new DialogInterface.OnClickListener()
				{
						// The text is trimmed before it replaces the target field, so surrounding
						// spaces are never saved.
						public void onClick( DialogInterface dialog, int whichButton )
						{
								String text = inputField.getText().toString().trim();
								targetTextView.setText( text );
						}
				} );
				
				builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
				{
						public void onClick( DialogInterface dialog, int whichButton )
						{
								dialog.dismiss();
						}
				} );
				
				builder.create().show();
		}
		
		/**
		 * Load the profile into the fields of the screen
		 */
		private void loadProfile()
		{
				try
				{
						progressDialog.setMessage( "Getting profile information..." );
						progressDialog.show();
				}
				catch ( Exception e )
				{
						e.printStackTrace();
				}
				
				app.getServerApi().getProfileDropdownData( this, new ApiCallback()
				{
						@Override
						public void onResponse( String endPoint, JSONObject json, String error )
						{
								super.onResponse( endPoint, json, error );
								
								// The string to describe the error if necessary
								String detailsError;
								
								// Check if the error returned from the server is good
								if ( error != null && !error.equals( "" ) )
								{
										Log.e( "SettingsProfile", error );
										detailsError = "There was a problem getting the default profile information from the server, please try again";
								}
								
								// Check the json result is not null to handle it
								else if ( json != null )
								{
										try
										{
												// Get the data resource
												JSONObject resource = json.getJSONObject( "data" );
												
												// Set the details from the response attributes
												if ( resource != null )
												{
														// Clear any existing operations
														genderOptions.clear();
														ageOptions.clear();
														relationshipOptions.clear();
														educationOptions.clear();
														jobOptions.clear();
														
														// Create the gender keys
														JSONObject genders = resource.getJSONObject( "genders" );
														Iterator<String> keys = genders.keys();
														while ( keys.hasNext() )
														{
																JSONObject gender = genders.getJSONObject( keys.next() );
																// Ids arrive as strings and are parsed to Integer,
																// so a non-numeric id throws and is reported as the
																// defaults error; a repeated id overwrites the
																// earlier name.
																genderOptions.put( Integer.valueOf( gender.getString( "id" ) ), gender.getString( "name" ) );
														}
														
														// Create the age keys
														JSONObject ages = resource.getJSONObject( "ages" );
														keys = ages.keys();
														while ( keys.hasNext() )
														{
																String key = keys.next();
																// For ages the JSON key is the map key and the
																// integer value becomes the label, so an entry "3":
																// 25 shows "25" and saves as 3.
																String age = String.valueOf( ages.getInt( key ) );
																ageOptions.put( Integer.valueOf( key ), age );
														}
														
														// Create the relationship keys
														JSONObject relationships = resource.getJSONObject( "relationship" );
														keys = relationships.keys();
														while ( keys.hasNext() )
														{
																JSONObject relationship = relationships.getJSONObject( keys.next() );
																relationshipOptions.put( Integer.valueOf( relationship.getString( "id" ) ), relationship.getString( "name" ) );
														}
														
														// Create the education keys
														JSONObject education = resource.getJSONObject( "education" );
														keys = education.keys();
														while ( keys.hasNext() )
														{
																JSONObject school = education.getJSONObject( keys.next() );
																educationOptions.put( Integer.valueOf( school.getString( "id" ) ), school.getString( "name" ) );
														}
														
														// Create the job keys
														JSONObject jobs = resource.getJSONObject( "jobs" );
														keys = jobs.keys();
														while ( keys.hasNext() )
														{
																JSONObject job = jobs.getJSONObject( keys.next() );
																jobOptions.put( Integer.valueOf( job.getString( "id" ) ), job.getString( "name" ) );
														}
														
														// Add the 'not set' option to the final lists
														if ( !genderOptions.isEmpty() )
														{
																// Key 0 sorts first in the TreeMap, so "Not set" is
																// always the first spinner entry, ahead of every
																// server option; it is only added when the server
																// sent at least one option, so an empty list leaves
																// the spinner with no adapter.
																genderOptions.put( Integer.valueOf( "0" ), "Not set" );
																// Spinner positions follow TreeMap key order, not
																// the server's order, so position and id differ; the
																// id is recovered later by looking up the selected
																// label, which only works while labels are distinct
																// within one list.
																genderSpinner.setAdapter( new ArrayAdapter( context, android.R.layout.simple_spinner_dropdown_item, genderOptions.values().toArray( new String[ genderOptions.values().size() ] ) ) );
														}
														if ( !ageOptions.isEmpty() )
														{
																ageOptions.put( Integer.valueOf( "0" ), "Not set" );
																ageSpinner.setAdapter( new ArrayAdapter( context, android.R.layout.simple_spinner_dropdown_item, ageOptions.values().toArray( new String[ ageOptions.values().size() ] ) ) );
														}
														if ( !relationshipOptions.isEmpty() )
														{
																relationshipOptions.put( Integer.valueOf( "0" ), "Not set" );
																relationshipSpinner.setAdapter( new ArrayAdapter( context, android.R.layout.simple_spinner_dropdown_item, relationshipOptions.values().toArray( new String[ relationshipOptions.values().size() ] ) ) );
														}
														if ( !educationOptions.isEmpty() )
														{
																educationOptions.put( Integer.valueOf( "0" ), "Not set" );
																educationSpinner.setAdapter( new ArrayAdapter( context, android.R.layout.simple_spinner_dropdown_item, educationOptions.values().toArray( new String[ educationOptions.values().size() ] ) ) );
														}
														if ( !jobOptions.isEmpty() )
														{
																jobOptions.put( Integer.valueOf( "0" ), "Not set" );
																jobSpinner.setAdapter( new ArrayAdapter( context, android.R.layout.simple_spinner_dropdown_item, jobOptions.values().toArray( new String[ jobOptions.values().size() ] ) ) );
														}
														
														// Perform a server request to get the user's actual profile information
														app.getServerApi().getMyProfile( activity, new ApiCallback()
														{
																@Override
																public void onResponse( String endPoint, JSONObject json, String error )
																{
																		// The string to describe the error if necessary
																		String detailsError;
																		
																		// Check if the error returned from the server is good
																		if ( error != null && !error.equals( "" ) )
																		{
																				Log.e( "SettingsProfile", error );
																				detailsError = "There was a problem getting your profile information, please try again";
																		}
																		
																		// Check the json result is not null to handle it
																		else if ( json != null )
																		{
																				try
																				{
																						// Get the data resource
																						JSONObject resource = json.getJSONObject( "data" );
																						
																						// Set the details from the response attributes
																						if ( resource != null )
																						{
																								// Create and set the profile details
																								profile = new UserProfile();
																								if ( AppUtils.hasValue( resource, "id" ) )
																								{
																										profile.setId( resource.getString( "id" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "uid" ) )
																								{
																										profile.setUid( resource.getString( "uid" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "tagline" ) )
																								{
																										profile.setTagline( resource.getString( "tagline" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "username" ) )
																								{
																										profile.setUsername( resource.getString( "username" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "firstname" ) )
																								{
																										profile.setFirstName( resource.getString( "firstname" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "lastname" ) )
																								{
																										profile.setLastName( resource.getString( "lastname" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "location" ) )
																								{
																										profile.setLocation( resource.getString( "location" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "lat" ) )
																								{
																										profile.setLatitude( resource.getDouble( "lat" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "long" ) )
																								{
																										profile.setLongitude( resource.getDouble( "long" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "gender" ) )
																								{
																										profile.setGenderId( resource.getInt( "gender" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "age" ) )
																								{
																										profile.setAge( resource.getInt( "age" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "relationship_status" ) )
																								{
																										profile.setRelationshipStatusId( resource.getInt( "relationship_status" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "education_level" ) )
																								{
																										profile.setEducationLevelId( resource.getInt( "education_level" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "job" ) )
																								{
																										profile.setJobId( resource.getInt( "job" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "about" ) )
																								{
																										profile.setAbout( resource.getString( "about" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "life" ) )
																								{
																										profile.setLife( resource.getString( "life" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "favourite" ) )
																								{
																										profile.setFavourite( resource.getString( "favourite" ) );
																								}
																								
																								if ( AppUtils.hasValue( resource, "secret" ) )
																								{
																										profile.setSecret( resource.getString( "secret" ) );
																								}
																								
																								//Set the local profile
																								profileStore.setMyProfile( profile );
																						}
																						
																						// Show the final details on screen
																						taglineField.setText( profile.getTagline() );
																						firstNameField.setText( profile.getFirstName() );
																						lastNameField.setText( profile.getLastName() );
																						countryField.setText( profile.getLocation() );
																						
																						ArrayAdapter genderAdapter = ( ArrayAdapter ) genderSpinner.getAdapter();
																						// A stored id missing from the options yields a null
																						// label, getPosition then returns -1, and
																						// setSelection with -1 is thrown into the catch
																						// below, which ends the screen; an id of 0 selects
																						// "Not set".
																						genderSpinner.setSelection( genderAdapter.getPosition( genderOptions.get( profile.getGenderId() ) ) );
																						
																						ArrayAdapter ageAdapter = ( ArrayAdapter ) ageSpinner.getAdapter();
																						ageSpinner.setSelection( ageAdapter.getPosition( ageOptions.get( profile.getAge() ) ) );
																						
																						ArrayAdapter relationshipAdapter = ( ArrayAdapter ) relationshipSpinner.getAdapter();
																						relationshipSpinner.setSelection( relationshipAdapter.getPosition( relationshipOptions.get( profile.getRelationshipStatusId() ) ) );
																						
																						ArrayAdapter educationAdapter = ( ArrayAdapter ) educationSpinner.getAdapter();
																						educationSpinner.setSelection( educationAdapter.getPosition( educationOptions.get( profile.getEducationLevelId() ) ) );
																						
																						ArrayAdapter jobAdapter = ( ArrayAdapter ) jobSpinner.getAdapter();
																						jobSpinner.setSelection( jobAdapter.getPosition( jobOptions.get( profile.getJobId() ) ) );
																						
																						aboutView.setText( profile.getAbout() );
																						lifeView.setText( profile.getLife() );
																						favouriteView.setText( profile.getFavourite() );
																						secretView.setText( profile.getSecret() );
																						
																						// The getters are assumed non-null here; a field
																						// missing from the response leaves whatever
																						// UserProfile defaults to, and a null throws into
																						// the catch, closing the screen. The counts are
																						// shown against a fixed limit of 4000 characters.
																						aboutCountView.setText( "(" + profile.getAbout().length() + "/4000)" );
																						lifeCountView.setText( "(" + profile.getLife().length() + "/4000)" );
																						favouriteCountView.setText( "(" + profile.getFavourite().length() + "/4000)" );
																						secretCountView.setText( "(" + profile.getSecret().length() + "/4000)" );
																						
																						// Done loading set no error details
																						detailsError = "";
																				}
																				catch ( Exception e )
																				{
																						e.printStackTrace();
																						detailsError = "There was a problem getting your profile information, please try again";
																				}
																		}
																		
																		// Problem with callback contents
																		else
																		{
																				detailsError = "There was a problem getting your profile information, please try again";
																		}
																		
																		// Hide the progress dialog if necessary
																		if ( progressDialog != null && progressDialog.isShowing() )
																		{
																				progressDialog.dismiss();
																		}
																		
																		// Check if there was an error and display it
																		if ( !detailsError.isEmpty() )
																		{
																				AppUtils.showToast( context, detailsError, Toast.LENGTH_LONG );
																				finish();
																		}
																}
														} );
												}
												
												// This runs as soon as the nested request is sent,
												// so the outer handler reports no error and does not
												// close the screen; the nested callback owns its own
												// error handling and dialog dismissal.
												detailsError = "";
										}
										catch ( Exception e )
										{
												e.printStackTrace();
												detailsError = "There was a problem getting the default profile information from the server, please try again";
										}
								}
								
								// Problem with callback contents
								else
								{
										detailsError = "There was a problem getting the default profile information from the server, please try again";
								}
								
								// Hide the progress dialog on an error; once the nested request is
								// sent, its callback hides it
								if ( !detailsError.isEmpty() && progressDialog != null && progressDialog.isShowing() )
								{
										progressDialog.dismiss();
								}
								
								// Check if there was an error and display it
								if ( !detailsError.isEmpty() )
								{
										AppUtils.showToast( context, detailsError, Toast.LENGTH_LONG );
										finish();
								}
						}
				} );
		}
		
		/**
		 * Submit the user's profile information to the server to save it
		 */
		private void submitProfile()
		{
				// Check if the user selected a file and check if that file exists
				if ( selectedPhoto != null && new File( imagePath ).exists() )
				{
						// Display the progress bar while uploading the image
						try
						{
								progressDialog.setMessage( "Uploading image..." );
								progressDialog.show();
						}
						catch ( Exception e )
						{
								e.printStackTrace();
						}
						
						// Create and run the thread to upload the image
						new Thread( new Runnable()
						{
								@Override
								public void run()
								{
										try
										{
												// Get the media name of the picture
												String filename = imagePath.substring( imagePath.lastIndexOf( '/' ) + 1, imagePath.length() );
												final String mediaName = filename.substring( 0, filename.lastIndexOf( '.' ) );
												final boolean uploaded = uploadHelper.uploadProfilePicture( imagePath, mediaName );
												
												if ( activity != null )
												{
														// Report the upload result on the UI thread
														activity.runOnUiThread( new Runnable()
														{
																@Override
																public void run()
																{
																		// The image was uploaded
																		if ( uploaded )
																		{
																				AppUtils.showToast( context, "Image uploaded successfully", Toast.LENGTH_LONG );
																		}
																		// The upload failed
																		else
																		{
																				// Hide the progress dialog if necessary
																				if ( progressDialog != null && progressDialog.isShowing() )
																				{
																						progressDialog.dismiss();
																				}
																				
																				// Show the message that something went wrong
																				AppUtils.showToast( context, "Failed to upload image", Toast.LENGTH_LONG );
																		}
																		
																		// Go to the next step to save the profile
																		saveProfile();
																}
														} );
												}
										}
										catch ( Exception e )
										{
												e.printStackTrace();
										}
								}
						} ).start();
				}
				
				// Continue to profile saving directly as there is nothing to upload
				else
				{
						saveProfile();
				}
		}
		
		/**
		 * Save the details of the profile in to the current user's profile object
		 */
		private void saveProfile()
		{
				// Display the progress bar while saving the details
				try
				{
						progressDialog.setMessage( "Saving your profile..." );
						progressDialog.show();
				}
				catch ( Exception e )
				{
						e.printStackTrace();
				}
				
				// Set the profile details from the fields
				profile.setTagline( taglineField.getText().toString() );
				profile.setFirstName( firstNameField.getText().toString() );
				profile.setLastName( lastNameField.getText().toString() );
				// findKeyByValue maps each selected label back to its option id, so choosing "Not
				// set" stores 0.
				profile.setGenderId( AppUtils.findKeyByValue( genderOptions, genderSpinner.getSelectedItem() ) );
				profile.setAge( AppUtils.findKeyByValue( ageOptions, ageSpinner.getSelectedItem() ) );
				profile.setRelationshipStatusId( AppUtils.findKeyByValue( relationshipOptions, relationshipSpinner.getSelectedItem() ) );
				profile.setEducationLevelId( AppUtils.findKeyByValue( educationOptions, educationSpinner.getSelectedItem() ) );
				profile.setJobId( AppUtils.findKeyByValue( jobOptions, jobSpinner.getSelectedItem() ) );
				profile.setAbout( aboutView.getText().toString() );
				profile.setLife( lifeView.getText().toString() );
				profile.setFavourite( favouriteView.getText().toString() );
				profile.setSecret( secretView.getText().toString() );
				
				app.getServerApi().saveProfile( this, profile, new ApiCallback()
				{
						@Override
						public void onResponse( String endPoint, JSONObject json, String error )
						{
								super.onResponse( endPoint, json, error );
								
								// Hide the progress dialog if necessary
								if ( progressDialog != null && progressDialog.isShowing() )
								{
										progressDialog.dismiss();
								}
								
								// Check if the error returned from the server is good
								if ( error != null && !error.equals( "" ) )
								{
										Log.e( "SettingsProfile", error );
										AppUtils.showToast( context, "There was a problem saving your profile, please try again", Toast.LENGTH_LONG );
								}
								
								// Finish the profile screen and return to the account
								else if ( json != null )
								{
										finish();
								}
						}
				} );
		}
		
		/**
		 * Fetch the contents of a URL for loading autocomplete information for the input
		 *
		 * @param url The location of the address to load into a string
		 *
		 * @return The string contents from the URL address
		 * @throws IOException If closing the connection stream fails
		 */
		private String fetchUrlContent( String url ) throws IOException
		{
				// Failures while reading are logged and an empty string is returned, so callers
				// see an empty body rather than an exception; only closing the stream can throw
				// out of this method.
				String data = "";
				InputStream inputStream = null;
				HttpURLConnection connection = null;
				
				try
				{
						// Create the connection to the URL address
						URL target = new URL( url );
						
						// Create the connection and connect it
						connection = ( HttpURLConnection ) target.openConnection();
						connection.connect();
						
						// Open a buffered reader to read the contents of the page
						inputStream = connection.getInputStream();
						BufferedReader buff = new BufferedReader( new InputStreamReader( inputStream ) );
						
						// The string buffer to append all of the contents of the address
						StringBuffer sb = new StringBuffer();
						String line;
						
						// Read all of the contents of the page
						while ( ( line = buff.readLine() ) != null )
						{
								// Append the line to the final data string
								sb.append( line );
						}
						
						// Convert the final string buffer to the returned string
						data = sb.toString();
						
						buff.close();
				}
				catch ( Exception e )
				{
						e.printStackTrace();
				}
				finally
				{
						if ( inputStream != null )
						{
								inputStream.close();
						}
						if ( connection != null )
						{
								connection.disconnect();
						}
				}
				return data;
		}
		
		/**
		 * Load the selected image in to the main profile image view
		 *
		 * @param filePath The selected file path from the user
		 */
		private void loadSelectedImage( String filePath )
		{
				// Set the last image path
				imagePath = filePath;
				
				// Load the selected file in another thread
				new Thread( new Runnable()
				{
						@Override
						public void run()
						{
								try
								{
										// Load bitmap from the imagePath
										if ( imagePath != null && !imagePath.isEmpty() && new File( imagePath ).exists() )
										{
												// The decoded bitmap is capped at 500 by 500,
												// matching the size requested for the remote image;
												// if decoding fails the earlier bitmap, if any,
												// stays selected.
												selectedPhoto = imageLoader.decodeRotatedFile( imagePath, 500, 500, 0 );
										}
								}
								catch ( Exception e )
								{
										e.printStackTrace();
								}
								
								// Views may only be changed on the UI thread, so the result is
								// posted back there.
								if ( activity != null )
								{
										activity.runOnUiThread( new Runnable()
										{
												@Override
												public void run()
												{
														if ( selectedPhoto != null )
														{
																// Set the bitmap in the image view directly
																photoView.setImageBitmap( selectedPhoto );
																photoLoading.setVisibility( View.GONE );
														}
														else
														{
																Toast.makeText( context, "There was a problem getting your selected image, please try again", Toast.LENGTH_LONG ).show();
														}
												}
										} );
								}
						}
				} ).start();
		}
		
		@Override
		public void onActivityResult( int requestCode, int resultCode, Intent data )
		{
				// 291 and 294 are the image chooser's request codes
				if ( resultCode == RESULT_OK && ( requestCode == 291 || requestCode == 294 ) )
				{
						imageChooser.submit( requestCode, data );
				}
		}
		
		@Override
		public boolean onOptionsItemSelected( MenuItem item )
		{
				switch ( item.getItemId() )
				{
						case android.R.id.home:
								finish();
								return true;
						default:
								return super.onOptionsItemSelected( item );
				}
		}
		
		@Override
		public void onResume()
		{
				super.onResume();
				AppUtils.trackActivity( this, true );
		}
		
		@Override
		public void onPause()
		{
				super.onPause();
				AppUtils.trackActivity( this, false );
		}
		
		/**
		 * The async task to fetch the autocomplete predictions for the entered location
		 */
		private class AutocompleteFetchTask extends AsyncTask<String, Void, String>
		{
				@Override
				protected String doInBackground( String... url )
				{
						// The final result string
						String data = "";
						
						// Build the autocomplete request string
						String input = "";
						String type = "types=geocode";
						String sensor = "sensor=false";
						String apiKey = "key=YOUR_API_KEY";
						
						try
						{
								// An encoding failure leaves input empty, so the request still
								// goes out with no input parameter.
								input = "input=" + URLEncoder.encode( url[ 0 ], "utf-8" );
						}
						catch ( UnsupportedEncodingException e )
						{
								e.printStackTrace();
						}
						
						// Building the parameters of the url
						String parameters = input + "&" + type + "&" + sensor + "&" + apiKey;
						
						// Building the url to the web service
						String autocompleteUrl = "https://maps.googleapis.com/maps/api/place/autocomplete/json?" + parameters;
						
						// The thread context to load the request content
						try
						{
								// Network failures return an empty string, which
								// SuggestionsLoadTask cannot parse, giving an empty list.
								data = fetchUrlContent( autocompleteUrl );
						}
						catch ( Exception e )
						{
								e.printStackTrace();
						}
						return data;
				}
				
				@Override
				protected void onPostExecute( String result )
				{
						super.onPostExecute( result );
						
						// Invoke the async thread to extract the results of the content
						suggestionsTask = new SuggestionsLoadTask();
						suggestionsTask.execute( result );
				}
		}
		
		/**
		 * The async task to process the predicted suggestions and load the array adapter
		 */
		private class SuggestionsLoadTask extends AsyncTask<String, Integer, List<HashMap<String, String>>>
		{
				JSONObject json;
				
				@Override
				protected List<HashMap<String, String>> doInBackground( String... jsonData )
				{
						// The final list of hash maps to create the suggestions from, empty when the
						// content cannot be parsed
						List<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();
						
						// The instance of the place prediction parser class
						PlacePredictionParser parser = new PlacePredictionParser();
						
						// Start parsing the Google places in JSON format
						try
						{
								// Create the JSON object from the string passed to this thread
								json = new JSONObject( jsonData[ 0 ] );
								
								// Execute the parsing on the async thread
								places = parser.parsePredictions( json );
						}
						catch ( Exception e )
						{
								e.printStackTrace();
						}
						return places;
				}
				
				@Override
				protected void onPostExecute( List<HashMap<String, String>> result )
				{
						// Show the results from the thread on the main UI and display the formatted contents
						showSuggestions( result );
				}
				
				/**
				 * Display the suggestions in the array adapter
				 *
				 * @param result The result hash map list from the place prediction parser
				 */
				protected void showSuggestions( List<HashMap<String, String>> result )
				{
						// The object to map the content to fixed attributes mapping from attribute name to resource ID (predicted response direct map)
						String[] from = new String[] { "description" };
						int[] to = new int[] { android.R.id.text1 };
						
						// The object to adapt the contents to the text views in the location edit text field
						SimpleAdapter adapter = new SimpleAdapter( getBaseContext(), result, android.R.layout.simple_list_item_1, from, to );
						
						// Set the list adapter for the view to the autocomplete view
						countryField.setAdapter( adapter );
				}
		}
}
