/*
 * Lets the user take out a subscription by one of three paths, chosen by the intent's "type"
 * extra. Path 1 loads a subscriptions web page in a WebView, passing session and device values in
 * the URL. Path 2 uses in-app billing, querying three product ids and wiring each one to its own
 * button. Path 3 (Braintree) fetches plan options from the server, adds one button per plan, and
 * leads through feature and duration dialogs to a prepared purchase request. onCreate must run
 * initialize first, because it fills the shared fields (app, context, resources, progress dialog,
 * subscriptionType) that every path reads from its asynchronous callbacks.
 */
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
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.billing.util.BillingClient;
import com.ralrevan.billing.util.Inventory;
import com.ralrevan.billing.util.PurchaseResult;
import com.ralrevan.billing.util.SkuDetails;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.BillingManager;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.Subscription;
import com.ralrevan.models.User;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint({"InflateParams", "SetJavaScriptEnabled", "SetTextI18n"})
public class SettingsSubscription extends AppCompatActivity {
	RalreVan app;
	SessionState session;
	Activity activity;
	Context context;
	Resources resources;
	ActionBar actionBar;
	ProgressDialog progressDialog;
	User account;
	BillingManager billingManager;
	WebView webView;
	TextView messageView;
	WebViewClient webViewClient;
	// Billing client handed over when in-app setup finishes; it is only set when setup reports a
	// non-null client.
	BillingClient inventory;
	Button itemButton;
	Button subscriptionButton1;
	Button subscriptionButton2;
	LinearLayout buttonsContainer;
	// Product ids asked for by loadProducts; that method refills it on every call.
	ArrayList<String> skuList = new ArrayList<>();
	// Payment path selector; it stays 1 (web view) when the intent has no "type" extra.
	int subscriptionType = 1;
	// Plans from the latest subscription-options response; populatePlans replaces the whole list
	// each time.
	ArrayList<Subscription> plans = new ArrayList<>();
	
	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The switch below depends on initialize having read the "type" extra. A value outside 1
		// to 3 falls through to the web view, and so does a missing extra, because the field
		// defaults to 1.
		initialize();
		
		// 1 = web view, 2 = in-app billing, 3 = Braintree
		switch(subscriptionType) {
			case 1:
				setupWebView();
				break;
			case 2:
				setupInAppView();
				break;
			case 3:
				setupBraintreeView();
				break;
			default:
				setupWebView();
				break;
		}
	}

	/**
	 * Initialize the activity values.
	 * @return True if act successful, false otherwise.
	 */
	private boolean initialize() {
		// These are for later use
		activity = this; // The current activity
		context = this; // The current activity
		// The cast needs the application class to be RalreVan; any other Application subclass
		// throws ClassCastException here.
		app = (RalreVan) context.getApplicationContext();
		session = app.getUserSession();
		resources = getResources();
		
		// Returning here leaves the action bar, the progress dialog, account and subscriptionType
		// unset, so the type stays 1 and onCreate shows the web view.
		if(resources == null) {
			Log.e(getClass().getName(), "Could not get 'resources'");
			return false;
		}

		// If possible, use the action bar
		actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar, so all title and icon
		// setup is skipped in that case.
		if(actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Subscription");
			actionBar.setIcon(resources.getDrawable(R.drawable.icon_holo_dark_settings));
		}
		
		// The progress dialog
		progressDialog = new ProgressDialog(context);
		// The back key can cancel the dialog, but a touch outside it cannot.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		account = app.getUserSession().getAccount(context);
		// The current value (1) is passed as the fallback, so a missing extra keeps the web view
		// path.
		subscriptionType = getIntent().getIntExtra("type", subscriptionType);
		
		return true;
	}
	
	/**
	 * Setup the web view for this view.
	 * @return Always true.
	 */
	private boolean setupWebView() {
		setContentView(R.layout.screen_settings_subscription_webview);
		
		webView = (WebView) findViewById(R.id.wv_subscription);
		messageView = (TextView) findViewById(R.id.tv_message);
		
		// With no connection, only the message is shown and nothing is loaded. Reopening the
		// screen is the only way to retry, since the check runs once from onCreate.
		if(!AppUtils.isNetworkConnected(context)) {
			webView.setVisibility(View.GONE);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText("The device has no valid internet connection, please connect and retry");
		} else {
			webView.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.GONE);
			
			// The client is created and the page is loaded only while no client exists, so a
			// second call on the same instance would not reload the page.
			if(webViewClient == null) {
				webViewClient = new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						// Reads the cookie header stored for the URL being loaded. When it holds a
						// session cookie, it splits the header into "; "-separated pairs and each
						// pair on "=".
						String cookieString = CookieManager.getInstance().getCookie(url); // url is the url of request

						// The lowercase copy makes the session-cookie check case-insensitive.
						if(AppUtils.isNotEmpty(cookieString) && cookieString.toLowerCase().contains("ext_session")) {
							String [] pairs = cookieString.split("; ");

							for(String pair : pairs) {
								// Only the text between the first and second "=" becomes the
								// value: "k=v=w" gives key "k" and value "v", and a bare "k" gives
								// an empty value.
								String [] keyvalues = pair.split("=");
								String key = keyvalues[0];
								String value = (keyvalues.length > 1) ? keyvalues[1] : "";
							}
						}
					}
				};

				webView.setWebViewClient(webViewClient);
				// JavaScript is switched on before loadUrl so that the page's scripts run on the
				// first load.
				webView.getSettings().setJavaScriptEnabled(true);

				// Get the url to use
				String url = "https://chatsite.example/subscriptions?mobile=1&" + AppUtils.getSessionCookie(context);
				// The session and device cookie strings from AppUtils are added to the query text
				// as they are, each joined with "&", so they must already be in query-parameter
				// form.
				url += "&" + AppUtils.getDeviceCookie(context);

				// Set the container cookie for the site
				CookieSyncManager.createInstance(context);
				CookieManager cookieManager = CookieManager.getInstance();
				// Session cookies are removed before the container flag is set, so no session
				// cookie kept from an earlier WebView load goes with this request.
				cookieManager.removeSessionCookie();
				cookieManager.setCookie("https://chatsite.example", "in_container=1");
				// sync() depends on the createInstance call above; CookieSyncManager.getInstance
				// throws IllegalStateException if no instance was created.
				CookieSyncManager.getInstance().sync();

				LinkedHashMap<String, String> extraHeaders = new LinkedHashMap<>();
				// The container flag is also sent as an explicit Cookie header on the first
				// request, as well as being written to the cookie store.
				extraHeaders.put("Cookie", "in_container=1");

				Log.d("Subscription", "pageUrl:" + url);
				// Finally, load it
				webView.loadUrl(url, extraHeaders);
			}
		}
		
		return true;
	}
	
	/**
	 * Setup the in-app purchases.
	 * @return Always true.
	 */
	private boolean setupInAppView() {
		setContentView(R.layout.screen_settings_subscription_inapp);
		
		itemButton = (Button) findViewById(R.id.btn_item);
		subscriptionButton1 = (Button) findViewById(R.id.btn_subscription_1);
		subscriptionButton2 = (Button) findViewById(R.id.btn_subscription_2);
		
		// BillingManager reports setup through this listener. Success stores the client and starts
		// the product query, and failure shows the reason in a long toast.
		billingManager = new BillingManager(activity, new BillingManager.SetupListener() {
			@Override
			public void onStart() {
			
			}
			
			@Override
			public void onSetupFinished(BillingClient inventory) {
				// A null client ends the flow quietly: no products are loaded and no message is
				// shown.
				if(inventory != null) {
					SettingsSubscription.this.inventory = inventory;
					loadProducts();
				}
			}
			
			@Override
			public void onError(String reason) {
				String message = "There was a setting up in-app billing, please try again\n\n" + reason;
				AppUtils.showToast(context, message, Toast.LENGTH_LONG);
			}
		});
		
		return true;
	}
	
	/**
	 * Setup for Braintree payments.
	 */
	private void setupBraintreeView() {
		setContentView(R.layout.screen_settings_subscription_braintree);
		
		buttonsContainer = (LinearLayout) findViewById(R.id.ll_subscription_buttons_container);
		// The Braintree path uses a client-token listener instead. onSuccess fetches the plan
		// options and onComplete opens the customer-details dialog.
		billingManager = new BillingManager(activity, new BillingManager.ClientTokenListener() {
			@Override
			public void onStart() {
				// This replaces the dialog built in initialize with one that is indeterminate and
				// cannot be cancelled. Only populatePlans, a server error or onError dismisses it.
				progressDialog = ProgressDialog.show(context, "", "Setting up billing...", true, false);
			}

			@Override
			public void onSuccess() {
				app.getServerApi().getSubscriptionOptions(activity, new ApiCallback() {
					@Override
					public void onResponse(String url, JSONObject data, String error) {
						super.onResponse(url, data, error);
						// Plans are built only when the error is empty and the response has a
						// "data" value. populatePlans then dismisses the progress dialog itself.
						if((!AppUtils.isNotEmpty(error)) && AppUtils.hasValue(data, "data")) {
							populatePlans(data);
						}

						// On a server error the plans are left as they were and the progress
						// dialog is closed here.
						if(AppUtils.isNotEmpty(error)) {
							if(progressDialog != null) {
								progressDialog.dismiss();
							}
						}

						AppUtils.showToast(context, error);
					}
				});
			}

			@Override
			public void onComplete() {
				showBraintreeDetails();
			}

			@Override
			public void onError(String reason) {
				// The null check covers the case where onError arrives before onStart has created
				// the dialog.
				if(progressDialog != null) {
					progressDialog.dismiss();
				}
				
				String message = "There was a setting up Braintree billing, please try again\n\n" + reason;
				AppUtils.showToast(context, message, Toast.LENGTH_LONG);
			}
		});
	}

	/**
	 * Populate and display the subscription plans (packages plus their prices and features)
	 *
	 * @param data The server response holding the plans.
	 */
	private void populatePlans(JSONObject data) {
		// Clearing first means a repeated response replaces the plans instead of adding to them.
		plans.clear();
		plans.addAll(Subscription.fromJson(data));
		// Old plan buttons are removed so that each response leaves exactly one button per plan.
		buttonsContainer.removeAllViews();

		for(Subscription plan : plans) {
			Button button = new Button(context);
			button.setText(plan.getName());
			// The plan travels as the button's tag, so the click handler reads back the plan of
			// the view that was clicked.
			button.setTag(plan);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Subscription plan = (Subscription) view.getTag();
					showPlanDetails(plan);
				}
			});

			buttonsContainer.addView(button);
		}

		// Reached after the buttons are built, which ends the "Setting up billing..." dialog for
		// the success path.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Show the plan's features in a dialog, with an option to subscribe.
	 *
	 * @param plan The plan to show.
	 */
	private void showPlanDetails(Subscription plan) {
		View layout = getLayoutInflater().inflate(R.layout.dialog_empty_container, null);
		// Maps each feature title to whether this plan has a value for that feature's code. The
		// LinkedHashMap keeps the order of plan.getFeatures(). For example, features {a:"Chat",
		// b:"Video"} with values {a:...} give Chat → tick and Video → cross. Two codes that share
		// a title become one row holding the later code's result.
		LinkedHashMap<String, Boolean> allFeatures = new LinkedHashMap<>();
		LinkedHashMap<String, String> planFeatures = plan.getFeatureValues();

		for(Map.Entry<String, String> feature : plan.getFeatures().entrySet()) {
			String featureCode = feature.getKey();
			allFeatures.put(feature.getValue(), planFeatures.containsKey(featureCode));
		}

		LinearLayout container = (LinearLayout) layout.findViewById(R.id.ll_container);
		container.removeAllViews();

		for(Map.Entry<String, Boolean> entry : allFeatures.entrySet()) {
			String featureTitle = entry.getKey();
			boolean featureDone = entry.getValue();
			View v = getLayoutInflater().inflate(R.layout.view_subscription_feature, null, false);
			TextView featureDesc = (TextView) v.findViewById(R.id.tv_feature_description);
			ImageView featureStatus = (ImageView) v.findViewById(R.id.iv_feature_status);

			// Titles go through Html.fromHtml, so markup in a feature title is rendered rather
			// than shown as text.
			featureDesc.setText(Html.fromHtml(featureTitle));
			// true shows the tick icon and false shows the cross icon.
			featureStatus.setImageDrawable(resources.getDrawable((featureDone) ? R.drawable.icon_tick : R.drawable.icon_cross));
			container.addView(v);
		}

		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(plan.getName());
		b.setView(layout);
		// Subscribe opens the duration choice for the same plan. Cancel only closes the dialog.
		b.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				showDurationDialog(plan);
			}
		});

		b.setNegativeButton("Cancel", null);
		AlertDialog d = b.create();
		// Touching outside does not close the dialog; the user must pick a button.
		d.setCanceledOnTouchOutside(false);
		d.show();
	}

	/**
	 * Show the plan durations in a dialog.
	 *
	 * @param plan The plan to choose a duration for.
	 */
	private void showDurationDialog(final Subscription plan) {
		// Prices are keyed by duration. The keys are copied into pos in the same iteration order,
		// because a LinkedHashMap has no index lookup.
		LinkedHashMap<Integer, Double> prices = plan.getPrices();
		String[] durations = new String[prices.size()];
		// pos turns a list row back into a duration. For prices {1:4.99, 12:39.99}, pos is {1,
		// 12}, so choosing row 1 gives duration 12.
		final int[] pos = new int[prices.size()];
		int i = 0;

		for(Map.Entry<Integer, Double> entry : prices.entrySet()) {
			int timeout = entry.getKey();
			double price = entry.getValue();
			// Each row reads "<period label> - <price>", with the price formatted as currency for
			// the device's default locale.
			durations[i] = Subscription.getPeriodLabel(timeout) + " - " + NumberFormat.getCurrencyInstance(Locale.getDefault()).format(price);
			pos[i] = timeout;
			i++;
		}

		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("Select subscription length");
		// Row 0 starts checked. So when there is at least one price, the Select handler always
		// reads a valid index even if the user taps nothing.
		b.setSingleChoiceItems(durations, 0, null);
		b.setPositiveButton("Select", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				AlertDialog d = (AlertDialog) dialogInterface;
				int index = d.getListView().getCheckedItemPosition();
				int duration = pos[index];
				// Passes the duration key, not the row index, to preparePurchase.
				preparePurchase(plan, duration);
			}
		});

		b.setNegativeButton("Cancel", null);
		AlertDialog d = b.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}

	// The request built by the latest preparePurchase call; each new choice replaces it.
	private BillingManager.Settings purchaseRequest;

	/**
	 * Prepare a subscription payment.
	 *
	 * @param plan The chosen plan.
	 * @param duration The chosen duration.
	 */
	private void preparePurchase(Subscription plan, int duration) {
		// Cleared first, so the field never holds an older plan's request while the new one is
		// being built.
		purchaseRequest = null;
		BillingManager.Settings request = new BillingManager.Settings();
		// The settings carry the plan type, the chosen duration, the plan name, the period label,
		// the price formatted for that duration and the fixed tag "Purchase".
		request.maxRetries = plan.getType();
		request.timeout = duration;
		request.title = plan.getName();
		request.message = Subscription.getPeriodLabel(duration);
		request.label = plan.formatPrice(duration);
		request.tag = "Purchase";

		purchaseRequest = request;
	}
	
	/**
	 * Load the products to buy.
	 */
	private void loadProducts() {
		// Clearing before adding keeps the query at exactly the three ids "1", "2" and "3" on
		// every call.
		skuList.clear();
		skuList.add("1");
		skuList.add("2");
		skuList.add("3");
		
		billingManager.queryInventory(skuList, new BillingManager.InventoryListener() {

			@Override
			public void onStart() {
				// Any exception from setting up or showing the dialog is printed, so it cannot
				// abort the inventory query.
				try {
					progressDialog.setMessage("Getting products...");
					progressDialog.show();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onInventoryLoaded(Inventory inventory) {
				// Dismissed only while showing, so a dialog the user has already cancelled is left
				// alone.
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// Buttons are rebound from the loaded inventory; each id enables its button or
				// disables it.
				bindPurchaseButtons(inventory);
			}

			@Override
			public void onError(String e) {
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				String message = "There was a problem getting the premium sounds, please try again\n" + e;
				AppUtils.showToast(context, message, Toast.LENGTH_LONG);
			}
		});
	}
	
	/**
	 * Bind a set of products to buttons so purchases can be made.
	 * @param inventory The loaded products.
	 */
	private void bindPurchaseButtons(final Inventory inventory) {
		// Get the first item
		final SkuDetails skuOne = inventory.getSkuDetails("1");
		// Id "1" is bought through launchPurchase, while ids "2" and "3" below go through
		// launchSubscription. Each id is tied to one button.
		if(skuOne != null) {
			itemButton.setEnabled(true);
			itemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Try to make the purchase
					billingManager.launchPurchase(skuOne, "{enter_server_token_here}", new BillingManager.PurchaseListener() {
						@Override
						public void onStart() {
							
						}

						@Override
						public void onPurchased(PurchaseResult purchase) {
							String message = "Item 1 purchase successful";
							AppUtils.showToast(context, message, Toast.LENGTH_LONG);

							// Reads every field of the result for the debug log. The original JSON
							// and the token are logged only as "[hidden]" or "null".
							String developerPayload = purchase.getDeveloperPayload();
							String itemType = purchase.getItemType();
							String orderId = purchase.getOrderId();
							String originalJson = purchase.getOriginalJson();
							String packageName = purchase.getPackageName();
							int purchaseState = purchase.getPurchaseState();
							long purchaseTime = purchase.getPurchaseTime();
							String signature = purchase.getSignature();
							String sku = purchase.getSku();
							String token = purchase.getToken();

							Log.d("Purchase", message);
							Log.d("developerPayload", developerPayload);
							Log.d("itemType", itemType);
							Log.d("orderId", orderId);
							Log.d("originalJson", (originalJson != null) ? "[hidden]" : "null");
							Log.d("packageName", packageName);
							Log.d("purchaseState", "" + purchaseState);
							Log.d("purchaseTime", "" + purchaseTime);
							Log.d("signature", signature);
							Log.d("sku", sku);
							Log.d("token", (token != null) ? "[hidden]" : "null");

							// Records the purchase under the same id "1" through
							// BillingManager.setBoolean.
							BillingManager.setBoolean(context, "1", true);
						}

						@Override
						public void onError(String e) {
							String message = "There was a problem with your purchase, please try again\nReason: " + e;
							AppUtils.showToast(context, message, Toast.LENGTH_LONG);
						}
					});
				}
			});
		} else {
			// Clearing the listener as well as disabling the button stops a listener from an
			// earlier binding from launching a purchase for an id that is no longer available.
			itemButton.setEnabled(false);
			itemButton.setOnClickListener(null);
		}
		
		final SkuDetails skuTwo = inventory.getSkuDetails("2");
		// Same pattern as id "1", but it starts a subscription and records the flag under "2".
		if(skuTwo != null) {
			subscriptionButton1.setEnabled(true);
			subscriptionButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Try to make the purchase
					billingManager.launchSubscription(skuTwo, "{enter_server_token_here}", new BillingManager.PurchaseListener() {
						@Override
						public void onStart() {
							
						}
						
						@Override
						public void onPurchased(PurchaseResult purchase) {
							String message = "Subscription 1 successful";
							AppUtils.showToast(context, message, Toast.LENGTH_LONG);

							String developerPayload = purchase.getDeveloperPayload();
							String itemType = purchase.getItemType();
							String orderId = purchase.getOrderId();
							String originalJson = purchase.getOriginalJson();
							String packageName = purchase.getPackageName();
							int purchaseState = purchase.getPurchaseState();
							long purchaseTime = purchase.getPurchaseTime();
							String signature = purchase.getSignature();
							String sku = purchase.getSku();
							String token = purchase.getToken();

							Log.d("Purchase", message);
							Log.d("developerPayload", developerPayload);
							Log.d("itemType", itemType);
							Log.d("orderId", orderId);
							Log.d("originalJson", (originalJson != null) ? "[hidden]" : "null");
							Log.d("packageName", packageName);
							Log.d("purchaseState", "" + purchaseState);
							Log.d("purchaseTime", "" + purchaseTime);
							Log.d("signature", signature);
							Log.d("sku", sku);
							Log.d("token", (token != null) ? "[hidden]" : "null");

							// The flag key matches the product id that was bought.
							BillingManager.setBoolean(context, "2", true);
						}

						@Override
						public void onError(String e) {
							String message = "There was a problem with your purchase, please try again\nReason: " + e;
							AppUtils.showToast(context, message, Toast.LENGTH_LONG);
						}
					});
				}
			});
		} else {
			subscriptionButton1.setEnabled(false);
			subscriptionButton1.setOnClickListener(null);
		}
		
		final SkuDetails skuThree = inventory.getSkuDetails("3");
		// Third product, wired to the second subscription button; its flag is recorded under "3".
		if(skuThree != null) {
			subscriptionButton2.setEnabled(true);
			subscriptionButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Try to make the purchase
					billingManager.launchSubscription(skuThree, "{enter_server_token_here}", new BillingManager.PurchaseListener() {
						@Override
						public void onStart() {
							
						}
						
						@Override
						public void onPurchased(PurchaseResult purchase) {
							String message = "Subscription 2 successful";
							AppUtils.showToast(context, message, Toast.LENGTH_LONG);

							String developerPayload = purchase.getDeveloperPayload();
							String itemType = purchase.getItemType();
							String orderId = purchase.getOrderId();
							String originalJson = purchase.getOriginalJson();
							String packageName = purchase.getPackageName();
							int purchaseState = purchase.getPurchaseState();
							long purchaseTime = purchase.getPurchaseTime();
							String signature = purchase.getSignature();
							String sku = purchase.getSku();
							String token = purchase.getToken();

							Log.d("Purchase", message);
							Log.d("developerPayload", developerPayload);
							Log.d("itemType", itemType);
							Log.d("orderId", orderId);
							Log.d("originalJson", (originalJson != null) ? "[hidden]" : "null");
							Log.d("packageName", packageName);
							Log.d("purchaseState", "" + purchaseState);
							Log.d("purchaseTime", "" + purchaseTime);
							Log.d("signature", signature);
							Log.d("sku", sku);
							Log.d("token", (token != null) ? "[hidden]" : "null");

							BillingManager.setBoolean(context, "3", true);
						}
						
						@Override
						public void onError(String e) {
							String message = "There was a problem with your purchase, please try again\nReason: " + e;
							AppUtils.showToast(context, message, Toast.LENGTH_LONG);
						}
					});
				}
			});
		} else {
			// A missing id "3" leaves the second subscription button disabled with no listener.
			subscriptionButton2.setEnabled(false);
			subscriptionButton2.setOnClickListener(null);
		}
	}

	/**
	 * Show a dialog to take customer details.
	 */
	private void showBraintreeDetails() {
		View layout = getLayoutInflater().inflate(R.layout.dialog_braintree_customer_details, null);
		final WebView badgeView = (WebView) layout.findViewById(R.id.wv_braintree_badge);
		final EditText firstNameField = (EditText) layout.findViewById(R.id.et_customer_firstname);
		final EditText lastNameField = (EditText) layout.findViewById(R.id.et_customer_lastname);
		final EditText emailField = (EditText) layout.findViewById(R.id.et_customer_email);
		final EditText phoneField = (EditText) layout.findViewById(R.id.et_customer_phone);

		// Builds an HTML badge whose link includes the merchant value read from
		// BillingManager.createConfig(context).activity.
		String data = "<a href=\"https://www.braintreegateway.com/merchants/" + BillingManager.createConfig(context).activity + "/verified\" target=\"_blank\"><img src=\"https://s3.amazonaws.com/braintree-badges/braintree-badge-wide-dark.png\" width=\"280px\" height =\"44px\" border=\"0\"/></a>";
		// The HTML is loaded with an empty base URL and an empty history URL.
		badgeView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("We need to take some details to set up your subscription");
		// The builder gets a null listener, and the real one is attached in onShow. A button
		// listener set through the builder would close the dialog on every click, while this one
		// leaves it open.
		builder.setPositiveButton("Save", null);
		builder.setNegativeButton("Cancel", null);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogi) {
				// getButton returns the button only once the dialog is showing, which is why this
				// runs in the OnShowListener.
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String firstName = firstNameField.getText().toString();
						String lastName = lastNameField.getText().toString();
						String email = emailField.getText().toString();
						String phone = phoneField.getText().toString();

						// Each field is checked on its own, so several empty fields produce
						// several toasts in a row; the dialog stays open in every case.
						if(!AppUtils.isNotEmpty(firstName)) {
							AppUtils.showToast(context, "Please enter your firstname");
						}

						if(!AppUtils.isNotEmpty(lastName)) {
							AppUtils.showToast(context, "Please enter your lastname");
						}

						if(!AppUtils.isNotEmpty(email)) {
							AppUtils.showToast(context, "Please enter your email");
						}

						if(!AppUtils.isNotEmpty(phone)) {
							AppUtils.showToast(context, "Please enter your phone");
						}
					}
				});
			}
		});
		dialog.show();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
		boolean success = true;
		
		switch(menu.getItemId()) {
			// The action-bar home button closes this screen and the method returns true. Every
			// other item is passed to the superclass, whose result is returned.
			case android.R.id.home:
				finish();
				break;
			default:
				success = super.onOptionsItemSelected(menu);
				break;
		}
		
		return success;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen as active on resume; onPause reports it inactive, so the two calls
		// always come as a pair.
		AppUtils.trackActivity(this, true);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Called after super.onPause, so the activity has already begun pausing when it is
		// reported inactive.
		AppUtils.trackActivity(this, false);
	}
}
