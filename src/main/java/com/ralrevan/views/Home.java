package com.ralrevan.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.MainNavAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Filter;
import com.ralrevan.models.User;
import com.ralrevan.fragments.Credits;
import com.ralrevan.fragments.PublicChat;
import com.ralrevan.fragments.Questions;
import com.ralrevan.services.NetworkEventHandlerService;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;

import org.json.JSONObject;

public class Home extends AppCompatActivity {
	
	// properties that need to be accessed from static context
	public static Home instance;
	
	Context context;
	RalreVan app;
	SessionState session;
	
	public String currentTag;

	Activity activity;
	Resources resources;
	
	Bundle intentExtras;

	Bundle savedState;
	
	/**
	 * Components of the navigation drawer
	 */
	MenuItem messagingItem;
	DrawerLayout drawerLayout;
	ListView navList;
	ActionBarDrawerToggle drawerToggle;
	TypedArray navIcons;
	RelativeLayout creditsContainer;
	TextView creditsText;
	
	User account;
	
	/**
	 * Titles for the main navigation items
	 */
	String[] navTitles = new String[0];

	/**
	 * Collection of available models to be displayed in the list view of the main navigation
	 */
	ArrayList<Filter> navItems = new ArrayList<>();
	
	/**
	 * Action bar of the activity
	 */
	ActionBar actionBar;
	
	/** Vungle Ads object */
	public VunglePub vungleAd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the root instance of the task may continue, so launching Home again over an
		// existing task closes the new copy without touching the running one.
		if (!isTaskRoot()) {
			finish();
		} else {
			savedState = savedInstanceState;
			
			// set content view
			setContentView(R.layout.screen_home);
			
			// The static instance is set only on this root path, and refreshCredits depends on it.
			instance = this;
			
			// initialize context
			initContext();
			
			// With no stored account, the user is sent to Login and this activity finishes before
			// any startup request is sent.
			if (session.getAccount(context) == null) {
				startActivity(new Intent(context, Login.class));
				finish();
			} else {
				// Ads, navigation and the event service are set up only once the startup data call
				// answers. The callback ignores the response type and error, so a failed request
				// still goes on to build the screen.
				app.getServerApi().syncPushService(new ApiCallback() {
					@Override
					public void onResponse(String responseType, JSONObject response, String error) {
						// initialize ad objects and the navigation
						if (initAds() && setUpNavigation()) {
							// The event service starts only after ads and navigation both report
							// success. If either fails, the activity finishes instead.
							Intent eventsIntent = new Intent(context, NetworkEventHandlerService.class);
							startService(eventsIntent);
							
							AppUtils.showRatingDialog(Home.this);
						} else {
							finish();
						}
					}
					
				}, Home.this);
			}
			
		}

	}

	/**
	 * Sets up the context for the activity by initializing important variables including the 'context'
	 */
	private boolean initContext() {
		boolean isSuccessful = true;
		
		this.activity = this;
		this.context = this;
		// The application object is cast to RalreVan. The manifest must declare that class as
		// the application, or this cast throws.
		this.app = (RalreVan) context.getApplicationContext();
		this.session = app.getUserSession();
		app.setHome(this);
		
		this.resources = getResources();
		
		// get the intent that started the activity
		intentExtras = getIntent().getExtras();
		
		// get reference to the action bar of the activity
		actionBar = getSupportActionBar();
		
		// This may be null. The navigation build then keeps the plain "Credits" title instead of
		// showing a count.
		account = AppUtils.getUser(context);
		
		return isSuccessful;
	}

	/**
	 * Sets up navigation components
	 * @return 'true' if all components are set up successfully, 'false' otherwise
	 */
	private boolean setUpNavigation() {
		boolean isSuccessful = true;
		
		isSuccessful = initNavigationDrawer();
		
		return isSuccessful;
	}

	/**
	 * Initializes the navigation drawer
	 * @return 'true' if the navigation drawer was initialized successfully, 'false' otherwise
	 */
	private boolean initNavigationDrawer() {
		boolean isSuccessful = true;
		
		// initialize views
		drawerLayout = (DrawerLayout) findViewById(R.id.dl_main_nav);
		navList = (ListView)findViewById(R.id.lv_main_nav);
		creditsText = (TextView) findViewById(R.id.tv_credits_text);
		
		// creditsText must be assigned before this call, because updateCredits does nothing while
		// it is null.
		updateCredits(activity);
		
		creditsContainer = (RelativeLayout) findViewById(R.id.rl_credits_container);
		creditsContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showScreen(90);
			}
		});
		

		// clear existing navigation items
		navItems.clear();

		// get navigation titles and icons
		navTitles = resources.getStringArray(R.array.main_nav_item_titles);
		navIcons = resources.obtainTypedArray(R.array.main_nav_item_icons);

		// populate the navagation item collection
		for (int i = 0; i < navTitles.length; i++) {
			
			// Titles equal to "Meetups" are dropped, so list positions no longer match resource
			// indices after that entry. The icon is still read by the resource index i.
			if (!navTitles[i].equals("Meetups")) {
				String navTitle = navTitles[i];
				
				if (navTitle.equalsIgnoreCase("Credits") && account != null) {
					// The label is singular only at exactly one: 1 gives "You have 1 credit",
					// while 0 or 5 give "credits".
					navTitle = "You have " + account.getCredits() + " credit" + (account.getCredits() == 1 ? "" : "s");
				}
				Filter item = new Filter();
				item.setKeyword(navTitle);
				// The page field of Filter carries the icon resource id here, with -1 when the
				// icon array has no entry at i.
				item.setPage(navIcons.getResourceId(i, -1));
				navItems.add(item);
			}
		}

		// recycle navigation icon images
		navIcons.recycle();

		// initialize onItemClick event handler for main navigation
		navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position is passed straight to showScreen, so the list order must match
				// the switch cases there: 0 home, 1 chat, 2 questions, 3 settings, 4 finish.
				showScreen(position);
			}
		});

		//initialize the list view adapter for navigation
		MainNavAdapter adapter = new MainNavAdapter(context, navItems);
		navList.setAdapter(adapter);

		// enable actionbar app icon to behave as action to toggle nav drawer
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			
			actionBar.setIcon(resources.getDrawable(R.drawable.icon_holo_dark_home));
		}

		// initialize navigation drawer indicator
		drawerToggle = new ActionBarDrawerToggle(
				this,
				drawerLayout,
				null,
				R.string.app_name,
				R.string.app_name
				) {

			@Override
			public void onDrawerOpened(View view) {
				// Credits are refreshed through the static instance whenever the toggle's callback
				// runs.
				Home.this.refreshCredits();

			}

		};

		drawerLayout.setDrawerListener(drawerToggle);
		drawerToggle.syncState();

		// A question slug left in the session by a link opens the Questions screen.
		String itemToOpen = session.getCurrentTab();

		if (itemToOpen != null && !itemToOpen.isEmpty()) {
			showScreen(2);
		} else if (savedState == null) {
			String homeScreen = SessionState.getStringPreference(context, "pref_home_screen", "default");
			
			if (homeScreen.equals("chat")) {
				showScreen(1);
			} else if (homeScreen.equals("share")) {
				showScreen(2);
			} else if (homeScreen.equals("notifications")) {
				// The home screen is shown first so it sits underneath the Notifications activity
				// that opens next.
				showScreen(0);
				showScreen(100);
			} else if (homeScreen.equals("pm")) {
				showScreen(0);
				openPrivateConversations();
			} else {
				showScreen(0);
			}
		}

		// return success status
		return isSuccessful;
	}
	
	public void refreshCredits() {
		// A null activity makes updateCredits set the text directly, so this must be called on the
		// UI thread.
		Home.instance.updateCredits(null);
	}
	
	public void updateCredits(Activity activity) {
		if (creditsText != null) {
			final User userProfile = AppUtils.getUser(context);
			
			if (userProfile != null) {
				final String creditsLabel = "You have " + userProfile.getCredits() + " credit" + (userProfile.getCredits() == 1 ? "" : "s");
				
				// A null activity means the caller is already on the UI thread. Otherwise the
				// update is posted through the given activity.
				if (activity ==  null) {
					try {
						creditsText.setText(creditsLabel);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					try {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								creditsText.setText(creditsLabel);
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Changes the action bar title and icon
	 * @param title new title for the action bar
	 * @param icon new icon for the action bar
	 */
	public void setActionBarContent(String title, Drawable icon) {
		if (actionBar != null) {
			actionBar.setTitle(title);
			actionBar.setIcon(icon);
		}
	}
	
	/** Updates the messaging icon based on unread message count */
	public void updateMessagesIcon() {
		// Any unread count above zero shows the unread icon.
		if (AppUtils.getUnreadCount(context) > 0) {
			setMessagesIconUnread();
		} else {
			setMessagesIconRead();
		}
	}
	
	/** Sets the messaging icon to read */
	private void setMessagesIconRead() {
		// messagingItem exists only after onCreateOptionsMenu has run. Before that, the icon
		// update is skipped.
		if (messagingItem != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					messagingItem.setIcon(R.drawable.icon_holo_dark_messages);
				}
				
			});
		}
	}
	
	/** Sets the messaging icon to unread */
	private void setMessagesIconUnread() {
		if (messagingItem != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					messagingItem.setIcon(R.drawable.icon_holo_dark_messages_unread);
				}
				
			});
		}
	}
	
	/**
	 * Initializes ad objects 
	 * @return 'true' if the ad objects were initialized successfully, 'false' otherwise
	 */
	private boolean initAds() {
		boolean isSuccessful = true;
		
		// The interstitial ad.
	    com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
	    
	    // Set the ad unit id if none is set yet
	    if (interstitialAd.getAdUnitId() == null) {
	    	interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    }

	    // Create an ad request.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    
	    // Begin loading the interstitial ad.
	    app.setRewardedAd(adRequest);
	    interstitialAd.loadAd(app.getRewardedAd());
	    app.setInterstitialAd(interstitialAd);
	    
		return isSuccessful;
	}
	
	@SuppressLint("InflateParams")
	public void showScreen(int position) {
		Fragment fragment = null;
		// check if activity should open an existing fragment
		String openTabName = "";
		
		// enable the navigation drawer
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}

		// check 'home' screen preference
		if (intentExtras != null) {
			openTabName = intentExtras.getString("TAB");
			
			if (openTabName != null && !openTabName.equals("")) {
				
				if (openTabName.equals("PUBLIC_CHAT")) {
					fragment = new PublicChat();
					currentTag = String.valueOf(1);
					// The extra opens the chat once; later choices show what the user picks
					intentExtras.remove("TAB");
				}
			}		
		}
		
		if (fragment == null) {
			switch (position) {
				case 0:
					fragment = new com.ralrevan.fragments.Home();
					currentTag = String.valueOf(0);
					break;
				case 1:
					fragment = new PublicChat();
					currentTag = String.valueOf(1);
					break;
				case 2:
					fragment = new Questions();
					currentTag = String.valueOf(2);
					// lock the navigation drawer when the shares fragment is displayed
					if (drawerLayout != null) {
						drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					}
					break;
				case 3:
					Intent settingsIntent = new Intent(this,SettingsCategories.class);
					startActivity(settingsIntent);
					break;
				case 4:
					// Position 4 finishes the activity, so it leaves no fragment to show.
					finish();
					break;
				case 90:
					fragment = new com.ralrevan.fragments.Credits();
					currentTag = String.valueOf(90);
					break;
				case 100:
					Intent notificationsIntent = new Intent(this, Notifications.class);
					startActivity(notificationsIntent);
					break;
				case 101:
					// This cast relies on context being this activity, which initContext sets.
					LayoutInflater inflater = ((Activity) context).getLayoutInflater();
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
					View reportProblemDialog = inflater.inflate(R.layout.dialog_report_problem, null);
					AppUtils.applyTypeface((ViewGroup)reportProblemDialog, AppUtils.getTypeface(context, "bold"));

					alertDialog.setView(reportProblemDialog);

					alertDialog.setPositiveButton(R.string.send,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							AlertDialog alert = (AlertDialog)dialog;
							EditText reportProblem = (EditText)alert.findViewById(R.id.et_dialog_report_problem);

							if (reportProblem != null) {
								reportProblem.setTypeface(AppUtils.getTypeface(context, "bold"));
								// The entered text is read, but nothing is done with it.
								String problemText = reportProblem.getText().toString();
							} else {
								// notify the user that the problem text field could not be retrieved
								AppUtils.showToast(context, "Cannot get 'etProblem'", Toast.LENGTH_LONG);
								// finish the activity
								finish();
							}
						}
					});

					alertDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

					final AlertDialog alert = alertDialog.create();
					alert.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
				        public void onShow(DialogInterface dialog) {
				            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(AppUtils.getTypeface(context, "bold"));
				            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(AppUtils.getTypeface(context, "bold"));
				        }
					});

					// present the dialog to the user
					alert.show();
					break;
				default:
					break;
			}
		}

		// close the navigation drawer
		if (drawerLayout != null) {
			// The drawer closes even when no fragment replaces the current one, for example when
			// an activity was launched.
			drawerLayout.closeDrawers();
		}

		// check that there is a fragment to replace the current one
		if (fragment != null) {
			// The fragment tag is the position as text. onBackPressed parses it back into an int
			// to choose the fragment's handler.
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			
			// replace the current fragment
			ft.replace(
				R.id.fl_main_nav,
				fragment,
				currentTag
			);
			
			// commit changes
			ft.commit();

			// update selected item and title, then close the drawer
			navList.setItemChecked(position, true);
			navList.setSelection(position);
			drawerLayout.closeDrawers();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		messagingItem = menu.findItem(R.id.messaging);
		
		AppUtils.refreshViews(this);
		
		return true;
	}
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
          return true;
        }
        
        boolean isSuccessful = true;
        
        switch (item.getItemId()) {
        	case R.id.messaging:
        		openPrivateConversations();
        		break;
        	case R.id.notifications:
        		showScreen(100);
        		break;
        	default:
        		isSuccessful = super.onOptionsItemSelected(item);
        		break;
        }
        
        return isSuccessful;
    }
    
    private void openPrivateConversations() {
    	// initialize intent
		Intent intent = new Intent(context, PrivateConversations.class);
		intent.putExtra("source_type", "activity");
		
		startActivity(intent);
    }

	@Override
	public void setTitle(CharSequence title) {
		// titles set on the activity are ignored
	}
	/**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
        	drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (drawerToggle != null) {
        	drawerToggle.onConfigurationChanged(newConfig);
        }
        
    }

    @Override
    public void onBackPressed() {
    	// Get reference to the current fragment
    	FragmentManager fragmentManager = getSupportFragmentManager();
    	// currentTag is null until showScreen picks a fragment, in which case no fragment is
    	// found.
    	Fragment fragment = fragmentManager.findFragmentByTag(currentTag);
    	
    	
    	// Check if navigation drawer is open, if so, close it
    	// The drawer is only set up once the startup data call has answered.
    	boolean isDrawerOpen = drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    	
    	
    	
    	if (isDrawerOpen) {
    		drawerLayout.closeDrawer(Gravity.START);
    	} else if (fragment != null && fragment.isVisible()) {
    		
    		// The tag is always a numeric string written by showScreen, so the parse succeeds for
    		// fragments that class added.
    		Integer fragmentId = Integer.valueOf(fragment.getTag());
    		
    		// cast the fragment based on fragment id and let it handle the back press
    		switch (fragmentId) {
				case 0:
					((com.ralrevan.fragments.Home) fragment).finishHost();
					break;
				case 1:
					((PublicChat) fragment).handleBackPress();
					break;
				case 2:
					((Questions) fragment).handleBack();
					break;
				case 90:
					((Credits) fragment).close();
					break;
				default:
					break;
			}
    	} else {
    		// After the default back handling, finish is called anyway, so Home also closes when
    		// the back stack is not empty.
    		super.onBackPressed();
    		finish();	
    	}
        
    }
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Track app ground
    	AppUtils.trackActivity(this, true);
		
		updateMessagesIcon();
	}
	
	@Override
	public void onPause() {
		super.onPause();

    	// Track app ground
    	AppUtils.trackActivity(this, false);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (app != null) {
			// Clearing the reference keeps the application from holding a destroyed activity.
			app.setHome(null);
		}
		
		// The closing time is stored in epoch milliseconds as a string.
		AppUtils.setAppClosedTimestamp(context, String.valueOf(System.currentTimeMillis()));
	}
}
