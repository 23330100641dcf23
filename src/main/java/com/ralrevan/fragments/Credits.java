/*
 * Fetches the credit options from the server, turns each JSON entry into a CreditOption, and shows
 * each one as a row with a Go button. A tap on a button dispatches on the option's type: to an ad
 * or survey SDK, to the embedded web view, or to a screen of Home. onCreateView runs initViews,
 * setupViews and loadCreditOptions in that order, and the server reply then drives
 * showCreditOptions and registerAdCallbacks. The click handler, the WebViewClient and the reward
 * callbacks all share the fragment's fields. Every completed ad or survey callback ends in
 * grantReward.
 */
package com.ralrevan.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.ads.fullscreen.RewardedVideo;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdLoaded;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.main.PollFish;
import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.models.User;
import com.ralrevan.views.Home;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needed because showCreditOptions inflates each option row with a null parent and adds it to the
 * container itself.
 */
@SuppressLint("InflateParams")
public class Credits extends Fragment
{
    /**
     * Set by initViews and setupViews during onCreateView; the click listener, the WebViewClient
     * and the server callback read them later, so they hold values only after onCreateView has
     * run.
     */
    View rootView;
    Activity activity;
    Context context;
    RalreVan app;
    SessionState session;
    Resources resources;
    LayoutInflater inflater;

    /**
     * Read once from the stored user in initViews; its id is passed as the user id to several ad
     * SDKs. If it is null, those branches throw, and the exception is caught and printed.
     */
    User account;

    /**
     * These web view fields are used only by the peanut option, which opens its page inside this
     * fragment instead of another screen.
     */
    RelativeLayout webviewContainer;
    WebView webView;
    Button backButton;
    Button forwardButton;
    Button closeButton;
    LinearLayout optionsContainer;
    ProgressDialog progressDialog;
    /**
     * One listener is shared by every Go button; the option it acts on comes from the button's
     * tag, set in showCreditOptions.
     */
    View.OnClickListener buttonClickListener;

    /**
     * The last URL loaded by the peanut branch. onPageFinished compares each finished page against
     * it to decide when to clear the history.
     */
    String webUrl = "";
    /**
     * Replaced as a whole on each showCreditOptions call, so it always matches the rows on screen.
     */
    ArrayList<CreditOption> creditOptions = new ArrayList<CreditOption>();

    /**
     * One offer row built from a JSON object. Every field starts as an empty string, so a missing
     * key shows as empty text rather than null.
     */
    static class CreditOption
    {
        public String type = "";
        public String name = "";
        public String description = "";
        public String notes = "";
        public String credits = "";
        public String link = "";
        public String screen = "";
        public String uniqueId = "";

        /**
         * Empty constructor
         */
        public CreditOption ()
        {
        }

        /**
         * Constructor which takes credit option data
         * @param data Option data
         */
        public CreditOption (String data)
        {
            // Null or empty data leaves every field at its empty default.
            if (AppUtils.isNotEmpty(data))
            {
                try
                {
                    JSONObject object = new JSONObject(data);

                    // A missing "mobile" key counts as mobile; only an explicit false skips
                    // parsing. For example, {"mobile":false,"type":"vungle"} leaves type as "".
                    if (!AppUtils.hasValue(object, "mobile") || object.getBoolean("mobile"))
                    {
                        if (AppUtils.hasValue(object, "type"))
                        {
                            this.type = object.getString("type");
                        }

                        if (AppUtils.hasValue(object, "name"))
                        {
                            this.name = object.getString("name");
                        }

                        if (AppUtils.hasValue(object, "description"))
                        {
                            this.description = object.getString("description");
                        }

                        if (AppUtils.hasValue(object, "notes"))
                        {
                            this.notes = object.getString("notes");
                        }

                        if (AppUtils.hasValue(object, "credits"))
                        {
                            this.credits = object.getString("credits");
                        }

                        if (AppUtils.hasValue(object, "link"))
                        {
                            this.link = object.getString("link");
                        }

                        if (AppUtils.hasValue(object, "screen"))
                        {
                            this.screen = object.getString("screen");
                        }

                        // The JSON key is "unique", not "uniqueId"; the peanut branch builds its
                        // web URL from this value.
                        if (AppUtils.hasValue(object, "unique"))
                        {
                            this.uniqueId = object.getString("unique");
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A parse error part way through keeps the fields already set, so the option
                    // can end up only partly filled.
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached to the container here (false); the fragment manager attaches the returned
        // view.
        rootView = inflater.inflate(R.layout.fragment_credits, container, false);

        // The order matters: setupViews uses the resources set by initViews. The later reply
        // handling needs optionsContainer from setupViews and the inflater and click listener from
        // initViews.
        initViews();
        setupViews();
        loadCreditOptions();

        return rootView;
    }

    /**
     * Initializes various views and classes
     */
    private void initViews ()
    {
        activity = getActivity();
        context = getActivity();
        // The application object is cast to RalreVan, which holds the session, the server API and
        // the shared ad delegates.
        app = (RalreVan)context.getApplicationContext();
        session = app.getUserSession();
        resources = activity.getResources();
        inflater = activity.getLayoutInflater();
        // The account comes from stored user data through AppUtils, not from the session.
        account = AppUtils.getUser(context);

        buttonClickListener = new View.OnClickListener()
        {
            public void onClick (View view)
            {
                try
                {
                    // Only Go buttons carry a CreditOption tag; the row container is tagged with
                    // the type string instead.
                    CreditOption option = (CreditOption)view.getTag();

                    if (option != null)
                    {
                        // Two steps: the type string maps to a code, and the code picks the
                        // action. An unknown type such as "offerwall" maps to -1 and falls through
                        // to the default, which does nothing.
                        int optionCode = -1;

                        switch (option.type)
                        {
                            case "adgatemedia":
                                optionCode = 0;
                                break;

                            case "pollfish":
                                optionCode = 1;
                                break;

                            case "vungle":
                                optionCode = 2;
                                break;

                            case "adcolony":
                                optionCode = 3;
                                break;

                            case "appnext-videos":
                                optionCode = 4;
                                break;

                            case "chartboost":
                                optionCode = 5;
                                break;

                            case "peanut":
                                optionCode = 6;
                                break;

                            case "topics":
                                optionCode = 7;
                                break;

                            case "comments":
                                optionCode = 8;
                                break;

                            case "chat":
                                optionCode = 9;
                                break;

                            default:
                                optionCode = -1;
                                break;
                        }

                        switch (optionCode)
                        {
                            case 0:
                                try
                                {
                                    // Opens the AdGate offer wall keyed to the signed-in account's
                                    // id.
                                    com.adgatemedia.sdk.classes.AdGateMedia adGate = new com.adgatemedia.sdk.classes.AdGateMedia("YOUR_ADGATE_WALL_CODE", account.getId());
                                    adGate.showOfferWall(null, context);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                break;

                            case 1:
                                try
                                {
                                    // Pollfish is set up again on every tap; see showPollfish for
                                    // its callbacks.
                                    showPollfish();
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                break;

                            case 2:
                                try
                                {
                                    // The Vungle instance belongs to Home. If Home or its vungleAd
                                    // is absent, the tap does nothing.
                                    if (Home.instance != null)
                                    {
                                        VunglePub vungleAd = Home.instance.vungleAd;

                                        if (vungleAd != null)
                                        {
                                            AdConfig config = new AdConfig();
                                            // Marked incentivized and tagged with the account id,
                                            // so any reward is tied to this user.
                                            config.setIncentivized(true);
                                            config.setIncentivizedUserId(account.getId());

                                            // Uses the listener that registerAdCallbacks stored on
                                            // the app; it exists once the options have loaded.
                                            vungleAd.setEventListeners(app.vungleDelegate);
                                            vungleAd.playAd(config);
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                break;

                            case 3:
                                try
                                {
                                    // Shows a new AdColony rewarded video. The reward result is
                                    // handled by the listener that registerAdCallbacks creates in
                                    // app.adColonyDelegate.
                                    AdColonyV4VCAd adColony = new AdColonyV4VCAd();
                                    adColony.show();
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                break;

                            case 4:
                                try
                                {
                                    // Declared final so the load callback can call showAd on it.
                                    // The placement id comes from the BillingManager config, and
                                    // the device id is sent as a custom parameter.
                                    final RewardedVideo rewardedVideo = new RewardedVideo(context, com.ralrevan.core.BillingManager.createConfig(context).appnextPlacementId);
                                    rewardedVideo.setRewardsUserId(account.getId());
                                    rewardedVideo.setRewardsCustomParameter(AppUtils.getDeviceUniqueId(context));
                                    rewardedVideo.setOnAdLoadedCallback(new OnAdLoaded()
                                    {
                                        public void adLoaded ()
                                        {
                                            rewardedVideo.showAd();
                                        }
                                    });
                                    rewardedVideo.setOnAdClosedCallback(new OnAdClosed()
                                    {
                                        public void onAdClosed ()
                                        {
                                            grantReward();
                                        }
                                    });
                                    // Called only after both callbacks are set, so the load and
                                    // close events reach them. The video plays when loading
                                    // finishes, and grantReward runs when the ad is closed.
                                    rewardedVideo.loadAd();
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                break;

                            case 5:
                                try
                                {
                                    // This step only tags the user, sets the shared delegate and
                                    // starts caching at location "credits". Playback begins in
                                    // didCacheRewardedVideo, and the reward comes from
                                    // didCompleteRewardedVideo.
                                    Chartboost.setCustomId(account.getId());
                                    Chartboost.setDelegate(app.chartboostDelegate);
                                    Chartboost.cacheRewardedVideo("credits");
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                break;

                            case 6:
                                try
                                {
                                    // Shows the web view container and clears old history before
                                    // loading the URL built from the option's uniqueId.
                                    webviewContainer.setVisibility(View.VISIBLE);
                                    webView.clearHistory();
                                    webUrl = "https://www.peanutlabs.com/userGreeting.php?userId=" + option.uniqueId;
                                    webView.loadUrl(webUrl);
                                    // Back and forward start disabled; onPageFinished turns them
                                    // on once the WebView has history to move through.
                                    backButton.setEnabled(false);

                                    // setOnClickListener replaces any earlier listener, so tapping
                                    // peanut again does not stack handlers.
                                    backButton.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick (View view)
                                        {
                                            if (webView.canGoBack())
                                            {
                                                webView.goBack();
                                            }
                                        }
                                    });

                                    forwardButton.setEnabled(false);

                                    forwardButton.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick (View view)
                                        {
                                            if (webView.canGoForward())
                                            {
                                                webView.goForward();
                                            }
                                        }
                                    });

                                    closeButton.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick (View view)
                                        {
                                            // A blank page is loaded and the history cleared
                                            // before hiding the view, so the next opening starts
                                            // with no back entries.
                                            webView.loadUrl("about:blank");
                                            webView.clearHistory();
                                            webviewContainer.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                break;

                            case 7:
                                // Home.instance is not null-checked here; if it is null, the outer
                                // catch handles the exception. Types "topics" and "comments" lead
                                // to the same screen.
                                Home.instance.showScreen(2);
                                break;

                            case 8:
                                Home.instance.showScreen(2);
                                break;

                            case 9:
                                Home.instance.showScreen(1);
                                break;

                            default:
                                //Do nothing
                                break;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Catches any failure in the dispatch, such as a bad tag cast or a null
                    // Home.instance, so a tap never crashes the fragment.
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Configures the views
     */
    private void setupViews ()
    {
        if (Home.instance != null)
        {
            // The action bar title and icon are set only when a Home instance exists.
            Home.instance.setActionBarContent("Credits", resources.getDrawable(R.drawable.icon_credit));
        }

        optionsContainer = (LinearLayout)rootView.findViewById(R.id.ll_credits_options_container);
        webviewContainer = (RelativeLayout)rootView.findViewById(R.id.rl_webview_container);
        backButton = (Button)rootView.findViewById(R.id.btn_webview_back);
        forwardButton = (Button)rootView.findViewById(R.id.btn_webview_forward);
        closeButton= (Button)rootView.findViewById(R.id.btn_webview_close);
        // Hidden until the peanut option opens it, and hidden again by its close button.
        webviewContainer.setVisibility(View.GONE);
        webView = (WebView)rootView.findViewById(R.id.wv_main);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished (WebView view, String url)
            {
                // When the landing URL finishes loading, the history is cleared, so back cannot
                // leave the landing page, including when the user comes back to it later.
                if (AppUtils.isNotEmpty(webUrl) && url.equalsIgnoreCase(webUrl))
                {
                    view.clearHistory();
                }

                if (backButton != null)
                {
                    // The buttons are refreshed after every finished page, so they follow the
                    // WebView's real back and forward state.
                    backButton.setEnabled(webView.canGoBack());
                }

                if (forwardButton != null)
                {
                    forwardButton.setEnabled(webView.canGoForward());
                }
            }
        });
    }

    /**
     * Loads the credit options for the current user
     */
    private void loadCreditOptions ()
    {
        // The dialog can be cancelled and is dismissed on an error or a reply without data below,
        // or at the end of showCreditOptions.
        progressDialog = ProgressDialog.show(context, "", "Getting credit options...", true, true);
        // The progress dialog is cancelable, so the reply can arrive after the user has dismissed
        // it; the null check below covers only a missing dialog.
        app.getServerApi().getCreditOptions(activity, new com.ralrevan.api.ApiCallback()
        {
            @Override
            public void onComplete (String response, JSONObject object, String error)
            {
                super.onComplete(response, object, error);
                // Only a reply with no error and a "data" value is shown; showCreditOptions then
                // dismisses the dialog itself.
                if (!AppUtils.isNotEmpty(error))
                {
                    if (AppUtils.hasValue(object, "data"))
                    {
                        showCreditOptions(object);
                    }
                }

                // Covers the other outcomes. For example, an empty error with no "data" skips
                // showCreditOptions, so the dialog is closed here.
                if ((AppUtils.isNotEmpty(error) || !AppUtils.hasValue(object, "data")) && progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                // Runs on every reply, successes included, with whatever error string came back.
                AppUtils.showToast(context, error);
            }
        });
    }

    /**
     * Configures the credit options
     */
    private void showCreditOptions (JSONObject result)
    {
        // Cleared before refilling, so a repeated load replaces the options instead of appending
        // to them.
        creditOptions.clear();
        creditOptions.addAll(parseCreditOptions(result));

        // Old rows are removed so the screen matches the new list.
        optionsContainer.removeAllViews();

        for (CreditOption option : creditOptions)
        {
            View view = inflater.inflate(R.layout.credits_option, null);

            LinearLayout container = (LinearLayout)view.findViewById(R.id.ll_credits_option_container);
            TextView name = (TextView)view.findViewById(R.id.tv_name);
            TextView description = (TextView)view.findViewById(R.id.tv_description);
            TextView notes = (TextView)view.findViewById(R.id.tv_notes);
            TextView credits = (TextView)view.findViewById(R.id.tv_credits);
            Button goButton = (Button)view.findViewById(R.id.btn_go);

            // The Go button's tag holds the whole option, which the shared click listener reads
            // back.
            container.setTag(option.type);
            name.setText(option.name);
            description.setText(option.description);
            notes.setText(option.notes);
            credits.setText(option.credits);
            goButton.setTag(option);
            goButton.setOnClickListener(buttonClickListener);
            optionsContainer.addView(view);
        }

        // Runs in the same call as the rows are built, so the delegates exist before any tap on a
        // new row is handled.
        registerAdCallbacks();

        // The dialog may already be gone if the user cancelled it; calling dismiss again is
        // harmless.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Parses the credit options and returns the array list, with peanut options placed last
     * @param data Credit options data
     * @return Array list of credit options
     */
    public ArrayList<CreditOption> parseCreditOptions (JSONObject data)
    {
        // Peanut options are collected apart and appended at the end, while the rest keep server
        // order. For example, [peanut A, vungle, peanut B, chat] becomes [vungle, chat, peanut A,
        // peanut B].
        ArrayList<CreditOption> results = new ArrayList<CreditOption>();
        ArrayList<CreditOption> tempResults = new ArrayList<CreditOption>();

        try
        {
            // "data" is read as a string and parsed again as an array. If it isn't an array, the
            // outer catch leaves the result empty.
            JSONArray array = new JSONArray(data.getString("data"));

            for (int counter = 0; counter < array.length(); counter++)
            {
                try
                {
                    // A malformed element is skipped by the inner catch, and the loop continues
                    // with the next one.
                    JSONObject object = new JSONObject(array.getString(counter));

                    // The same mobile rule as the constructor, but here an option marked false is
                    // dropped entirely instead of kept as an empty row.
                    if (!AppUtils.hasValue(object, "mobile") || object.getBoolean("mobile"))
                    {
                        CreditOption option = new CreditOption(object.toString());

                        if (option.type.equals("peanut"))
                        {
                            tempResults.add(option);
                        }
                        else
                        {
                            results.add(option);
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Peanut options go after all the others.
        results.addAll(tempResults);
        return results;
    }

    /**
     * Registers the ad callbacks
     */
    private void registerAdCallbacks ()
    {
        // Each delegate is created only when the app has none, so later fragments reuse the first
        // one. Its callbacks call grantReward and context on the fragment that created it.
        if (app.chartboostDelegate == null)
        {
            app.chartboostDelegate = new ChartboostDelegate()
            {
                @Override
                public boolean shouldDisplayInterstitial (String location)
                {
                    // Every should* callback returns true, so Chartboost may request and show any
                    // content.
                    return true;
                }

                @Override
                public boolean shouldRequestInterstitial (String location)
                {
                    return true;
                }

                @Override
                public void didDisplayInterstitial (String location)
                {
                }

                @Override
                public void didDisplayRewardedVideo (String location)
                {
                }

                @Override
                public void didCacheInterstitial (String location)
                {
                }

                @Override
                public void didFailToLoadInterstitial (String location, CBError.CBImpressionError error)
                {
                }

                @Override
                public void didDismissInterstitial (String location)
                {
                }

                @Override
                public void didCloseInterstitial (String location)
                {
                }

                @Override
                public void didClickInterstitial (String location)
                {
                }

                //----- More Apps
                @Override
                public boolean shouldRequestMoreApps (String location)
                {
                    return true;
                }

                @Override
                public boolean shouldDisplayMoreApps (String location)
                {
                    return true;
                }

                @Override
                public void didDisplayMoreApps (String location)
                {
                }

                @Override
                public void didFailToLoadMoreApps (String location, CBError.CBImpressionError error)
                {
                }

                @Override
                public void didCacheMoreApps (String location)
                {
                }

                @Override
                public void didDismissMoreApps (String location)
                {
                }

                @Override
                public void didCloseMoreApps (String location)
                {
                }

                @Override
                public void didClickMoreApps (String location)
                {
                }

                @Override
                public void didFailToRecordClick (String uri, CBError.CBClickError error)
                {
                }

                //----- Rewarded Video
                @Override
                public boolean shouldDisplayRewardedVideo (String location)
                {
                    return true;
                }

                @Override
                public void didCacheRewardedVideo (String location)
                {
                    // A cached video plays only when no other Chartboost view is visible;
                    // otherwise this callback does not play it.
                    if (!Chartboost.isAnyViewVisible())
                    {
                        Chartboost.showRewardedVideo(location);
                    }
                }

                @Override
                public void didFailToLoadRewardedVideo (String location, CBError.CBImpressionError error)
                {
                }

                @Override
                public void didDismissRewardedVideo (String location)
                {
                }

                @Override
                public void didCloseRewardedVideo (String location)
                {
                }

                @Override
                public void didClickRewardedVideo (String location)
                {
                }

                @Override
                public void didCompleteRewardedVideo (String location, int reward)
                {
                    // The reward is granted only on completion, not on display or close.
                    grantReward();
                }

                @Override
                public void willDisplayVideo (String location)
                {
                }

                @Override
                public void didPauseClickForConfirmation (Activity activity)
                {
                }

            };
        }

        if (app.adColonyDelegate == null)
        {
            app.adColonyDelegate = new AdColonyV4VCListener()
            {
                public void onAdColonyV4VCReward (com.jirbo.adcolony.AdColonyV4VCReward results)
                {
                    // Only a successful AdColony result grants the reward; a failure shows a retry
                    // message instead.
                    if (results.success())
                    {
                        grantReward();
                    }
                    else
                    {
                        AppUtils.showToast(context, "There was a problem handling your reward, please try again");
                    }
                }
            };
        }

        if (app.vungleDelegate == null)
        {
            // No callbacks are overridden, so Vungle events are not acted on here.
            app.vungleDelegate = new EventListener()
            {

            };
        }
    }

    /**
     * Shows a pollfish ad
     */
    private void showPollfish ()
    {
        // Sets Pollfish up with the API key from the BillingManager config, anchored top right
        // with padding 0. The null arguments leave the other listeners unset.
        PollFish.customInit(activity, com.ralrevan.core.BillingManager.createConfig(context).pollfishApiKey, Position.TOP_RIGHT, 0, null,
        new PollfishSurveyNotAvailableListener()
        {
            @Override
            public void onPollfishSurveyNotAvailable()
            {
                AppUtils.showToast(context, "No Pollfish surveys available at this time, please try again later");
            }
        },
        new PollfishSurveyCompletedListener()
        {
            @Override
            public void onPollfishSurveyCompleted(boolean wasCompleted, int surveyClass)
            {
                // grantReward is called for every completion callback, whatever the wasCompleted
                // value.
                grantReward();
            }
        },
        null,null,
        new PollfishUserNotEligibleListener()
                {
                    @Override
                    public void onUserNotEligible()
                    {
                        // The not-eligible case shows the same message as the no-survey case.
                        AppUtils.showToast(context, "No Pollfish surveys available at this time, please try again later");
                    }
                }
        );
    }

    /**
     * Called when a reward has been earned; currently does nothing
     */
    private void grantReward ()
    {

    }

    /**
     * Finishes the hosting activity
     */
    public void close ()
    {
        // getActivity returns null when the fragment is detached, so the check avoids a crash.
        if (getActivity() != null)
        {
            getActivity().finish();
        }
    }

    @Override
    public void onResume ()
    {
        super.onResume();

        // Reports this fragment by class name as active on resume; onPause reports it inactive.
        AppUtils.trackActivityState(activity, getClass().getName(), true);
    }

    @Override
    public void onPause ()
    {
        super.onPause();

        AppUtils.trackActivityState(activity, getClass().getName(), false);
    }
}
