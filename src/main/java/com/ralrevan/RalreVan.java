/*
 * Sets up process-wide services when the app starts and keeps them on the Application object so
 * every screen can reach them. onCreate starts the GCM registration service and Crashlytics, and
 * builds the session, a main-thread Handler, the message database, the API client, an analytics
 * tracker, Vungle and the Facebook SDK. It then registers three AppUtils event listeners. Private
 * messages are stored once and either queued as pending notifications or marked read. Public chat
 * notifications go to the open public chat, and credit updates record a timestamp. The other
 * methods expose these objects, create the public chat helper and the Smack instance on first
 * request, and query device and network state.
 */
package com.ralrevan;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.chartboost.sdk.ChartboostDelegate;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.ralrevan.api.ApiService;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.BillingManager;
import com.ralrevan.core.EventHandler;
import com.ralrevan.core.PublicChatHelper;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.RalreVanDatabaseHelper;
import com.ralrevan.fragments.PublicChat;
import com.ralrevan.models.Conversation;
import com.ralrevan.models.ChatMessage;
import com.ralrevan.models.User;
import com.ralrevan.models.Vote;
import com.ralrevan.services.GCMRegistrationIntentService;
import com.ralrevan.services.NetworkEventHandlerServiceReceiver;
import com.ralrevan.views.Home;
import com.ralrevan.views.PrivateConversations;
import com.ralrevan.views.PrivateMessages;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.SmackAndroid;
import org.json.JSONObject;

public class RalreVan
  extends Application
{
  Context appContext;
  /**
   * Created in onCreate; getUserSession recreates it if it is ever null.
   */
  SessionState sessionData;
  /**
   * Built in onCreate, which runs on the main thread, so anything posted to it runs on the UI
   * thread.
   */
  Handler mainHandler;
  RalreVanDatabaseHelper messageStore;
  ApiService serverApi;
  /**
   * This and xmppConnection start null and are created by their getters on first use.
   */
  PublicChatHelper publicChatHelper;
  SmackAndroid xmppConnection;
  GoogleAnalytics analytics;
  Tracker tracker;
  InterstitialAd interstitialAd;
  AdRequest rewardedAd;
  Home home;
  public Vote currentEvent;
  public GCMRegistrationIntentService gcmService = null;
  
  /**
   * Starts as an empty string; getSessionKey appends it after the "=".
   */
  String username = "";
  boolean pollingEnabled = false;
  
  /**
   * Ad SDK callbacks and the Vungle instance are public so other classes can set or read them;
   * onCreate fills only vungleAdListener, and the three delegates start null.
   */
  public ChartboostDelegate chartboostDelegate = null;
  public AdColonyV4VCListener adColonyDelegate = null;
  public EventListener vungleDelegate = null;
  public VunglePub vungleAdListener = null;
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The GCM registration service is started on every process start, before the other SDKs are
    // set up.
    startService(new Intent(this, GCMRegistrationIntentService.class));
    io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
    
    this.appContext = this;
    this.sessionData = new SessionState();
    this.mainHandler = new Handler();
    this.messageStore = new RalreVanDatabaseHelper(this);
    this.serverApi = new ApiService(this);
    this.analytics = GoogleAnalytics.getInstance(this);
    // Analytics hits are dispatched locally every 1800 seconds, so they are batched over 30
    // minutes.
    this.analytics.setLocalDispatchPeriod(1800);
    // The tracking ID comes from the meta-data entry named GOOGLE_ANALYTICS_KEY, looked up through
    // AppUtils.
    this.tracker = this.analytics.newTracker(AppUtils.getMetaDataString(getApplicationContext(), "GOOGLE_ANALYTICS_KEY"));
    // Analytics exception reporting is off, and Crashlytics is set up above; advertising ID
    // collection and automatic activity tracking are on.
    this.tracker.enableExceptionReporting(false);
    this.tracker.enableAdvertisingIdCollection(true);
    this.tracker.enableAutoActivityTracking(true);
    
    this.vungleAdListener = VunglePub.getInstance();
    // The Vungle app ID is read from the BillingManager instance obtained for this application.
    this.vungleAdListener.init(this, BillingManager.getInstance(this).vungleAppId);
    FacebookSdk.sdkInitialize(this);
    com.facebook.appevents.AppEventsLogger.activateApp(this);
    
    // Handles "message" events on the "messaging" channel; the listener is registered under this
    // class's name.
    AppUtils.registerEventListener(this, "messaging", "message", getClass().getName(), new EventHandler()
    {
      @Override
      public void onEvent(String eventType, String eventData)
      {
        // With no signed-in account the message is neither stored nor notified.
        User user = RalreVan.this.sessionData.getAccount(RalreVan.this.appContext);
        if (user != null)
        {
          ChatMessage incomingMessage = new ChatMessage(eventData);
          
          // A message is a duplicate when the store already holds one with the same display-unique
          // key, so a redelivered event is not saved or notified twice.
          boolean isDuplicate = RalreVan.this.messageStore.getMessageByDisplayUnique(incomingMessage.getDisplayUnique()) != null;
          Log.d("parsePollData", "Message: \"" + incomingMessage.getDisplayUnique() + "\" " + (isDuplicate ? "already exists" : "is new"));
          
          if (!isDuplicate)
          {
            RalreVan.this.messageStore.saveMessage(incomingMessage, true);
            
            String convo_with = incomingMessage.getSender();
            // A notification is needed unless the current user sent the message or the private
            // message screen is open on the sender. Example: user id 7, sender 12 and
            // PrivateMessages showing conversant 12 gives false; the same message with no
            // PrivateMessages instance gives true.
            boolean doSendNotification = (!convo_with.equals(user.getId())) && ((PrivateMessages.instance == null) || (!convo_with.equals(PrivateMessages.instance.conversantId)));
            NetworkEventHandlerServiceReceiver.Insta_PendingMessages pendingMessages = AppUtils.getNotificationContent(RalreVan.this.appContext);
            
            Log.d("parsePollData", "doSendNotification: " + (doSendNotification ? "true" : "false"));
            if (doSendNotification)
            {
              // Pending entries are keyed as sender@:@username@:@identifier, with the message text
              // as the value.
              pendingMessages.addMessage(
                incomingMessage.getSender() + "@:@" + incomingMessage.getUsername() + "@:@" + incomingMessage.getIdentifier(), incomingMessage.getMessage());
            }
            else
            {
              // The conversation is already on screen: mark it read and drop its pending notification
              Conversation conversation = RalreVan.this.messageStore.getConversationByIdentifier(incomingMessage.getIdentifier());
              // The message count passes through Long.valueOf, so it must be a whole-number
              // string; a count of "05" is stored as read count "5".
              conversation.setReadCount(String.valueOf(Long.valueOf(conversation.getMessageCount())));
              RalreVan.this.messageStore.saveConversation(conversation);
              
              NotificationManager manager = (NotificationManager)RalreVan.this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
              // The system notification is cancelled by tag new_message and the recipient id as a
              // number, so the recipient must be a decimal integer string or Integer.parseInt
              // throws.
              manager.cancel("new_message", Integer.parseInt(incomingMessage.getRecipient()));
              
              // The entries are copied into a fresh map, every entry except the target key is
              // carried into a second map, and that map replaces the stored messages.
              HashMap<String, String> current = new HashMap();
              current.putAll(pendingMessages.getMessages());
              
              HashMap<String, String> cleaned = new HashMap();
              // The target key has the same three-part shape as the key added above, but it is
              // built from the recipient id and recipient username.
              String target = incomingMessage.getRecipient() + "@:@" + incomingMessage.getRusername() + "@:@" + incomingMessage.getIdentifier();
              for (Map.Entry<String, String> c_entry : current.entrySet())
              {
                if (!c_entry.getKey().equals(target)) {
                  cleaned.put(c_entry.getKey(), c_entry.getValue());
                }
              }
              pendingMessages.setMessages(cleaned);
            }
            AppUtils.refreshViews();
            // When the conversation list is showing and the session registration id equals "1",
            // the pending entries for every conversation that list shows are dropped, matched by
            // username.
            if ((PrivateConversations.instance != null) && (RalreVan.this.sessionData.getRegistrationId().equals("1")))
            {
              Iterator localIterator = PrivateConversations.instance.getVisibleConversations().iterator();
              while (localIterator.hasNext())
              {
                Conversation conversation = (Conversation)localIterator.next();
                pendingMessages.removeConversation(conversation.getUsername());
              }
            }
            // Open screens are rebuilt after the store has changed, so they read the new message.
            if (PrivateConversations.instance != null) {
              PrivateConversations.instance.rebuildConversationList();
            }
            if (PrivateMessages.instance != null) {
              PrivateMessages.instance.refresh();
            }
            // The pending content is written back once, after all the changes above and before the
            // notification step is triggered.
            AppUtils.saveNotificationContent(RalreVan.this.appContext, pendingMessages);
            if (doSendNotification) {
              NetworkEventHandlerServiceReceiver.notifyIfEnabled(RalreVan.this.appContext);
            }
          }
        }
        
      }
    });
    // Public chat events: only the mode chat-message is acted on, and only while a PublicChat
    // instance is active; other modes are ignored.
    AppUtils.registerEventListener(this.appContext, "notifications", "notification", getClass().getName(), new EventHandler()
    {
      @Override
      public void onEvent(String eventType, String eventData)
      {
        try
        {
          JSONObject json = new JSONObject(eventData);
          if ((AppUtils.hasValue(json, "mode")) && (AppUtils.hasValue(json, "parsed_content"))) {
            switch (json.getString("mode"))
            {
            case "chat-message": 
              if (PublicChat.activeInstance != null)
              {
                String _message = AppUtils.hasValue(json, "parsed_content") ? json.getString("parsed_content") : "";
                // A missing username becomes an empty string.
                String _username = AppUtils.hasValue(json, "username") ? json.getString("username") : "";
                
                PublicChat.activeInstance.addMessage(_message, _username, true);
              }
              break;
            default:
              break;
            }
          }
        }
        catch (Exception e)
        {
          // Malformed JSON or a failed field lookup is printed and the event is dropped.
          e.printStackTrace();
        }
      }
    });
    AppUtils.registerEventListener(this, "credits", "update", getClass().getName(), new EventHandler()
    {
      @Override
      public void onEvent(String eventType, String eventData)
      {
        try
        {
          JSONObject json = new JSONObject(eventData);
          if (AppUtils.hasValue(json, "credits"))
          {
            // The credits value is read as a long and stored as the last update timestamp; an
            // event without it changes nothing.
            long updateStamp = json.getLong("credits");
            AppUtils.updateLastTimestamp(updateStamp, RalreVan.this.appContext);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
  }
  
  public void setHome(Home _home)
  {
    this.home = _home;
  }
  
  public Home getHome()
  {
    return this.home;
  }
  
  public String getUsername()
  {
    return this.username;
  }
  
  // Cookie-style session key: day and year of today, then the username
  public String getSessionKey()
  {
    Calendar calendar = Calendar.getInstance(Locale.getDefault());
    String year = new SimpleDateFormat("yyyy", Locale.getDefault()).format(calendar.getTime());
    
    // The day is two digits and the year four, so on day 5 the key starts alwrsession_05, followed
    // by the year, then "=" and the username.
    return "alwrsession_" + new SimpleDateFormat("dd", Locale.getDefault()).format(calendar.getTime()) + year + "=" + getUsername();
  }
  
  public RalreVanDatabaseHelper getMessageStore()
  {
    return this.messageStore;
  }
  
  public ApiService getServerApi()
  {
    return this.serverApi;
  }
  
  /**
   * Recreates the session object when it is null, so this getter never returns null.
   */
  public SessionState getUserSession()
  {
    if (this.sessionData == null) {
      this.sessionData = new SessionState();
    }
    return this.sessionData;
  }
  
  public Handler getMainHandler()
  {
    return this.mainHandler;
  }
  
  /**
   * The helper is built with the first caller's context; contexts passed on later calls are
   * ignored.
   */
  public PublicChatHelper getPublicChatHelper(Context context)
  {
    if (this.publicChatHelper == null) {
      this.publicChatHelper = new PublicChatHelper(context);
    }
    return this.publicChatHelper;
  }
  
  /**
   * SmackAndroid.init runs on the first call only; later calls return the same instance, whatever
   * context they pass.
   */
  public SmackAndroid getXmppConnection(Context context)
  {
    if (this.xmppConnection == null) {
      this.xmppConnection = SmackAndroid.init(context);
    }
    return this.xmppConnection;
  }
  
  public void clearSessionState() {}
  
  public Tracker getTracker()
  {
    return this.tracker;
  }
  
  /**
   * These setter and getter pairs hold ad objects on the application so any screen can reach them.
   */
  public void setInterstitialAd(InterstitialAd _interstitialAd)
  {
    this.interstitialAd = _interstitialAd;
  }
  
  public InterstitialAd getInterstitialAd()
  {
    return this.interstitialAd;
  }
  
  public void setRewardedAd(AdRequest _rewardedAd)
  {
    this.rewardedAd = _rewardedAd;
  }
  
  public AdRequest getRewardedAd()
  {
    return this.rewardedAd;
  }
  
  public static boolean isPaidBuild(Context context)
  {
    // Decided by the package name alone; for example, a package named com.ralrevan.paid contains
    // "paid" and gives true.
    return context.getPackageName().contains("paid");
  }
  
  public boolean isAppInForeground()
  {
    ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    // Asks for the single most recent task and compares the package of its top activity with this
    // app's package, ignoring case.
    List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
    
    ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);
    
    ComponentName componentInfo = runningTaskInfo.topActivity;
    
    String packagename = componentInfo.getPackageName();
    return getApplicationContext().getPackageName().equalsIgnoreCase(packagename);
  }
  
  public boolean isDeviceLocked()
  {
    KeyguardManager km = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
    // True while the keyguard restricts input, that is, while the lock screen is shown.
    return km.inKeyguardRestrictedInputMode();
  }
  
  public void setPollingEnabled(boolean enabled)
  {
    this.pollingEnabled = enabled;
  }
  
  public boolean isNetworkConnected()
  {
    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    // This reports Wi-Fi only (the chat's "wifi" image settings ask exactly that); a device
    // without Wi-Fi has no such info.
    return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
  }
}
