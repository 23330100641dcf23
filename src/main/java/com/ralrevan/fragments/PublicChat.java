/*
 * Runs a public group-chat screen over an XMPP connection: it gets or requests chat credentials,
 * connects and logs in on background threads, discovers the hosted rooms, joins one and shows that
 * room's messages in a list. Control runs from onCreateView through startSession, loginAsync (or
 * requestNewAccount first), connectToServer and loginToServer, then refreshRoomList, loadRoomList,
 * rejoinSavedRoom, requestRoomJoin, connectToRoom and joinRoom. UI-thread code then fills the
 * shared lists and installs the room listeners. The shared session helper holds the connection,
 * the current room, the nickname and the listeners, and leaveRoom runs before each new join. The
 * inner adapter turns each message into a text, HTML, audio, image, video or upload-placeholder
 * row.
 */
package com.ralrevan.fragments;

import afzkl.development.colorpickerview.view.ColorPickerView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.MainNavAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.ConstrainedWebView;
import com.ralrevan.core.DownloadHelper;
import com.ralrevan.core.EventHandler;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.PublicChatHelper;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.RalreVanDatabaseHelper;
import com.ralrevan.core.UploadHelper;
import com.ralrevan.models.ChatRoom;
import com.ralrevan.models.User;
import com.ralrevan.models.Conversation;
import com.ralrevan.models.Filter;
import com.ralrevan.models.IncomingMessage;
import com.ralrevan.notifications.PublicChatNotificationReceiver;
import com.ralrevan.views.Home;
import com.ralrevan.views.MediaFullscreen;
import com.ralrevan.views.PrivateMessages;
import com.ralrevan.views.ProfileDetails;
import com.ralrevan.views.RecordMedia;
import com.ralrevan.views.SettingsChat;
import com.ralrevan.views.SettingsGeneral;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

/**
 * Fragment for the public chat screen. Network work runs on plain threads, and changes to views or
 * adapter-backed lists from those threads are posted back through runOnUiThread, each guarded by a
 * getActivity() check.
 */
@SuppressLint({"RtlHardcoded", "InflateParams", "SetTextI18n"})
public class PublicChat extends Fragment{
    // Session helper obtained from the application object. It holds the XMPP connection, the
    // current MultiUserChat, the room nickname and the listeners that leaveRoom removes.
    public PublicChatHelper chatSession;
    // Filled once in initServices. The host and port build the connection, address and
    // domainSuffix are stripped from JIDs, and conferenceName prefixes the service used for room
    // discovery.
    ServerConfig serverConfig;
    User currentUser;
    LinearLayout navContainer;
    MainNavAdapter usersAdapter;
    MainNavAdapter roomsAdapter;
    DrawerLayout drawerLayout;
    RelativeLayout chatContainer;
    RelativeLayout headerContainer;
    TextView roomNameText;
    TextView roomSubjectText;
    ImageView subjectIndicator;
    TextView messageText;
    Button retryButton;
    ProgressBar loadingIndicator;
    AutoCompleteTextView messageInput;
    ImageView sendButton;
    ImageView mediaToggle;
    ProgressBar sendProgress;
    android.support.v4.app.ActionBarDrawerToggle drawerToggle;
    ListView messageList;
    ListView usersNavList;
    ListView roomsNavList;
    // Wraps the messages list below by reference, so any change to that list shows after
    // notifyDataSetChanged.
    MessageAdapter messageAdapter;
    Button usersNavButton, roomsNavButton;
    // Backing list for messageAdapter. It is cleared on every join and on every error message, so
    // errors replace the transcript.
    ArrayList<IncomingMessage> messages = new ArrayList<>();
    // Backing list for usersAdapter, refilled with the occupants of each joined room.
    ArrayList<Filter> roomUsers = new ArrayList<>();
    // Backing list for roomsAdapter, replaced wholesale by loadRoomList on the UI thread.
    ArrayList<Filter> rooms = new ArrayList<>();
    RalreVan app;
    Resources resources;
    ArrayAdapter<String> autoCompleteAdapter;
    ImageHelper imageLoader;
    ProgressDialog progressDialog;
    // Reconnect worker. reconnectToRoom starts a new one only when this is null or has finished,
    // so only one reconnect loop runs at a time.
    Thread reconnectThread;
    LinearLayout colourLayout;
    Activity activity;
    Context context;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    SessionState userStore;
    RalreVanDatabaseHelper conversationStore;
    LinearLayout mediaButtons;
    ImageButton audioCaptureButton;
    ImageButton imageCaptureButton;
    MediaRecorder mediaRecorder;
    MediaPlayer mediaPlayer;
    AdView adBanner;
    // Counts mentions of the current user since the fragment was created. The notification badge
    // shows unreadCount minus readMarker.
    int unreadCount = 0;
    // Set equal to unreadCount whenever the screen is visible (onStart, onResume, or a mention
    // arriving while in the foreground and unlocked), which resets the badge difference to zero.
    int readMarker = 0;
    final int historyLimit = 10;
    String currentSubject = "";
    String chatTheme = "dark";
    // Static and never changed, so each mention notification replaces the previous one instead of
    // stacking.
    static int notificationId = 0;
    AlertDialog colourPickerDialog;
    boolean adShown = false;
    ArrayList<String> sentMessages = new ArrayList<>();
    com.google.android.gms.ads.InterstitialAd interstitialAd;
    // Colour chosen in either picker, kept as a string such as "#336699". saveColour applies it
    // locally and the server callback stores it on the accounts.
    String pendingColour = "";
    // Container format passed to MediaRecorder in startRecording. It is paired there with the AAC
    // encoder.
    final int outputFormat = MediaRecorder.OutputFormat.MPEG_4;
	// Serves both as the number of history stanzas requested when joining and as the bound of the
	// history-draining loop in connectToRoom.
	final int maxRoomMessages = 10;
    // Upper bound on connect() calls made by one reconnectToRoom worker.
    final int maxReconnectAttempts = 5;
    // Reset to zero on each join request and increased once per bind of a received-message row in
    // getView.
    Integer messageCounter = 0;
    // The menu labels below appear as dialog items and are also used as case labels in
    // showUserMenu's switch. That only compiles because each is a final String initialised with a
    // literal, so each is a compile-time constant.
    final String mentionLabel = "Mention";
    final String slapLabel = "Slap";
    final String viewProfileLabel = "View Profile";
    final String privateMessageLabel = "Private Message";
    final String ignoreLabel = "Ignore";
    final String unignoreLabel = "Unignore";
    final String kickLabel = "Kick";
    final String banLabel = "Ban";
    final String lobbyName = "ralrevan";
    // Random per fragment instance, in the range 0 to 9998. It is passed to AppUtils.getImageUrl
    // for every avatar this fragment loads.
    int avatarSeed = new Random().nextInt(9999);
    // Autocomplete source for the message input. Each occupant appears twice, bare and with an "@"
    // prefix.
    ArrayList<String> autoCompleteNames = new ArrayList<>();
    ArrayList<String> roomUsernames = new ArrayList<>();
    ArrayList<String> pendingNames = new ArrayList<>();
    // Static handle to the most recently created instance, assigned in onCreateView.
    public static PublicChat activeInstance;
    View rootView;
    LayoutInflater layoutInflater;
    // True between startRecording and stopRecording. The record button's touch handler reads it to
    // decide whether a finger lift ends a recording.
    boolean isRecording = false;
    // Path of the current audio recording. It stays empty until a recording starts and is reset by
    // deleteRecording.
    String recordingPath = "";
    // Single upload listener built in initViews and shared by camera uploads and audio uploads. It
    // drives the placeholder rows and posts the final URL.
    UploadHelper.UploadTask.UploadListener uploadListener;
    // JID of the room that was current when an upload started. onComplete posts the URL only if
    // the user is still in that same room.
    String uploadRoom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The fragment's own views are looked up from rootView, while the drawer views are looked
        // up from the activity in setupNavigation.
        rootView = inflater.inflate(R.layout.fragment_public_chat, container, false);
        PublicChat.activeInstance = this;

        // initServices must run first because initViews' listeners use context, chatSession and
        // app. Both methods always return true here, so the finish() branch is not taken.
        if(initServices() && initViews()) {
            setupAdBanner();
            // Listens for "chat"/"change-color" events under this class name as the key. onDestroy
            // unregisters with the same key. The data is JSON with "username" and "color".
            AppUtils.registerEventListener(context, "chat", "change-color", this.getClass().getName(), new EventHandler() {
                @Override
                public void onEvent(String type, String data) {
                    try {
                        JSONObject json = new JSONObject(data);
                        String username = json.getString("username");
                        String colour = json.getString("color");

                        // Updates the cached account when one exists. The current user is then
                        // also updated separately, because currentUser may be a different object
                        // from the cached one.
                        User userAccount = userStore.findAccountByName(username);
                        if (userAccount != null) {
                            userAccount.setColor(colour);
                        }
                        if (username.equals(currentUser.getUsername())) {
                            currentUser.setColor(colour);
                            // Repaints the colour swatch only when the event concerns the
                            // signed-in user.
                            applyColour(colour);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // false means stored credentials are reused when present; only the retry button passes
            // true.
            startSession(false);
        }else{
            getActivity().finish();
        }
        return rootView;
    }

    // Caches the activity, context, application services and progress dialog, fixes the server
    // settings, and installs the connection listener that reacts to drops and reconnections. It
    // always returns true.
    private boolean initServices() {
        activity = getActivity();
        context = getActivity();

        app = (RalreVan) context.getApplicationContext();
        // Called for its effect on the application object; the returned value is not kept here.
        app.getXmppConnection(context);
        conversationStore = app.getMessageStore();
        imageLoader = new ImageHelper(context);
        chatSession = app.getPublicChatHelper(context);
        userStore = app.getUserSession();
        resources = getActivity().getResources();
        layoutInflater = activity.getLayoutInflater();

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // currentUser holds the account loaded here. Moderator and owner flags and colours set
        // later are copied onto it by name matching.
        currentUser = userStore.getAccount(context);
        // The room's moderators, owners and colours are looked up among the accounts by name, mine too
        userStore.addAccount(currentUser);
        // The host and port build the connection. address is stripped from moderator JIDs,
        // conferenceName plus the server's service name forms the room-discovery address, and
        // domainSuffix is stripped from room JIDs to get room nicknames.
        serverConfig = new ServerConfig();
        serverConfig.host = "xmpp.messaging.example";
        serverConfig.port = "5222";
        serverConfig.address = "127.0.0.1";
        serverConfig.conferenceName = "sosa";
        serverConfig.domainSuffix = "@sosa.xmpp.messaging.example";

        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(activity.getApplicationContext());

        // This listener is stored on chatSession and is not attached here. connectToServer adds it
        // to each new connection, and loadRoomList adds it again.
        chatSession.setSessionListener(new ConnectionListener() {
			@Override
			public void reconnectionSuccessful() {
				if(getActivity() != null) {
					Log.d(getActivity().getClass().getName(), "ConnectionListener - reconnectionSuccessful()");
					rejoinAfterReconnect();
				}
			}

			@Override
			public void reconnectionFailed(final Exception e) {
				if(getActivity() != null) {
					Log.d(getActivity().getClass().getName(), "ConnectionListener - reconnectionFailed()");
					Log.d(getActivity().getClass().getName(), "ConnectionListener - exception: " + e.getMessage());
				}
			}

			@Override
			public void reconnectingIn(int i) {}

			@Override
			public void connectionClosedOnError(Exception e) {
				if(getActivity() != null) {
					Log.d(getActivity().getClass().getName(), "ConnectionListener - connectionClosedOnError()");
					Log.d(getActivity().getClass().getName(), "ConnectionListener - exception: " + e.getMessage());

					if (chatSession.getMucChat() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								reconnectToRoom();
								AppUtils.showToast(context, resources.getString(R.string.toast_reconnect_when_connection_found), Toast.LENGTH_LONG);
							}
						});
					}
				}
			}

			@Override
			public void connectionClosed() {
				if(getActivity() != null) {
					Log.d(getActivity().getClass().getName(), "ConnectionListener - connectionClosed()");

					if (chatSession.getMucChat() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								reconnectToRoom();
								AppUtils.showToast(context, resources.getString(R.string.toast_reconnect_when_connection_found), Toast.LENGTH_LONG);
							}
						});
					}
				}
			}

			@Override
			public void authenticated(XMPPConnection xmppConnection) {}

			@Override
			public void connected(XMPPConnection xmppConnection) {}
		});
        return true;
    }

    // Binds every fragment view and its listeners, builds a new message adapter over the shared
    // messages list and a new upload listener, and finally hides the chat area. It is called from
    // onCreateView and again after each successful login, so every call rebinds the same views.
    private boolean initViews(){
        if(Home.instance != null) {
            Home.instance.setActionBarContent("Chat", getResources().getDrawable(R.drawable.icon_holo_dark_chat));
        }
        chatContainer = (RelativeLayout) rootView.findViewById(R.id.rl_public_chat);
        messageText = (TextView) rootView.findViewById(R.id.tv_public_chat_message);
        // The error text and retry button start hidden; showErrorMessage reveals them.
        messageText.setVisibility(View.GONE);
        messageText.setText("");
        retryButton = (Button) rootView.findViewById(R.id.btn_public_chat_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSession(true);
            }
        });
        retryButton.setVisibility(View.GONE);
        headerContainer = (RelativeLayout) rootView.findViewById(R.id.rl_header_container);
        headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSubject();
            }
        });
        roomNameText = (TextView) rootView.findViewById(R.id.tv_room_name);
        roomSubjectText = (TextView) rootView.findViewById(R.id.tv_room_subject);
        subjectIndicator = (ImageView) rootView.findViewById(R.id.iv_room_subject_indicator);

        messageInput = (AutoCompleteTextView) rootView.findViewById(R.id.actv_message_input);
        messageInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release of Enter, and only when the enter-to-send setting is
                // on. It returns false so the key event still reaches the text field.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (SessionState.getBooleanPreference(context, SettingsChat.enterToSendPref, false)) {
                        sendMessage(chatSession.getMucChat(), messageInput.getText().toString(), true);
                    }
                }

                return false;
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the send button and the media toggle mutually exclusive. Empty input shows
                // the media toggle, any text shows the send button, and the media panel is
                // collapsed on every edit.
                String message = messageInput.getText().toString();
                mediaButtons.setVisibility(View.GONE);
                if (message.isEmpty()) {
                    showMediaButton();
                } else {
                    showSendButton();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        messageInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Suggestions exist both with and without "@", so the prefix is added only when
                // missing. For example, "bob" and "@bob" both give "@bob ". The whole input is
                // replaced, not appended to.
                String mention = parent.getItemAtPosition(position).toString();
                if (!mention.startsWith("@")) {
                    mention = "@" + mention;
                }
                messageInput.setText(mention + " ");
                // After focus is granted, the soft keyboard is forced visible and the cursor is
                // moved to the end of the inserted mention.
                if (messageInput.requestFocus()) {
                    activity.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    messageInput.setSelection(messageInput.getText().length());
                }
            }
        });

        colourLayout = (LinearLayout) rootView.findViewById(R.id.ll_change_colour);
        colourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rainbow tier is checked before the basic tier, so subscribers who have both
                // get the free-form picker.
                if(AppUtils.hasSubscriptionFeature(context, "rainbow_colors")) {
                    showRainbowColourPicker();
                }else if(AppUtils.hasSubscriptionFeature(context, "basic_colors")){
                    showBasicColourPicker();
                }else{
                    AppUtils.showUpgradeDialog(activity, "Upgrade?", "This is a subscriber only feature, would you like to upgrade?");
                }
            }
        });

        mediaToggle = (ImageView) rootView.findViewById(R.id.iv_toggle_media_buttons);
        mediaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the toggle flips the media panel between visible and gone.
                mediaButtons.setVisibility((mediaButtons.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
            }
        });

        sendButton = (ImageView) rootView.findViewById(R.id.iv_message_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(chatSession.getMucChat(), messageInput.getText().toString(), true);
            }
        });

        mediaButtons = (LinearLayout) rootView.findViewById(R.id.ll_media_buttons);
		audioCaptureButton = (ImageButton) rootView.findViewById(R.id.ibtn_capture_audio);
		audioCaptureButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mediaButtons.setVisibility(View.GONE);
				showRecordDialog();
			}
		});
		imageCaptureButton = (ImageButton) rootView.findViewById(R.id.ibtn_capture_image_video);
		imageCaptureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mediaButtons.setVisibility(View.GONE);

				// The room JID is captured before the capture activity opens, and the shared
				// upload listener is stored on the user session. Request code 444 identifies this
				// launch.
				uploadRoom = chatSession.getMucChat().getRoom();
				app.getUserSession().setUploadCallback(uploadListener);
				startActivityForResult(new Intent(context, RecordMedia.class), 444);
			}
		});

		sendProgress = (ProgressBar) rootView.findViewById(R.id.pb_message_sending);

		messageList = (ListView) rootView.findViewById(R.id.lv_messages);
        // With normal transcript mode and stacking from the bottom, the list follows new rows only
        // while its last row is already in view.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setStackFromBottom(true);
        messageAdapter = new MessageAdapter(messages);
        messageList.setAdapter(messageAdapter);

        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.pb_loading);
		// Each upload is tracked by a placeholder row. The placeholder id is stored in the row's
		// "to" field and the progress value in its priority.
		uploadListener = new UploadHelper.UploadTask.UploadListener() {
			@Override
			public void onStart(String filePath, String placeholderMessage, String messageId) {
				messageAdapter.addUploadPlaceholder(filePath, placeholderMessage, messageId);
			}

			@Override
			public void onProgress(int progress, String messageId) {
				messageAdapter.updateUploadProgress(messageId, progress);
			}

			@Override
			public void onComplete(String filePath, String returnJSON, String placeholderMessageId) {
				// Clears the sending spinner first, whether or not the upload produced a URL.
				sendProgress.setVisibility(View.GONE);

				MultiUserChat muc = chatSession.getMucChat();
				// The URL is posted only if a room is open and it is the same room the upload
				// started in, so switching rooms mid-upload drops the post.
				if(muc != null && muc.getRoom().equals(uploadRoom)) {
					if(AppUtils.isNotEmpty(returnJSON)) {
						try {
							Log.d("UploadMediaFileTask", "returnJSONObject: " + returnJSON);
							// Reads the value of the Location tag from the response text returned
							// by the upload.
							String url = AppUtils.getXmlTagValue(returnJSON, "Location");

							if(AppUtils.isNotEmpty(url)) {
								url = url.replaceAll("http(s)?://[A-Za-z\\-._0-9]+/([A-Za-z\\-._0-9]+/)?", AppUtils.getMetaDataString(activity, "MEDIA_UPLOAD_URL"));
								sendMessage(muc, url);
								// Maps the posted URL to the file on this device, so getView shows
								// or plays the local copy instead of downloading it.
								messageAdapter.cacheLocalFile(url, filePath);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// The placeholder row is removed in every case, whether or not a URL was sent.
				messageAdapter.removeMessage(placeholderMessageId);
			}
		};

		// The chat area stays hidden until a room is joined; showChatView reveals it.
		hideChatView();
        return true;
    }

    // Returns false when the layout has no banner view. Otherwise it caches the application's
    // interstitial and returns the result of loading the banner.
    private boolean setupAdBanner(){
        adBanner = (AdView) rootView.findViewById(R.id.av_banner);

        if(adBanner == null){
            Log.e(getActivity().getClass().getName(), "Could not get 'adBanner'");
            return false;
        }else{
            interstitialAd = app.getInterstitialAd();
            return AppUtils.loadAd(context, adBanner);
        }
    }

    private void maybeShowInterstitial(){
        // An interstitial is shown only on a free build without the "no_ads" feature, when it is
        // loaded, not yet shown since the last request, and after at least 3 counted room joins.
        if(!RalreVan.isPaidBuild(context) && !AppUtils.hasSubscriptionFeature(context, "no_ads")
                && interstitialAd != null && interstitialAd.isLoaded()
                && !adShown && SessionState.getIntPreference(context, "ROOMS_JOINED", 0) >= 3){
            try{
                interstitialAd.show();
                adShown = true;
                // The join counter is reset after a show, so the next interstitial needs three
                // more joins.
                SessionState.setIntPreference(context, "ROOMS_JOINED", 0);
            }catch(Exception e){
                AppUtils.showToastIfNotEmpty(context, null, e, Toast.LENGTH_LONG);
            }
        }
    }

    // The local variable shadows the interstitialAd field. It starts a load with the application's
    // ad request and clears adShown, so the next qualifying join may show an ad.
    private void requestInterstitial(){
        com.google.android.gms.ads.InterstitialAd interstitialAd = app.getInterstitialAd();
        if(interstitialAd != null){
            interstitialAd.loadAd(app.getRewardedAd());
            adShown = false;
        }
    }

    // Waits 2 seconds, then calls connect() up to maxReconnectAttempts times with 10-second pauses
    // in between. The loop stops early once connected or once the room is left (mucChat null).
    private void reconnectToRoom(){
        if(reconnectThread == null || !reconnectThread.isAlive()){
            hideChatView();
            loadingIndicator.setVisibility(View.VISIBLE);

            reconnectThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int attemptCount = 0;
                    // Worked case: with 5 attempts, a pause follows each of attempts 1 to 4 only,
                    // so a run that keeps failing takes about 2 + 4 × 10 = 42 seconds plus the
                    // connect time.
                    while (chatSession.getMucChat() != null && !chatSession.getConnection().isConnected()
                            && attemptCount < maxReconnectAttempts) {
                        Log.d("reconnectToRoom()", "Attempting reconnection");

                        try {
                            chatSession.getConnection().connect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        attemptCount = attemptCount + 1;
                        try {
                            if(!chatSession.getConnection().isConnected() && attemptCount < maxReconnectAttempts) {
                                Log.d("reconnectToRoom()", "Attempting another reconnection in: " + (10) + " seconds");
                                Log.d("reconnectToRoom()", "Connection attempts remaining: " + (maxReconnectAttempts - attemptCount));
                                Thread.sleep(10000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The retry message appears only when the attempt count reached the limit. If
                    // the loop ended because the room was left, nothing is done here.
                    if(attemptCount >= maxReconnectAttempts && activity != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("reconnectToRoom()", "Couldn't reconnect to the room");
                                loadingIndicator.setVisibility(View.GONE);
                                showErrorMessage(resources.getString(R.string.toast_chat_connection_problem), true, "Click to retry");
                            }
                        });
                    }
                }
            });

            reconnectThread.start();
        }
    }

    // Runs only while a room is open. It leaves the room and restarts the whole session with
    // stored credentials, which builds a new connection and rejoins the saved room.
    private void rejoinAfterReconnect() {
		if(chatSession.getMucChat() != null) {
			getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    loadingIndicator.setVisibility(View.GONE);
                    AppUtils.showToast(context, resources.getString(R.string.reconnecting_to_room), Toast.LENGTH_LONG);
                    leaveRoom();
                    startSession(false);
                }
            });
        }
    }

    // Ignores empty values and the literal string "null", which the server data can carry. A
    // string that Color.parseColor rejects is logged and the swatch keeps its old colour.
    public void applyColour(String hexCode){
        if(AppUtils.isNotEmpty(hexCode)) {
            if (!hexCode.equals("null")) {
                try {
                    colourLayout.setBackgroundColor(Color.parseColor(hexCode));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Repaints the swatch, advances the join counter and may show an interstitial. It runs on the
    // UI thread after each successful join.
    private void onRoomJoined(){
        applyColour(userStore.getAccount(context).getColor());

        int joinCount = SessionState.getIntPreference(context, "ROOMS_JOINED", 0) + 1;
        // The counter cycles through 1 to 3. For example, a stored 3 becomes 4, which wraps to 1,
        // while a stored 2 becomes 3 and can trigger an ad, after which it is reset to 0.
        joinCount = joinCount > 3 ? 1 : joinCount;

        SessionState.setIntPreference(context, "ROOMS_JOINED", joinCount);
        maybeShowInterstitial();
    }

    // Looks up the drawer views from the activity layout, attaches click handlers, and builds
    // fresh adapters over roomUsers and rooms after sorting both by name. It runs on every
    // enterChatView and after each join.
    private void setupNavigation(){
        navContainer = (LinearLayout) activity.findViewById(R.id.ll_public_chat_nav_container);
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.dl_public_chat_nav);
        usersNavList = (ListView) activity.findViewById(R.id.lv_public_chat_users_nav);
        roomsNavList = (ListView) activity.findViewById(R.id.lv_public_chat_rooms_nav);

        usersNavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // A user item's keyword is the occupant nickname, which the user menu uses as the
                // username.
                String username = roomUsers.get(position).getKeyword();
				showUserMenu(username);
            }
        });
        roomsNavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                final Filter item = rooms.get(position);
                final String roomName = item.getKeyword();
                // The room's JID minus the domain suffix is compared with the current room
                // nickname, so tapping the room you are already in does nothing.
                if(!item.getSortBy().replace(serverConfig.domainSuffix, "").equals(chatSession.getNickname())) {
                    String message = String.format(resources.getString(R.string.dialog_join_message), roomName);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(message);
                    dialog.setPositiveButton(resources.getString(R.string.join), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The current room is left before the new join, so its listeners are
                            // removed and chatSession is cleared first.
                            leaveRoom();
                            requestRoomJoin(item);
                        }
                    });
                    dialog.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();

                    // Resets the pressed row's background after the dialog opens.
                    v.setBackgroundResource(R.drawable.main_nav_item_background);
                }
            }
        });
        sortUsersByName(roomUsers);
        sortUsersByName(rooms);
        usersAdapter = new MainNavAdapter(context, roomUsers);
        usersNavList.setAdapter(usersAdapter);
        roomsAdapter = new MainNavAdapter(context, rooms);
        roomsNavList.setAdapter(roomsAdapter);
        usersNavList.setVisibility(View.VISIBLE);
        roomsNavList.setVisibility(View.GONE);

        // Opening or closing the drawer invalidates the options menu so it is rebuilt for the new
        // state.
        drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(activity, drawerLayout, R.drawable.icon_navigation_drawer, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawer){
                super.onDrawerOpened(drawer);
                getActivity().supportInvalidateOptionsMenu();
            }
            @Override
            public void onDrawerClosed(View drawer){
                super.onDrawerClosed(drawer);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        usersNavButton = (Button) activity.findViewById(R.id.btn_public_chat_nav_users);
        roomsNavButton = (Button) activity.findViewById(R.id.btn_public_chat_nav_rooms);
        usersNavButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setNavTabState(usersNavList, usersNavButton, true);
                setNavTabState(roomsNavList, roomsNavButton, false);
            }
        });
        roomsNavButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setNavTabState(usersNavList, usersNavButton, false);
                setNavTabState(roomsNavList, roomsNavButton, true);
            }
        });
        // Starts on the users tab. enterChatView and hideChatView then switch to the rooms tab by
        // clicking its button.
        setNavTabState(usersNavList, usersNavButton, true);
        setNavTabState(roomsNavList, roomsNavButton, false);
    }

	// Runs room discovery on a new thread. Each hosted room is registered on chatSession as a
	// ChatRoom of name, short nickname and JID, and collected as a nav item with keyword = name
	// and sortBy = JID.
	private Thread loadRoomList(){
		Thread loadRoomsThread = new Thread(new Runnable() {
            public void run() {
                final ArrayList<Filter> foundRooms = new ArrayList<>();
                try {
                    Collection<org.jivesoftware.smackx.muc.HostedRoom> onlineRooms = discoverRooms(serverConfig.conferenceName);
                    if (onlineRooms != null && !onlineRooms.isEmpty()) {
                        for (org.jivesoftware.smackx.muc.HostedRoom entry : onlineRooms) {
                            String roomName = entry.getName();
                            String roomJid = entry.getJid();
                            String roomNickname = roomJid.replace(serverConfig.domainSuffix, "");
                            ChatRoom chatRoom = new ChatRoom(roomName, roomNickname, roomJid);
                            chatSession.addRoom(chatRoom);
                            Filter room = new Filter();
                            room.setKeyword(roomName);
                            room.setSortBy(roomJid);
                            foundRooms.add(room);
                        }
                    }

                    // The preferred room name comes from requestNewAccount. When it matches a
                    // discovered room, its title and JID become the ones rejoinSavedRoom uses;
                    // otherwise the values already stored stay in place.
                    ChatRoom preferredRoom = chatSession.findRoom(chatSession.getRoomName());
                    if (preferredRoom != null) {
                        chatSession.setRoomTitle(preferredRoom.getName());
                        chatSession.setRoomJid(preferredRoom.getJid());
                    }
                } catch (Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                showErrorMessage(resources.getString(R.string.toast_chat_login_fail), true, "Click to retry");
                            }
                        });
                    }
                }

                // Attaches the stored session listener to the connection again after discovery.
                chatSession.getConnection().addConnectionListener(chatSession.getSessionListener());

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // rooms backs the rooms list's adapter, so it is refilled here.
                            rooms.clear();
                            rooms.addAll(foundRooms);
                            // Order matters: the room list is replaced, then enterChatView leaves
                            // any room and rebuilds navigation, then the saved room is joined.
                            onConnectionReady();
                            rejoinSavedRoom();
                        }
                    });
                }
            }
        });
        loadRoomsThread.start();
        return loadRoomsThread;
	}

    // Shows the media toggle and hides both the send button and its progress spinner. Each view is
    // null-checked before use.
    private void showMediaButton(){
        if(sendButton != null){
            sendButton.setVisibility(View.GONE);
        }
        if(sendProgress != null){
            sendProgress.setVisibility(View.GONE);
        }
        if(mediaToggle != null){
            mediaToggle.setVisibility(View.VISIBLE);
        }
    }

    // Counterpart of showMediaButton: the send button shows, and the spinner and media toggle
    // hide.
    private void showSendButton(){
        if(sendButton != null){
            sendButton.setVisibility(View.VISIBLE);
        }
        if(sendProgress != null) {
            sendProgress.setVisibility(View.GONE);
        }
        if(mediaToggle != null){
            mediaToggle.setVisibility(View.GONE);
        }
    }

    private void onConnectionReady(){
        // Passes no dialog, so enterChatView only resets the screen to the rooms list.
        AlertDialog roomDialog = null;
        enterChatView(roomDialog);
    }

    // Leaves the current room, rebuilds navigation on the rooms tab, hides the users tab and the
    // chat area, and turns on this fragment's options menu.
    private void enterChatView(AlertDialog roomDialog){
        leaveRoom();
        setupNavigation();
        roomsNavButton.performClick();
        usersNavButton.setVisibility(View.GONE);
        hideChatView();
        setHasOptionsMenu(true);
        if(roomDialog != null) {
            roomDialog.show();
        }
    }

    // Builds a nav item from the title and JID stored on chatSession and joins it, as if it had
    // been picked from the rooms list.
    private void rejoinSavedRoom(){
        Filter room = new Filter();
        room.setKeyword(chatSession.getRoomTitle());
        room.setSortBy(chatSession.getRoomJid());
        requestRoomJoin(room);
    }

    // The active tab's list is shown with the normal button colour; the inactive one is hidden
    // with the pressed colour. Failures are only logged.
    private void setNavTabState(View navView, Button navButton, boolean active){
        try{
            navView.setVisibility((active ? View.VISIBLE : View.GONE));
            navButton.setBackgroundColor(getResources().getColor(
                    (active ? R.color.public_chat_nav_button_background
                            : R.color.public_chat_nav_button_background_pressed)));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // Called from the join thread. It asks for up to maxRoomMessages history stanzas and joins
    // with the default reply timeout, then polls isJoined() for up to 60 seconds and reads the
    // subject once joined.
    private boolean joinRoom(MultiUserChat chat, String nickname){
        boolean join = true;
        try{
            int joinTimeoutSeconds = 60;
			org.jivesoftware.smackx.muc.DiscussionHistory history = new org.jivesoftware.smackx.muc.DiscussionHistory();
			history.setMaxStanzas(maxRoomMessages);
			chat.join(nickname, null, history, SmackConfiguration.getDefaultPacketReplyTimeout());
            Log.d("joinRoom()", "Joined: " + chat.getRoom());

            // Wait up to a minute for the join to be confirmed
            long joinEndTime = System.currentTimeMillis() + (joinTimeoutSeconds * 1000);
            do {
                // The poll spins without sleeping. If isJoined() is true on the first pass it
                // returns true at once; if it never becomes true before the deadline, join ends
                // false.
                if (chat.isJoined()) {
                    currentSubject = chat.getSubject();
                    join = true;
                    break;
                }else{
                    join = false;
                }
            } while (System.currentTimeMillis() <= joinEndTime);
        }catch(Exception e){
            e.printStackTrace();
            join = false;
            // On a join error the screen goes back to the rooms list and shows an error without a
            // retry button.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "You cannot access this room", Toast.LENGTH_LONG).show();

                        onConnectionReady();
                        showErrorMessage("You cannot access this room", false, null);
                    }
                });
            }
        }
        return join;
    }

    // Resets the per-room bind counter. When offline it dismisses the progress dialog, shows the
    // retry button and a toast, and does not attempt to connect.
    private void requestRoomJoin(Filter room){
        messageCounter = 0;
        if(AppUtils.isNetworkConnected(context)) {
            connectToRoom(room);
        }else{
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            retryButton.setVisibility(View.VISIBLE);
            AppUtils.showToast(context, resources.getString(R.string.device_has_no_internet_connection), Toast.LENGTH_LONG);
        }
    }

    // Falls back to a generic text when message is empty and to "Click to retry" when the label is
    // empty. It also clears the transcript. It touches views and the adapter.
    private void showErrorMessage(String message, boolean showRetry, String retryLabel){
        if(messageText != null){
            if(message == null || message.isEmpty()){
                message = "There was an error";
            }
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
        }
        if(showRetry) {
            if (retryButton != null) {
                if (!AppUtils.isNotEmpty(retryLabel)) {
                    retryLabel = "Click to retry";
                }
                retryButton.setText(retryLabel);
                retryButton.setVisibility(View.VISIBLE);
            }
        }
        messages.clear();
        messageAdapter.notifyDataSetChanged();
    }

    // Hides the error text and the retry button without touching the transcript.
    private void hideErrorMessage(){
        if(messageText != null){
            messageText.setVisibility(View.GONE);
        }
        if(retryButton != null){
            retryButton.setVisibility(View.GONE);
        }
    }

    // Removes the four listeners that setupRoomListeners stored, then leaves the room if joined.
    // It always clears the room, chat listener and nickname on chatSession, and always returns
    // true.
    public boolean leaveRoom(){
        MultiUserChat mucChat = chatSession.getMucChat();
		if(mucChat != null) {
			// Each getter returns what setupRoomListeners stored under that name: the message
			// listener under connection listener, the user-status listener under invitation, the
			// subject listener under participant, and the participant-status listener under
			// occupant.
			if (chatSession.getConnectionListener() != null) {
				mucChat.removeMessageListener(chatSession.getConnectionListener());
			}
			if (chatSession.getInvitationListener() != null) {
				mucChat.removeUserStatusListener(chatSession.getInvitationListener());
			}
			if (chatSession.getParticipantListener() != null) {
				mucChat.removeSubjectUpdatedListener(chatSession.getParticipantListener());
			}
			if (chatSession.getOccupantListener() != null) {
				mucChat.removeParticipantStatusListener(chatSession.getOccupantListener());
			}
			if(mucChat.isJoined()) {
                try {
                    mucChat.leave();
                } catch (Exception e) {
                    e.printStackTrace();
				}
			}
		}
		chatSession.setMucChat(null);
		chatSession.setChatListener((Filter) null);
		chatSession.setNickname("");
        return true;
    }

	// Shows progress, clears the users and transcript, and asks for an interstitial on the UI
	// thread. It then joins on a new thread and posts the results back to the UI thread.
	private Thread connectToRoom(final Filter room){
		try {
            progressDialog.setTitle(resources.getString(R.string.connecting));
			progressDialog.setMessage(String.format(resources.getString(R.string.progress_dialog_connecting_to_room), room.getKeyword()));
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        roomUsers.clear();
        messages.clear();
        messageAdapter.notifyDataSetChanged();
        requestInterstitial();

        Thread thread = new Thread(new Runnable(){
            public void run() {
                String roomName = room.getKeyword();
                String roomJid = room.getSortBy();
                // The room's short name, which is the JID minus the domain suffix, becomes
                // chatSession's nickname. findRoom and occupant JIDs are both keyed by it.
                String nickname = roomJid.replace(serverConfig.domainSuffix, "");

                chatSession.setNickname(nickname);
                chatSession.setMucChat(new MultiUserChat(chatSession.getConnection(), roomJid));
                final MultiUserChat chat = chatSession.getMucChat();
                // Looks up the ChatRoom registered by loadRoomList under this nickname; its
                // history and subject are updated below.
                final ChatRoom roomAccount = chatSession.findRoom(nickname);

				// Joins under the stored user name, not under the room nickname.
				if(joinRoom(chat, userStore.getUserName())) {
                    try{
                        // Falls back to the room's subject when joinRoom did not capture one.
                        if(!AppUtils.isNotEmpty(currentSubject)) {
                            currentSubject = chat.getSubject();
                        }
                        chatSession.ensurePrivacyList();

						// The index runs from 0 to maxRoomMessages inclusive, so with 10 that is
						// 11 polls of up to 500 ms each. Only messages with a body are kept, but
						// every poll counts toward the limit.
						int beginIndex = 0;
						int endIndex = maxRoomMessages;
						long pause = 500;
						Message incomingMessage = null;
						final ArrayList<IncomingMessage> roomMessages = new ArrayList<>();

						while(beginIndex <= endIndex){
							incomingMessage = chat.nextMessage(pause);
							if(incomingMessage != null && incomingMessage.getBody() != null){
								roomAccount.addMessage(incomingMessage);
								IncomingMessage message = new IncomingMessage().populate(context, incomingMessage);
								roomMessages.add(message);
							}
							beginIndex = beginIndex + 1;
						}

						roomUsernames.clear();
						ArrayList<String> usernames = new ArrayList<>();
						final ArrayList<Filter> users = new ArrayList<>();
						// Occupant JIDs look like roomJid/nick. The prefix is stripped, and empty
						// names, repeats and one fixed name (compared case-insensitively) are
						// skipped.
						for (String occupant : chat.getOccupants()) {
							String username = occupant.replace(roomJid + "/", "");
							if (AppUtils.isNotEmpty(username) && !usernames.contains(username)
									&& !username.equalsIgnoreCase("ralrevan")) {
								Filter nickFilter = new Filter();
								nickFilter.setKeyword(username);
								new User().setUsername(username);
								users.add(nickFilter);
								usernames.add(username);
								roomUsernames.add(username);
							}
						}
						try {
							// The current account's verified flag is cleared first, then set again
							// on each cached account whose name matches a moderator JID with "@"
							// plus the server address removed. A failed query leaves the flags as
							// reset.
							userStore.getAccount(context).setVerified(false);
							for (org.jivesoftware.smackx.muc.Occupant moderator : chat.getModerators()) {
								String username = moderator.getJid().replace("@" + serverConfig.address, "");
								User userProfile = userStore.findAccountByName(username);
								if (userProfile != null) {
									userProfile.setVerified(true);
									if (username.equals(currentUser.getUsername())) {
										currentUser.setVerified(true);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
                        }
                        try {
                            // Same pattern for owners with the premium flag, except that cached
                            // accounts are looked up by the full owner JID.
                            userStore.getAccount(context).setPremium(false);
                            for (org.jivesoftware.smackx.muc.Affiliate owner : chat.getOwners()) {
								User userProfile = userStore.findAccountByName(owner.getJid());
                                if (userProfile != null) {
                                    userProfile.setPremium(true);
                                    if (userProfile.getUsername().equals(currentUser.getUsername())) {
                                        currentUser.setPremium(true);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									// Everything that changes adapter-backed lists or views is
									// done here on the UI thread.
									hideErrorMessage();
									// The lists the adapters show are filled here on the UI thread.
									messages.addAll(roomMessages);
									roomUsers.addAll(users);
									autoCompleteNames.clear();
									// Each occupant is added twice to the autocomplete list, for
									// example "bob" and "@bob", and a new adapter is built from
									// that list.
									for (String username : usernames) {
										autoCompleteNames.add(username);
										autoCompleteNames.add("@" + username);
									}
									autoCompleteAdapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, autoCompleteNames);
									messageInput.setAdapter(autoCompleteAdapter);

                                    // The joined room's nav item becomes the chat listener. Its
                                    // sortBy holds the room JID, which getView strips from
                                    // senders, and getView binds rows only while it is set.
                                    chatSession.setChatListener(room);
                                    roomNameText.setVisibility(View.VISIBLE);
                                    roomNameText.setText(roomName);
									setRoomSubject(roomAccount, currentSubject);
									// Installs the message, status and subject listeners only
									// after the history has been drained, so history is not added
									// twice.
									setupRoomListeners(chat, nickname);

									setupNavigation();
									showChatView();

									drawerLayout.closeDrawers();
									messageAdapter.notifyDataSetChanged();
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
									// Counts the join and may show an interstitial, after the
									// dialog is dismissed.
									onRoomJoined();
								}
							});
						}
                    }catch(Exception e){
                        e.printStackTrace();
						if(getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									showErrorMessage(resources.getString(R.string.toast_chat_connection_problem), true, "Click to retry");
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
									Log.e("startJoinRoomThread()", resources.getString(R.string.toast_chat_connection_problem));
                                }
                            });
                        }
                    }
                }else{
					if(getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								showErrorMessage(resources.getString(R.string.toast_chat_connection_problem), true, "Click to retry");
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								AppUtils.showToast(context, resources.getString(R.string.toast_chat_connection_problem), Toast.LENGTH_LONG);
								Log.e("startJoinRoomThread()", resources.getString(R.string.toast_chat_connection_problem));
							}
						});
					}
                }
            }
        });
        thread.start();
		return thread;
    }

    // With stored credentials and no fresh start, it logs in directly; otherwise it asks the
    // server for a new account first. A null freshStart counts as false, and the retry button
    // passes true.
    private void startSession(Boolean freshStart){
        if (AppUtils.isNetworkConnected(context)) {
            hideErrorMessage();
            try {
                progressDialog.setTitle(resources.getString(R.string.connecting));
                progressDialog.setMessage(resources.getString(R.string.connecting_to_server));
                progressDialog.show();

                String username = userStore.getAccount(context).getUsername();
                // The password is the user id kept by the session store.
                String password = userStore.getUserId();

                if(!username.equals("") && !password.equals("") && (freshStart == null || freshStart == false)){
                    System.out.println("I have a username and password");
                    loginAsync();
                }else{
                    System.out.println("I don't have a username and password");
                    requestNewAccount();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppUtils.showToast(context, resources.getString(R.string.device_has_no_internet_connection), Toast.LENGTH_LONG);
        }
    }

    // On success the response provides the password and room under "data" and the username under
    // "session". All three are stored, then the normal login runs.
    private void requestNewAccount() {
        app.getServerApi().initiateChat(getActivity(), new ApiCallback() {
            @Override
            public void onResponse(String endpoint, JSONObject json, String error) {
                if (error != null && !error.isEmpty()) {
                    AppUtils.showToast(context, "Cannot initiate chat", Toast.LENGTH_LONG);
                    Log.e("initiateChat()", error);
                } else if (json != null) {
                    try {
                        JSONObject jsonData = json.getJSONObject("data");
                        if (jsonData != null) {
                            JSONObject session = json.getJSONObject("session");
                            String username = session.getString("username");
                            String password = jsonData.getString("password");
                            String preferredRoom = jsonData.getString("room");

                            // A non-empty room from the server becomes the preferred room that
                            // loadRoomList looks up.
                            if(!preferredRoom.isEmpty()){
                                chatSession.setRoomName(preferredRoom);
                            }

                            userStore.setUserId(password);
                            userStore.setUserName(username);

                            loginAsync();
                        }else{
                            AppUtils.showToast(context, resources.getString(R.string.toast_error_initiating_chat), Toast.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        AppUtils.showToastIfNotEmpty(context, "Cannot initiate chat", e, Toast.LENGTH_LONG);
                    }
                }else{
                    AppUtils.showToast(context, resources.getString(R.string.toast_no_valid_account), Toast.LENGTH_LONG);
                }
            }
        });
    }

	// Starts from an unavailable presence and switches it to available when asked. A not-connected
	// error is only logged, and the method always returns true.
	private boolean sendPresence(boolean available){
		Presence presence = new Presence(Presence.Type.unavailable);
		presence.setStatus("I'm unavailable");
		if(available){
			presence.setType(Presence.Type.available);
			presence.setStatus("I'm available");
		}
		try {
			chatSession.getConnection().sendPacket(presence);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		return true;
	}

    // Shows progress, then on a new thread connects, logs in with the stored credentials and
    // announces presence. On success the UI thread rebinds the views and loads the room list.
    private Thread loginAsync(){
        try {
            progressDialog.setTitle(resources.getString(R.string.connecting));
            progressDialog.setMessage(resources.getString(R.string.connecting_to_server));
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Thread loginThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // When connectToServer returns false it has already shown its own error, so
                    // nothing more happens on this path.
                    if (connectToServer()) {
                        String username = userStore.getAccount(context).getUsername();
                        String password = userStore.getUserId();

                        if (loginToServer(username, password)) {
                            if (sendPresence(true) && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        // initViews runs again here and replaces the adapter and
                                        // upload listener before the room list is loaded.
                                        if (initViews()) {
                                            refreshRoomList();
                                        }
                                    }
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        showErrorMessage(resources.getString(R.string.toast_chat_login_fail), true, "Click to retry");
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                showErrorMessage(resources.getString(R.string.toast_chat_login_fail), true, "Click to retry");
                            }
                        });
                    }
                }
            }
        });
        loginThread.start();
        return loginThread;
    }

    @SuppressLint("TrulyRandom")
    private boolean connectToServer(){
        try {
            ConnectionConfiguration connectionConfig = new ConnectionConfiguration(serverConfig.host, Integer.valueOf(serverConfig.port));
            // TLS is required, automatic presence is off because sendPresence announces it after
            // login, and stream compression is off.
            connectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            connectionConfig.setSendPresence(false);
            connectionConfig.setCompressionEnabled(false);

            final KeyStore ks;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ks = KeyStore.getInstance("AndroidCAStore");
            }else{
                ks = KeyStore.getInstance("BKS");
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// The SSL context uses the trust managers provided by MemorizingTrustManager for this
			// context.
			sslContext.init(null, de.duenndns.ssl.MemorizingTrustManager.getInstanceList(context), new SecureRandom());
			connectionConfig.setCustomSSLContext(sslContext);
            org.jivesoftware.smack.tcp.XMPPTCPConnection connection = new org.jivesoftware.smack.tcp.XMPPTCPConnection(connectionConfig);
            // A new connection is built on every call. The session listener is attached before
            // connect() so events raised during the connect reach it.
            connection.addConnectionListener(chatSession.getSessionListener());
			chatSession.setConnection(connection);
            chatSession.getConnection().connect();

            Log.d(getActivity().getClass().getName() + " - connectToServer()", "Connected to " + serverConfig.host + " successfully");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(getActivity().getClass().getName() + " - connectToServer()", "Failed to connect to " + serverConfig.host);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Any failure while building or connecting dismisses the progress dialog, shows a
            // retry message and returns false.
            showErrorMessage("Failed to connect to the chat server", true, "Click to retry");
            return false;
        }
    }

    private boolean loginToServer(String username, String password){
        try {
            Random random = new Random();
            // The resource is a prefix plus three random ints joined by underscores, so each login
            // gets its own resource, for example "…_12_-5_7".
            String resource = "RalreVan_" + random.nextInt() + "_" + random.nextInt() + "_" + random.nextInt();
            this.chatSession.getConnection().login(username, password, resource);

            Log.d(getActivity().getClass().getName() + " - loginToServer()", "Logged in to " + userStore.getAccount(context).getUsername() + " successfully");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(getActivity().getClass().getName() + " - loginToServer()", "Failed to login to " + currentUser.getUsername());
            showErrorMessage("Failed to login, please try again", true, "Click to retry");
            return false;
        }
    }

    // Loads the rooms only when the network is up; otherwise it dismisses progress and shows a
    // retry message.
    private void refreshRoomList(){
        if(AppUtils.isNetworkConnected(context)) {
            loadRoomList();
        }else{
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            showErrorMessage(resources.getString(R.string.device_has_no_internet_connection), true, "Click to retry");
        }
    }

	private Collection<org.jivesoftware.smackx.muc.HostedRoom> discoverRooms(String conferenceName) {
		Collection<org.jivesoftware.smackx.muc.HostedRoom> rooms = null;
		try {
			// The discovery address is the conference name, a dot, then the server's service name.
			// It returns null when discovery fails.
			rooms = MultiUserChat.getHostedRooms(chatSession.getConnection(), conferenceName + "." + chatSession.getConnection().getServiceName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rooms;
	}

    // Stores the room nickname and registers four room listeners, keeping each on chatSession
    // under the names that leaveRoom uses to remove them.
    private void setupRoomListeners(MultiUserChat chat, String nickname){
        chatSession.setNickname(nickname);
        messageAdapter.notifyDataSetChanged();

        if(chat != null){
			chatSession.setConnectionListener(new org.jivesoftware.smack.PacketListener() {
				@Override
				public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
					// Packets arrive on Smack's thread; each is handed to the UI thread before the
					// lists or views are touched.
					final Message incoming = (Message) packet;
					activity.runOnUiThread(new Runnable() {
						@Override
						@SuppressLint("InlinedApi")
						public void run() {
							if(incoming != null) {
								String messageBody = incoming.getBody();
								try {
									if(messageBody != null) {
                                        // Messages with a body are added to the room's ChatRoom
                                        // history and to the transcript.
                                        ChatRoom roomAccount = chatSession.findRoom(chatSession.getNickname());
                                        roomAccount.addMessage(incoming);

										messages.add(new IncomingMessage().populate(context, incoming));
										messageList.invalidate();
										messageAdapter.notifyDataSetChanged();

										final String currentUsername = currentUser.getUsername();
										// Strips the room JID plus "/" from the sender to get the
										// occupant nickname.
										final String username = incoming.getFrom().replace(chatSession.getNickname() + serverConfig.domainSuffix + "/", "");

                                        // A message counts as a mention when its body contains "@"
                                        // plus the current username and it was not sent by the
                                        // current user.
                                        if(incoming.getBody().contains("@" + currentUsername)
                                                && !username.equals(currentUser.getUsername())) {

                                        unreadCount = unreadCount + 1;
                                        // In the foreground and unlocked, the new mention is
                                        // marked read at once, so the difference stays 0 and no
                                        // notification is raised.
                                        if (app.isAppInForeground() && !app.isDeviceLocked()) {
                                            readMarker = unreadCount;
                                        }
                                        // Worked case: with readMarker at 4 and two mentions
                                        // arriving in the background, unreadCount is 6, so the
                                        // notification number is 2.
                                        int unreadDifference = unreadCount - readMarker;

										if (SessionState.getBooleanPreference(context, SettingsChat.usernameBackgroundNotificationPref, true)
												&& unreadDifference > 0 && (!app.isAppInForeground() || app.isDeviceLocked())) {
											notificationBuilder.setContentTitle(resources.getString(R.string.app_name));
											notificationBuilder.setSmallIcon(R.drawable.icon_app);
											// The sender's avatar, if it loads, is scaled to the
											// platform's large-icon size. A scaling failure only
											// drops the large icon.
											Bitmap userAvatar = imageLoader.loadBitmap(new User(username), null, true);
											if (userAvatar != null) {
												try {
													Bitmap scaledAvatar = Bitmap.createScaledBitmap(userAvatar, (int) resources.getDimension(android.R.dimen.notification_large_icon_width), (int) resources.getDimension(android.R.dimen.notification_large_icon_height), false);
													notificationBuilder.setLargeIcon(scaledAvatar);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											Intent notificationIntent = new Intent(context, PublicChatNotificationReceiver.class);
											notificationIntent.putExtra("TAB", "PUBLIC_CHAT");
											notificationIntent.putExtra("ROOM", chatSession.getNickname());
											// The intent targets PublicChatNotificationReceiver
											// with the tab and room nickname. FLAG_CANCEL_CURRENT
											// replaces any earlier pending intent, and
											// FLAG_IMMUTABLE keeps its extras fixed.
											PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
											notificationBuilder.setContentText(username + " has mentioned you in " + chatSession.getNickname());
											notificationBuilder.setNumber(unreadDifference);
											notificationBuilder.setContentIntent(contentIntent);
											notificationBuilder.setAutoCancel(true);
											Notification notification = notificationBuilder.build();
											if (SessionState.getBooleanPreference(context, SettingsChat.usernameVibratePref, true)) {
												// Vibration pattern: no delay, then 200 ms on. It is
												// added only when the vibrate setting is on, which
												// is the default.
												notification.vibrate = new long[]{0L, 200L};
											}
											notificationManager.notify(notificationId, notification);
										}
                                        	}
                                    }
								} catch (Exception e) {
									AppUtils.showToastIfNotEmpty(context, null, e, Toast.LENGTH_LONG);
								}
							}
						}
					});
				}
			});
			chat.addMessageListener(chatSession.getConnectionListener());
			// A user-status listener with default behaviour, plus an unused field; it is stored so
			// leaveRoom can remove it.
			chatSession.setInvitationListener(new org.jivesoftware.smackx.muc.DefaultUserStatusListener() {
				String lastRoom = "";
			});
			chat.addUserStatusListener(chatSession.getInvitationListener());
			chatSession.setParticipantListener(new SubjectUpdatedListener() {
				@Override
				public void subjectUpdated(final String subject, final String from) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A live subject change updates the header and also appends the
							// subject as a row.
							if(chatSession.getNickname() != null) {
								updateRoomHeader(chatSession.findRoom(chatSession.getNickname()), subject, true);
							}
						}
					});
				}
			});
			chat.addSubjectUpdatedListener(chatSession.getParticipantListener());
			chatSession.setOccupantListener(new org.jivesoftware.smackx.muc.DefaultParticipantStatusListener() {});
			chat.addParticipantStatusListener(chatSession.getOccupantListener());
        }
    }

	// Sorts in place by keyword, ignoring case, using the default locale.
	public void sortUsersByName(ArrayList <Filter> users){
        Collections.sort(users, new UsernameComparator());
    }

	// Orders nav items by lowercased keyword, so "alice" comes before "Bob". Every keyword must be
	// non-null.
	public class UsernameComparator implements Comparator<Filter> {
		@Override
		public int compare(Filter left, Filter right) {
			return compareNames(left, right);
		}
		public int compareNames(Filter left, Filter right) {
			Locale locale = Locale.getDefault();
			return left.getKeyword().toLowerCase(locale).compareTo(right.getKeyword().toLowerCase(locale));
		}
	}

	// Used for uploads and slaps; it leaves the input field untouched.
	private boolean sendMessage(MultiUserChat chat, String message){
		return sendMessage(chat, message, false);
	}

	private boolean sendMessage(MultiUserChat chat, String message, boolean updateInput){
		// Empty text or no open room returns false silently; a lost connection returns false with
		// a toast.
		if(message.isEmpty() || chat == null){
    		return false;
    	}else if(!chatSession.getConnection().isConnected()){
			Toast.makeText(context, "You are not connected to the server", Toast.LENGTH_LONG).show();
			return false;
		}else {
			// The send button is swapped for the spinner while sending; showMediaButton restores
			// the idle state on success.
			sendButton.setVisibility(View.GONE);
			sendProgress.setVisibility(View.VISIBLE);
			try {
				// Every sent text is recorded in sentMessages before the send is attempted.
				sentMessages.add(message);
				chat.sendMessage(message);
				// Scrolls to the last row as it is at send time; the echoed message is appended
				// later by the message listener.
				messageList.setSelection(messageAdapter.getCount() - 1);
				if(updateInput) {
					messageInput.setText("");
				}
				showMediaButton();
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
			return true;
		}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.chat, menu);
    }

    // The drawer menu item closes the right drawer when it is open and opens navContainer
    // otherwise.
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result = false;
        switch(item.getItemId()){
            case R.id.menu_chat_navbar:
                if(drawerLayout.isDrawerOpen(Gravity.RIGHT)){
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                }else{
                    drawerLayout.openDrawer(navContainer);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    // Plays from the local media folder, using the last URL segment as the file name. If the file
    // is missing it downloads once and calls itself with download false, so a failed download ends
    // with a notice instead of looping.
    private void playAudio(String url, final MessageAdapter.MessageViewHolder holder, boolean download){
        String directory = AppUtils.getMediaDirectory(context, 2);
        String[] urlParts = url.split("/");
        String fileName = urlParts[urlParts.length - 1];
        String filePath = directory + "/" + fileName;
        if(new File(filePath).exists()){
            try {
                // A new MediaPlayer is created for each play; its completion handler releases it
                // through stopAudio.
                holder.player = new MediaPlayer();
                holder.player.setDataSource(filePath);
                holder.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        stopAudio(holder);
                    }
                });
                holder.player.prepare();
                holder.player.start();
                holder.audioLoading.setVisibility(View.GONE);
                holder.audioPlayButton.setVisibility(View.GONE);
                holder.audioStopButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(!download){
            AppUtils.showNotice(context, "There was a problem playing the audio, please try again");
        }else if(holder.audioLoading.getVisibility() == View.VISIBLE){
            AppUtils.showNotice(context, "Currently downloading, please wait...");
        }else{
            DownloadHelper.download(activity, url, directory, fileName, new DownloadHelper.Callback() {
                @Override
                public void onStart() {
                    holder.audioPlayButton.setVisibility(View.GONE);
                    holder.audioStopButton.setVisibility(View.GONE);
                    holder.audioLoading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onComplete(boolean success, String downloadedPath) {
                    holder.audioPlayButton.setVisibility(View.VISIBLE);
                    holder.audioStopButton.setVisibility(View.GONE);
                    holder.audioLoading.setVisibility(View.GONE);
                    playAudio(downloadedPath, holder, false);
                }
            });
        }
    }

    // Stops, resets and releases the row's player, clears its reference, and puts the play button
    // back.
    private void stopAudio(MessageAdapter.MessageViewHolder holder){
        if(holder.player != null){
            try {
                holder.player.stop();
                holder.player.reset();
                holder.player.release();
                holder.player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        holder.audioStopButton.setVisibility(View.GONE);
        holder.audioPlayButton.setVisibility(View.VISIBLE);
    }

    // Adapter over the fragment's messages list. Each row shows upload progress, a system or
    // subject row, or a received message with media or formatted text.
    public class MessageAdapter extends BaseAdapter{
        ArrayList<IncomingMessage> messages = new ArrayList<>();
        /**
         * Sender account resolved for the row being bound; it is reassigned on every getView.
         */
        User sender;
        String roomName = "";
		/**
		 * Maps each posted media URL to the file on this device that was uploaded for it.
		 */
		HashMap<String,String> localFiles = new HashMap<>();
		/**
		 * Holds the holder of the row most recently bound; click handlers read their own holder
		 * from view tags instead.
		 */
		MessageViewHolder viewHolder;

		public MessageAdapter(ArrayList<IncomingMessage> messages){
			this.messages = messages;
		}

        @Override
        public int getCount(){
            return messages.size();
        }

        @Override
        public Object getItem(int position){
            return messages.get(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

		public void cacheLocalFile(String uploadedFilePath, String sourceFilePath){
			localFiles.put(uploadedFilePath, sourceFilePath);
		}

        /**
         * The third argument is stored as the row's type; updateRoomHeader passes a colour string
         * there.
         */
        public void addMessage(String from, String to, String color){
            addMessageItem(from, to, color, "", "", false);
        }

        /**
         * Builds a visible row from the given fields, appends it, and refreshes the list.
         */
        public void addMessageItem(String from, String to, String type, String preview, String message, boolean delivered){
            IncomingMessage item = new IncomingMessage();
            item.setFrom(from);
            item.setTo(to);
            item.setType(type);
            item.setPreview(preview);
            item.setBody(message);
            item.setVisible(true);
            item.setDelivered(delivered);
            messages.add(item);
            notifyDataSetChanged();
        }

		/**
		 * The placeholder is a carbon, not visible, row. from holds the "Uploading …" label, to
		 * holds the placeholder id, priority holds the progress (starting at 0), and filePath
		 * holds the local file. getView draws it with a progress bar.
		 */
		public void addUploadPlaceholder(String filePath, String placeholderMessage, String placeholderMessageId){
			IncomingMessage item = new IncomingMessage();
			item.setFrom("Uploading \"" + placeholderMessage + "\"...");
			item.setTo(placeholderMessageId);
			item.setCarbon(true);
			item.setPriority(0);
			item.setFilePath(filePath);
			messages.add(item);
			notifyDataSetChanged();
		}

		/**
		 * Stores progress in the placeholder's priority. The list is refreshed even if no row
		 * matches.
		 */
		public void updateUploadProgress(String placeholderMessageId, int progress){
			IncomingMessage item = findMessageById(placeholderMessageId);
			if(item != null){
				item.setPriority(progress);
			}
			notifyDataSetChanged();
		}

		/**
		 * Linear scan returning the first row whose "to" field equals the id, or null.
		 */
		public IncomingMessage findMessageById(String to){
			for(IncomingMessage message : messages){
				if(message.getTo().equals(to)){
					return message;
				}
			}
			return null;
		}

		/**
		 * Removes every row with that id, not only the first. It refills the same list instance so
		 * the fragment's list stays in step.
		 */
		public void removeMessage(String messageId){
			ArrayList<IncomingMessage> newMessages = new ArrayList<>();
			for(IncomingMessage item : messages){
				if(!item.getTo().equals(messageId)){
					newMessages.add(item);
				}
			}
			messages.clear();
			messages.addAll(newMessages);
			notifyDataSetChanged();
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // Standard holder pattern: views are looked up once per inflated row and reused
            // through the tag.
            if(convertView == null){
                convertView = layoutInflater.inflate(R.layout.lv_messages_item, null);
                viewHolder = new MessageViewHolder();
                viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_messages_item);
                viewHolder.pictureContainer = (RelativeLayout) convertView.findViewById(R.id.rl_messages_picture_container);
                viewHolder.picture = (ImageView) convertView.findViewById(R.id.iv_messages_picture);
                viewHolder.pictureLoading = (ProgressBar) convertView.findViewById(R.id.pb_messages_picture_loading);
                viewHolder.fromText = (TextView) convertView.findViewById(R.id.tv_message_from);
                viewHolder.contentText = (TextView) convertView.findViewById(R.id.tv_message_content);
				viewHolder.webContent = (ConstrainedWebView) convertView.findViewById(R.id.cwv_message_content);
                viewHolder.audioContainer = (RelativeLayout) convertView.findViewById(R.id.rl_message_audio_container);
                viewHolder.audioPlayButton = (ImageView) convertView.findViewById(R.id.iv_message_audio_play);
                viewHolder.audioStopButton = (ImageView) convertView.findViewById(R.id.iv_message_audio_stop);
                viewHolder.audioLoading = (ProgressBar) convertView.findViewById(R.id.pb_message_audio_loading);
                viewHolder.imageContent = (ImageView) convertView.findViewById(R.id.iv_message_image);
                viewHolder.previewImage = (ImageView) convertView.findViewById(R.id.iv_message_preview);
				viewHolder.uploadProgress = (ProgressBar) convertView.findViewById(R.id.pb_message_upload_progress);
                viewHolder.contentContainer = (LinearLayout) convertView.findViewById(R.id.ll_content_container);
                viewHolder.fromText.setTypeface(AppUtils.getTypeface(context, "bold"));
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (MessageViewHolder) convertView.getTag();
            }
            IncomingMessage message = messages.get(position);
			viewHolder.message = message;
            // Theme colours are resolved by name. For example, theme "dark" gives
            // public_chat_item_text_color_theme_dark. chatTheme is reloaded from settings in
            // onResume.
            Integer textColor = context.getResources().getColor(getResources().getIdentifier("public_chat_item_text_color_theme_" + chatTheme, "color", getActivity().getPackageName()));
            Integer rowBackgroundOddColor = context.getResources().getColor(getResources().getIdentifier("public_chat_item_background_alternate_theme_" + chatTheme, "color", getActivity().getPackageName()));
            Integer linkColor = context.getResources().getColor(getResources().getIdentifier("public_chat_item_link_color_theme_" + chatTheme, "color", getActivity().getPackageName()));

			// Recycled rows may have shown a link preview, so it is hidden before binding.
			viewHolder.previewImage.setVisibility(View.GONE);

            // Rows are bound only while a room is set; otherwise the view is returned as it was.
            if (chatSession.getChatListener() != null){
                roomName = chatSession.getChatListener().getSortBy();
                // The sender nickname is the message's from with the room JID plus "/" removed. An
                // unknown sender gets a temporary account with no colour.
                final String menuUser = message.getFrom().replace(roomName + "/", "");
                sender = userStore.findAccountByName(menuUser);
                if(sender == null){
                    sender = new User(menuUser, null);
                }
                String senderColor = sender.getColor();
                // The sender's own colour is used for the text when it is set and is not the
                // string "null"; otherwise the theme text colour is used.
                Integer rowTextColor = (AppUtils.isNotEmpty(senderColor) && !senderColor.equals("null") ? Integer.valueOf(Color.parseColor(senderColor)) : textColor);
                // Even positions get the theme background and odd ones the alternate. For example,
                // position 4 is even because 4 & 1 is 0.
                Integer rowBackgroundColor = ((position & 1) == 0 ? Integer.valueOf(context.getResources().getColor(getResources().getIdentifier("public_chat_item_background_theme_" + chatTheme, "color", getActivity().getPackageName()))) : rowBackgroundOddColor);

                viewHolder.contentText.setTextColor(rowTextColor);
                viewHolder.contentText.setLinkTextColor(linkColor);
                // All content views start hidden, because recycled rows may carry an earlier row's
                // content.
                viewHolder.contentText.setVisibility(View.GONE);
				viewHolder.webContent.setVisibility(View.GONE);
				viewHolder.audioContainer.setVisibility(View.GONE);
                viewHolder.imageContent.setVisibility(View.GONE);
				viewHolder.uploadProgress.setVisibility(View.GONE);
				viewHolder.fromText.setTextColor(context.getResources().getColor(getResources().getIdentifier("public_chat_item_username_color_theme_" + chatTheme, "color", getActivity().getPackageName())));

                String showProfileImages = SessionState.getStringPreference(context, "pref_chat_show_profile_images", "always");
                RelativeLayout.LayoutParams contentLayoutParams  = (RelativeLayout.LayoutParams) viewHolder.contentContainer.getLayoutParams();

                // The avatar column shows when the setting is "always", or when it is "wifi" and
                // the app reports a network connection. Otherwise it hides and the content gets a
                // 10 px left margin.
                if(showProfileImages.equals("always") || (showProfileImages.equals("wifi") && app.isNetworkConnected())){
                    viewHolder.pictureContainer.setVisibility(View.VISIBLE);
                    viewHolder.picture.setVisibility(View.VISIBLE);

					// The avatar is loaded, and the margin set to 2 px, only when the stored
					// registration id equals "1".
					if(userStore.getRegistrationId().equals("1")) {
						imageLoader.displayImageWithStates(context,
								AppUtils.getImageUrl(context, sender.getUsername(), 150, avatarSeed),
								viewHolder.picture, viewHolder.pictureLoading, sender.getId(), "user");
						contentLayoutParams.setMargins(2, 0, 0, 0);
					}
                }else{
                    viewHolder.pictureContainer.setVisibility(View.GONE);
                    viewHolder.picture.setVisibility(View.GONE);

                    contentLayoutParams.setMargins(10, 0, 0, 0);
                }
                viewHolder.contentContainer.setLayoutParams(contentLayoutParams);
                viewHolder.fromText.setText(menuUser);
                viewHolder.fromText.setVisibility(View.VISIBLE);

                viewHolder.itemLayout.setBackgroundColor(rowBackgroundColor);

                // Rows built by addMessageItem are visible. Their own from text replaces the
                // nickname, and the layout tag is set to the message type, which the tap handlers
                // read as the name to mention.
                if (message.isVisible()) {
                    if (AppUtils.isNotEmpty(message.getFrom())) {
                        viewHolder.fromText.setText(message.getFrom());
                        viewHolder.fromText.setVisibility(View.VISIBLE);
                    }else{
                        viewHolder.fromText.setVisibility(View.GONE);
                    }

                    viewHolder.itemLayout.setTag(message.getType());
                    String messageContent = message.getBody();
                    if (AppUtils.isNotEmpty(messageContent)) {
						// Delivered rows are rendered as HTML in the web view; other rows go
						// through Html.fromHtml into the text view.
						if(message.isDelivered()){
							viewHolder.webContent.setVisibility(View.VISIBLE);
							viewHolder.webContent.loadData(messageContent, "text/html", "UTF-8");
							viewHolder.webContent.setTag(viewHolder);
							viewHolder.webContent.setOnTouchListener(new View.OnTouchListener(){

								// 0: idle, 1: pressed, 2: moved, 3: ignored
								private int touchState = 0;

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											if (touchState == 0)
												touchState = 1;
											else
												touchState = 3;
											break;

										case MotionEvent.ACTION_MOVE:
											if (touchState == 1 || touchState == 2)
												touchState = 2;
											else
												touchState = 3;
											break;

										case MotionEvent.ACTION_UP:
											if (touchState == 2)
												touchState = 0;
											else if (touchState == 2)
												touchState = 0;
											else {
												touchState = 0;
												String mentionUsername = ((MessageViewHolder)v.getTag()).itemLayout.getTag().toString();
												String inputContent = messageInput.getText().toString();
												inputContent = (AppUtils.isNotEmpty(inputContent) && !inputContent.endsWith(" ")
														? inputContent + " " : inputContent) + "@" + mentionUsername + " ";
												messageInput.setText(inputContent);
												if (messageInput.requestFocus()) {
													activity.getWindow().setSoftInputMode(
															WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
													messageInput.setSelection(messageInput.getText().length());
												}
											}
											break;

										default:
											touchState = 3;
									}
									return false;
								}
							});
						}else {
							viewHolder.contentText.setText(Html.fromHtml(message.getBody()));
							viewHolder.contentText.setVisibility(View.VISIBLE);
							viewHolder.contentText.setTag(viewHolder);
							viewHolder.contentText.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String mentionUsername = ((MessageViewHolder)v.getTag()).itemLayout.getTag().toString();
									String inputContent = messageInput.getText().toString();
									inputContent = (AppUtils.isNotEmpty(inputContent) && !inputContent.endsWith(" ")
											? inputContent + " " : inputContent) + "@" + mentionUsername + " ";
									messageInput.setText(inputContent);
									if (messageInput.requestFocus()) {
										activity.getWindow().setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
										messageInput.setSelection(messageInput.getText().length());
									}
								}
							});
						}
                    }else{
                        viewHolder.contentText.setVisibility(View.GONE);
                    }
                    // These rows show the picture column and load the message preview into it.
                    viewHolder.pictureContainer.setVisibility(View.VISIBLE);
                    viewHolder.picture.setVisibility(View.VISIBLE);

                    imageLoader.displayImageWithStates(context, message.getPreview(), viewHolder.picture, viewHolder.pictureLoading, null, null);
                } else if (message.isCarbon()) {
					viewHolder.fromText.setText(message.getFrom());
					viewHolder.fromText.setVisibility(View.VISIBLE);
					viewHolder.uploadProgress.setVisibility(View.VISIBLE);
					viewHolder.uploadProgress.setTag(message.getTo());
					viewHolder.uploadProgress.setProgress(message.getPriority());
					String mediaUrl = message.getFilePath();
					if(AppUtils.isNotEmpty(mediaUrl)){
						switch(AppUtils.getMediaType(mediaUrl)){
							case 3:
								viewHolder.imageContent.setVisibility(View.VISIBLE);
								imageLoader.displayImage(context, mediaUrl, viewHolder.imageContent, null);
								break;
							case 4:
								Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(mediaUrl, MediaStore.Images.Thumbnails.MINI_KIND);
								if(videoThumbnail != null){
									viewHolder.imageContent.setVisibility(View.VISIBLE);
									viewHolder.imageContent.setImageBitmap(videoThumbnail);
								}
								break;
							default:
								break;
						}
					}
				} else if (chatSession.getChatListener() != null) {
                    final String mediaUrl = message.getBody();

					String uploadDirectoryPath = AppUtils.getMetaDataString(activity, "MEDIA_UPLOAD_URL");

                    // Media is embedded when the body starts with the configured upload prefix and
                    // embeds are enabled, or when a cached local copy of that URL still exists.
                    if((AppUtils.isNotEmpty(uploadDirectoryPath) && mediaUrl.startsWith(uploadDirectoryPath)
							&& AppUtils.getBooleanPreference(context, SettingsGeneral.enableEmbedsPref))
							|| (localFiles.containsKey(mediaUrl) && new File(localFiles.get(mediaUrl)).exists())) {
						try {
							switch (AppUtils.getMediaType(mediaUrl)) {
								// Type 2 is handled as audio. Tapping the row stops playback if it
								// is playing, otherwise it plays, preferring the local copy over
								// downloading.
								case 2:
									if(localFiles.containsKey(mediaUrl) && new File(localFiles.get(mediaUrl)).exists()) {
										final String localFilePath = localFiles.get(mediaUrl);
										viewHolder.audioContainer.setVisibility(View.VISIBLE);
										viewHolder.audioPlayButton.setVisibility(View.VISIBLE);
										viewHolder.audioStopButton.setVisibility(View.GONE);

										viewHolder.audioContainer.setTag(viewHolder);
										viewHolder.audioContainer.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												MessageViewHolder viewHolder = (MessageViewHolder) v.getTag();
												if (viewHolder.player != null && viewHolder.player.isPlaying()) {
													stopAudio(viewHolder);
												} else {
													playAudio(localFilePath, viewHolder, true);
												}
											}
										});
									}else{
										viewHolder.audioContainer.setVisibility(View.VISIBLE);
										viewHolder.audioPlayButton.setVisibility(View.VISIBLE);
										viewHolder.audioStopButton.setVisibility(View.GONE);

										viewHolder.audioContainer.setTag(viewHolder);
										viewHolder.audioContainer.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												MessageViewHolder viewHolder = (MessageViewHolder) v.getTag();
												if (viewHolder.player != null && viewHolder.player.isPlaying()) {
													stopAudio(viewHolder);
												} else {
													playAudio(mediaUrl, viewHolder, true);
												}
											}
										});
									}
                                    break;
                                // Type 3 is handled as an image, shown from the local copy when
                                // present. Tapping opens it full screen.
                                case 3:
									if(localFiles.containsKey(mediaUrl) && new File(localFiles.get(mediaUrl)).exists()) {
										final String localFilePath = localFiles.get(mediaUrl);
										viewHolder.imageContent.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent fullscreen = new Intent(context, MediaFullscreen.class);
												fullscreen.putExtra(MediaFullscreen.EXTRA_MEDIA_FILE_URL, localFilePath);
												getActivity().startActivity(fullscreen);
											}
										});
										imageLoader.displayImage(context, localFilePath, viewHolder.imageContent, null);
									}else {
										viewHolder.imageContent.setVisibility(View.VISIBLE);
										viewHolder.imageContent.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent fullscreen = new Intent(context, MediaFullscreen.class);
												fullscreen.putExtra(MediaFullscreen.EXTRA_MEDIA_FILE_URL, mediaUrl);
												getActivity().startActivity(fullscreen);
											}
										});
										imageLoader.displayImage(context, mediaUrl, viewHolder.imageContent, null);
									}
                                    break;
                                // Type 4 is handled as video. The local copy gives a real
                                // thumbnail; otherwise a fixed remote icon stands in, and a tap
                                // opens the URL full screen.
                                case 4:
                                    viewHolder.imageContent.setVisibility(View.VISIBLE);
									if(localFiles.containsKey(mediaUrl) && new File(localFiles.get(mediaUrl)).exists()) {
										final String localFilePath = localFiles.get(mediaUrl);
										viewHolder.imageContent.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent fullscreen = new Intent(context, MediaFullscreen.class);
												fullscreen.putExtra(MediaFullscreen.EXTRA_MEDIA_FILE_URL, localFilePath);
												getActivity().startActivity(fullscreen);
											}
										});
										Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(localFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
										viewHolder.imageContent.setImageBitmap(videoThumbnail);
									}else {
										viewHolder.imageContent.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent fullscreen = new Intent(context, MediaFullscreen.class);
												fullscreen.putExtra(MediaFullscreen.EXTRA_MEDIA_FILE_URL, mediaUrl);
												getActivity().startActivity(fullscreen);
											}
										});
										imageLoader.displayImage(context, "https://cdn0.iconfinder.com/data/icons/glyphpack/53/video-128.png", viewHolder.imageContent, null);
									}
                                    break;
                                default:
                                    break;
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        // Plain text path. The text view is shown and an image preview may be
                        // added.
                        viewHolder.contentText.setVisibility(View.VISIBLE);

                        String showImages = SessionState.getStringPreference(context, "pref_chat_show_images", "always");
                        if (showImages.equals("always") || (showImages.equals("wifi") && app.isNetworkConnected())) {

                            // The first http or https URL in the body is loaded with Glide into
                            // the preview slot when the body also contains .gif, .jpg, .png or
                            // .jpeg followed by "?" or the end. The extension test runs on the
                            // whole body.
                            Pattern pattern = Pattern.compile("((https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])");
                            String patternString = "(\\.gif|\\.jpg|\\.png|\\.jpeg)(\\?|$)";
                            Matcher matcher = pattern.matcher(mediaUrl);
                            if (matcher.find()) {
                                Pattern imagePattern = Pattern.compile(patternString);
                                Matcher imageMatcher = imagePattern.matcher(mediaUrl);
                                if (imageMatcher.find()) {
                                    try {
                                        URL aURL = new URL(matcher.group(0));
                                        com.bumptech.glide.Glide.with(context).load(aURL).into(viewHolder.previewImage);
                                        viewHolder.previewImage.setVisibility(View.VISIBLE);
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

						// The body is escaped and given its markup by formatMessageText; the
						// result is rendered below.
						final String messageBody = formatMessageText(message, mediaUrl);

						viewHolder.contentText.setText(
								Html.fromHtml(messageBody, null,
								new Html.TagHandler() {
									@Override
									public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
										if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
											applyStrikethrough(opening, output);
										}
									}
								}), TextView.BufferType.SPANNABLE);

						// Mentions of the current user, by someone else, get the theme's mentioned
						// background.
						if (messageBody.contains("@" + currentUser.getUsername()) && !menuUser.equals(currentUser.getUsername())) {
							Integer mentionBackgroundColor = context.getResources().getColor(getResources().getIdentifier("public_chat_item_background_mentioned_theme_" + chatTheme, "color", getActivity().getPackageName()));
							viewHolder.itemLayout.setBackgroundColor(mentionBackgroundColor);
						}

						// The sender nickname becomes the layout tag, which the tap and long-press
						// handlers below read.
						viewHolder.itemLayout.setTag(menuUser);
					}

					messageCounter = messageCounter + 1;

					viewHolder.contentText.setTag(viewHolder);
					viewHolder.contentText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MessageViewHolder viewHolder = (MessageViewHolder) v.getTag();
							IncomingMessage message = viewHolder.message;
							// For spoiler rows, a tap flips the forwarded flag and redraws, which
							// formatMessageText treats as revealing or hiding the hidden text. For
							// other rows, a tap appends an "@" mention.
							if (message.isSpoiler()) {
								message.setForwarded(!message.isForwarded());
								messageAdapter.notifyDataSetChanged();
							} else {
								String mentionUsername = viewHolder.itemLayout.getTag().toString();
								String inputContent = messageInput.getText().toString();
								inputContent = (AppUtils.isNotEmpty(inputContent) && !inputContent.endsWith(" ")
										? inputContent + " " : inputContent) + "@" + mentionUsername + " ";
								messageInput.setText(inputContent);
								if (messageInput.requestFocus()) {
									activity.getWindow().setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
									messageInput.setSelection(messageInput.getText().length());
								}
							}
						}
					});

					convertView.setOnClickListener(new View.OnClickListener() {
						@SuppressLint("SetTextI18n")
						@Override
						public void onClick(View v) {
							// A tap anywhere on the row appends "@" plus the sender nickname,
							// adding a space first if the input does not end in one.
							String mentionUsername = ((MessageViewHolder) v.getTag()).itemLayout.getTag().toString();
							String inputContent = messageInput.getText().toString();
							inputContent = (AppUtils.isNotEmpty(inputContent) && !inputContent.endsWith(" ")
									? inputContent + " " : inputContent) + "@" + mentionUsername + " ";
							messageInput.setText(inputContent);
							if (messageInput.requestFocus()) {
								activity.getWindow().setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								messageInput.setSelection(messageInput.getText().length());
							}
						}
					});

					convertView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							RelativeLayout itemLayout = (RelativeLayout) v.findViewById(R.id.rl_messages_item);
							String menuUser = itemLayout.getTag().toString();
							showUserMenu(menuUser);
							return false;
						}
					});
                }
            }
            return convertView;
        }

		/**
		 * Escapes "<" and ">", decodes entities with Html.fromHtml and escapes again, so
		 * "a&amp;b<c" ends as "a&b&lt;c" with no raw tags left. It then applies the markup rules
		 * until the text stops changing, then the slash commands and mention colouring.
		 */
		private String formatMessageText(IncomingMessage message, String messageText){
			String messageContent = messageText
					.replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;");
			String messageBody = "";
			messageBody = Html.fromHtml(messageContent).toString();

			messageContent = messageBody
					.replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;");

			// Apply the markup repeatedly until the text no longer changes
			String previousContent = "";
			while(!previousContent.equals(messageContent)){
				String tagBuffer;
				// Text starting with "##" gets no inline markup.
				if(messageContent.startsWith("##")){
					tagBuffer = messageContent;
				}else {
					// The rules are greedy and run in order: _x_ (at the start or after a space)
					// becomes underline, ~~x~~ strike, **x** bold and *x* italic. For example,
					// "**hi**" becomes "<b>hi</b>", and the next pass sees no change and stops.
					tagBuffer = messageContent
							.replaceAll("(^| )_(.*)_", "$1<u>$2</u>")
							.replaceAll("~~(.*)~~", "<strike>$1</strike>")
							.replaceAll("\\*\\*(.*)\\*\\*", "<b>$1</b>")
							.replaceAll("\\*(.*)\\*", "<i>$1</i>");

					// $$x$$ marks the message as a spoiler. Unless it is revealed (forwarded flag
					// set), each pair becomes a bold italic "[SPOILER]" label; when revealed, the
					// markers are simply removed.
					if(tagBuffer.matches("(.*)\\$\\$(.*)\\$\\$(.*)")){
						message.setSpoiler(true);
						if(!message.isForwarded()) {
							tagBuffer = tagBuffer.replaceAll("\\$\\$(.*?)\\$\\$", "<b><i>[SPOILER]</i></b>");
						}else{
							tagBuffer = tagBuffer.replaceAll("\\$\\$(.*?)\\$\\$", "$1");
						}
					}
				}

				previousContent = messageContent;
				// "/backward " is stripped and the rest reversed, so "/backward abc" becomes
				// "cba". The next pass sees no change and stops.
				if(tagBuffer.matches("^/backward (.*)")){
					messageContent = tagBuffer.replaceAll("^/backward (.*)", "$1");
					messageContent = new StringBuilder(messageContent).reverse().toString();
				}else{
					messageContent = tagBuffer;
				}
			}
			// The specific commands are matched before the generic "/word rest" rule. Their output
			// starts with "<", so the generic rule no longer matches them. For example, "/wave
			// all" becomes "*wave all*" in bold italic.
			messageBody = messageContent
					.replaceAll("^/me (.*)", "<i><b>*$1*</b></i>")
					.replaceAll("^/whisper (.*)", "<i><font color=\"#888888\">$1</font></i>")
					.replaceAll("^/slap (.*)", "<i><font color=\"#888888\">*slaps $1 with a big wet fish*</font></i>")
					.replaceAll("^/small (.*)", "<small>$1</small>")
					.replaceAll("^/([A-Za-z]+) (.*)", "<i><b>*$1 $2*</b></i>")
					.replaceAll(
							"(@[a-zA-Z0-9_]+)",
							"<font color=\""
									+ String.format("#%06X",
									(0xFFFFFF & context.getResources().getColor(getResources().getIdentifier("public_chat_item_mention_color_theme_" + chatTheme, "color", getActivity().getPackageName()))))
									+ "\"><b>$1</b></font>");
			return messageBody;
		}

        /**
         * On an opening tag, a zero-length marker span is placed at the current end. On the
         * closing tag, the latest marker is replaced by a real strikethrough from its start to the
         * end, if that range is non-empty. For example, "x<s>ab</s>" strikes 1 to 3.
         */
        private void applyStrikethrough(boolean opening, Editable output){
            int len = output.length();
            if (opening) {
                output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = findStrikethroughSpan(output, StrikethroughSpan.class);
                int where = output.getSpanStart(obj);
                output.removeSpan(obj);
                if (where != len) {
                    output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        /**
         * Scans from the last span backwards, so the most recently opened marker is returned. It
         * returns null when there is none.
         */
        private Object findStrikethroughSpan(Editable output, Class kind) {
            Object[] objs = output.getSpans(0, output.length(), kind);
            if (objs.length == 0) {
                return null;
            } else {
                for (int i = objs.length; i > 0; i--) {
                    if (output.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                        return objs[i - 1];
                    }
                }
                return null;
            }
        }

        /**
         * Per-row views and state. message is the row's message, read by click handlers through
         * view tags, and player is the row's current audio player or null.
         */
        public class MessageViewHolder{
			IncomingMessage message;
            RelativeLayout itemLayout;
            RelativeLayout pictureContainer;
            ImageView picture;
            ProgressBar pictureLoading;
            TextView fromText;
            TextView contentText;
			ConstrainedWebView webContent;
            RelativeLayout audioContainer;
            LinearLayout contentContainer;
            ImageView audioPlayButton;
            ImageView audioStopButton;
            ImageView previewImage;
            ProgressBar audioLoading;
            ImageView imageContent;
			ProgressBar uploadProgress;
            MediaPlayer player;
        }
    }

    // Private fields are still read and written by the outer class, which Java allows for nested
    // classes. domainSuffix starts as "" so the replace calls that use it never receive null.
    class ServerConfig{
        private String host;
        private String port;
        private String address;
        private String conferenceName;
        private String domainSuffix = "";
    }

    // Mention, Slap and View Profile are always offered. For other users, Private Message and
    // Ignore or Unignore are added, and Kick and Ban are added when the current user is verified
    // or premium and the target is neither, or is unknown.
    private void showUserMenu(final String username){
        ArrayList<String> menuListValues = new ArrayList<>();
        menuListValues.add(mentionLabel);
        menuListValues.add(slapLabel);
        menuListValues.add(viewProfileLabel);

        User userAccount = userStore.findAccountByName(username);

        if(!username.equals(currentUser.getUsername())){
            menuListValues.add(privateMessageLabel);

            if(isIgnored(username)){
                menuListValues.add(unignoreLabel);
            }else{
                menuListValues.add(ignoreLabel);
            }

            if((currentUser.isVerified() || currentUser.isPremium())
					&& (userAccount == null || (!userAccount.isVerified() && !userAccount.isPremium()))){
                menuListValues.add(kickLabel);
                menuListValues.add(banLabel);
            }
        }

        final String[] menuList = menuListValues.toArray(new String[menuListValues.size()]);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(username);
        dialog.setItems(menuList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int selected){
                // The switch on the chosen label only compiles because every label field is a
                // compile-time constant.
                switch(menuList[selected]){
                    case mentionLabel:
                        String messageContent = messageInput.getText().toString();
                        messageContent = (AppUtils.isNotEmpty(messageContent) && !messageContent.endsWith(" ")
								? messageContent + " " : messageContent) + "@" + username + " ";
                        messageInput.setText(messageContent);
                        if(messageInput.requestFocus()){
                            getActivity().getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            messageInput.setSelection(messageInput.getText().length());
                        }
                        break;
                    case slapLabel:
						// Sends "/slap @name", which formatMessageText renders as the fish line
						// with the mention coloured.
						sendMessage(chatSession.getMucChat(), "/slap @" + username);
                        break;
                    case viewProfileLabel:
						if(AppUtils.isNotEmpty(username)){
							// No profile is opened for an empty name or for "anonymous".
							if(!username.equalsIgnoreCase("anonymous")){
								Intent profileView = new Intent(context, ProfileDetails.class);
								profileView.putExtra("USER_USERNAME", username);
								startActivity(profileView);
                            }
                        }
                        break;
                    case privateMessageLabel:
						if(!AppUtils.isNotEmpty(username)){
							AppUtils.showToast(context, "There was a problem opening this user's messages, please try again", Toast.LENGTH_LONG);
                        }else{
                            Intent messageUser = new Intent(context, PrivateMessages.class);
                            messageUser.putExtra("conversant_username", username);
                            // Existing conversation ids are added when one is stored for that
                            // username; otherwise only the username is passed.
                            Conversation conversation = conversationStore.getConversationByUsername(username);
                            if(conversation != null) {
                                messageUser.putExtra("conversant_id", conversation.getOpposite());
                                messageUser.putExtra("conversation_identifier", conversation.getIdentifier());
                            }
                            messageUser.putExtra("source_type", "activity");
                            startActivity(messageUser);
                        }
                        break;
                    case ignoreLabel:
                        ignoreUser(username);
                        break;
                    case unignoreLabel:
                        unignoreUser(username);
                        break;
                    case kickLabel:
                        showKickDialog(username);
                        break;
                    case banLabel:
                        showBanDialog(username);
                        break;
                    default:
                        break;
                }
				// The right drawer is closed after any choice.
				drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        AlertDialog dialogBox = dialog.create();
        dialogBox.show();
    }

    // The Kick button is given a null listener and then rebound in onShow, so an empty reason
    // keeps the dialog open instead of dismissing it. The username travels on the text field's
    // tag.
    private void showKickDialog(final String username){
        View dialogView = layoutInflater.inflate(R.layout.dialog_edit_text_multiline, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.et_text);
        editText.setTag(username);

        final AlertDialog.Builder dialogBox = new AlertDialog.Builder(context);
        dialogBox.setTitle("Kicking " + username);
        dialogBox.setMessage("Enter your reason for kicking " + username);
        dialogBox.setView(dialogView);

        dialogBox.setPositiveButton("Kick", null);
        dialogBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = dialogBox.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button multiLineDialogButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                multiLineDialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            String username = editText.getTag().toString();
                            String reason = editText.getText().toString().trim();
                            if (!reason.isEmpty()) {
                                try {
                                    // Kicks by room nickname with the trimmed reason; the dialog
                                    // closes whether or not the kick succeeds.
                                    chatSession.getMucChat().kickParticipant(username, reason);
                                    Toast.makeText(context, "Kicked " + username, Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Could not kick " + username, Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                            } else {
                                Toast.makeText(context, "Please enter your reason for kicking " + username, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
		dialog.show();
    }

    // Same keep-open pattern as the kick dialog, but the ban targets a JID built as username "@"
    // the configured host.
    private void showBanDialog(final String username){
        View dialogView = layoutInflater.inflate(R.layout.dialog_edit_text_multiline, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.et_text);
        editText.setTag(username);

        final AlertDialog.Builder dialogBox = new AlertDialog.Builder(context);
        dialogBox.setTitle("Banning " + username);
        dialogBox.setMessage("Enter your reason for banning " + username);
        dialogBox.setView(dialogView);

        dialogBox.setPositiveButton("Ban", null);
        dialogBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = dialogBox.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button multiLineDialogButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                multiLineDialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String username = editText.getTag().toString();
                        String bannedName = username + "@" + serverConfig.host;
                        String reason = editText.getText().toString().trim();
                        if (!reason.isEmpty()) {
                            try {
                                chatSession.getMucChat().banUser(bannedName, reason);
                                Toast.makeText(context, "Banned " + username, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(context, "Could not ban " + username, Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        } else {
                            Toast.makeText(context, "Please enter your reason for banning " + username, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
		dialog.show();
    }

    // Ignoring and unignoring both go through setIgnored with a flag.
    private boolean ignoreUser(final String username){
        return setIgnored(username, true);
    }

    private boolean unignoreUser(final String username){
        return setIgnored(username, false);
    }

    private boolean setIgnored(String username, boolean isIgnored){
        // The blocked JID is the occupant JID: room nickname, domain suffix, "/", then the
        // username.
        String blockedJid = chatSession.getNickname() + serverConfig.domainSuffix + "/" + username;
        return chatSession.setIgnored(blockedJid, isIgnored);
    }

    // Checks the same occupant JID that setIgnored builds.
    private boolean isIgnored(String username){
		return chatSession.isIgnored(chatSession.getNickname() + serverConfig.domainSuffix + "/" + username);
    }

	// The dialog is built once and reused. Each swatch's tag holds its colour string, and any
	// dismissal, including back, saves the current pendingColour through the dismiss listener.
	private void showBasicColourPicker(){
		if(colourPickerDialog == null){
			View dialogView = layoutInflater.inflate(R.layout.dialog_colour_picker_simple, null);
			((ImageView) dialogView.findViewById(R.id.iv_colour_black)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingColour = (String) v.getTag();
					colourPickerDialog.dismiss();
				}
			});
			((ImageView) dialogView.findViewById(R.id.iv_colour_red)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingColour = (String) v.getTag();
					colourPickerDialog.dismiss();
				}
			});
			((ImageView) dialogView.findViewById(R.id.iv_colour_green)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingColour = (String) v.getTag();
					colourPickerDialog.dismiss();
				}
			});
			((ImageView) dialogView.findViewById(R.id.iv_colour_orange)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingColour = (String) v.getTag();
					colourPickerDialog.dismiss();
				}
			});
			((ImageView) dialogView.findViewById(R.id.iv_colour_blue)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingColour = (String) v.getTag();
					colourPickerDialog.dismiss();
				}
			});
			AlertDialog.Builder colourDialog = new AlertDialog.Builder(context);
			colourDialog.setView(dialogView);
			colourPickerDialog = colourDialog.create();
			colourPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					saveColour(pendingColour);
				}
			});
		}
		if(colourPickerDialog != null){
			colourPickerDialog.show();
		}
	}

    // Starts the free-form picker at the current colour, or black when none parses. Each change
    // updates pendingColour as "#RRGGBB", and only Save stores it.
    private void showRainbowColourPicker(){
        int aColour = Color.BLACK;
        try {
            String hexCode = currentUser.getColor();
            if (AppUtils.isNotEmpty(hexCode) && !hexCode.equals("null")) {
                aColour = Color.parseColor(hexCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        afzkl.development.colorpickerview.dialog.ColorPickerDialog colourDialog = new afzkl.development.colorpickerview.dialog.ColorPickerDialog(context, aColour, new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                pendingColour = String.format("#%06X", (0xFFFFFF & color));
            }
        });

        colourDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                saveColour(pendingColour);
            }
        });
        colourDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        });

        colourDialog.show();
    }

    // The local swatch takes pendingColour at once, before the server replies. On a successful
    // reply the colour is stored on currentUser and on the cached account with the same name.
    private void saveColour(String colour){
        applyColour(pendingColour);
        app.getServerApi().setChatColor(getActivity(), colour, new ApiCallback() {
            @Override
            public void onResponse(String endpoint, JSONObject json, String error) {
                if (error != null && !error.isEmpty()) {
                    Log.e("saveUserColour()", error);
                    AppUtils.showToast(context, "Could not save your new chat colour", Toast.LENGTH_LONG);
                } else if (json != null) {
                    try {
                        currentUser.setColor(pendingColour);
                        userStore.findAccountByName(currentUser.getUsername()).setColor(pendingColour);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // Switches the home screen to screen 0, if the home screen exists.
    private void openHomeTab(){
        Home home = app.getHome();
        if(home != null){
            home.showScreen(0);
        }
    }

    // Back closes the open right drawer first; otherwise it goes to the home tab.
    public void handleBackPress(){
        if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)){
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }else{
            openHomeTab();
        }
    }

    // Hides the chat area and the users tab, then switches to the rooms tab. The guard checks
    // usersNavButton, and setupNavigation sets both buttons together.
    private void hideChatView(){
        if(chatContainer != null){
            chatContainer.setVisibility(View.GONE);
        }
        if(usersNavButton != null) {
            usersNavButton.setVisibility(View.GONE);
        }
        if(usersNavButton != null) {
            roomsNavButton.performClick();
        }
    }

    // Reveals the chat area and the users tab, then clicks the rooms tab button and resets the
    // input buttons to idle.
    private void showChatView(){
        if(chatContainer != null){
            chatContainer.setVisibility(View.VISIBLE);
        }
        if(usersNavButton != null) {
            usersNavButton.setVisibility(View.VISIBLE);
        }
        if(roomsNavButton != null) {
            roomsNavButton.performClick();
        }
        showMediaButton();
    }

    // viewFrom is stored as the row's "to" and highlight as its delivered flag, so a highlighted
    // row is rendered as HTML in the web view.
    public void addMessage(String viewFrom, String viewMessage, boolean highlight){
        addMessageDetails("", viewFrom, "", "", viewMessage, highlight);
    }

    // Does nothing until initViews has created the adapter.
    public void addMessageDetails(String aFrom, String aTo, String aType, String aPreview, String aMessage, boolean delivered){
        if(messageAdapter != null) {
            messageAdapter.addMessageItem(aFrom, aTo, aType, aPreview, aMessage, delivered);
        }
    }

	// Sets the header without adding a subject row, as done at join time.
	private void setRoomSubject(ChatRoom roomAccount, String subject){
		updateRoomHeader(roomAccount, subject, false);
	}

	// Stores the subject on the room, shows it in the header, and shows the indicator only for a
	// non-empty subject. When the flag is true, it also appends the subject as a row with
	// "#A00A00" as its type.
	private void updateRoomHeader(ChatRoom roomAccount, String subject, boolean loadFromPreferences){
		roomAccount.setSubject(subject);
		roomSubjectText.setText(roomAccount.getSubject());
		subjectIndicator.setVisibility((AppUtils.isNotEmpty(subject) ? View.VISIBLE : View.GONE));

		if(loadFromPreferences) {
			messageAdapter.addMessage(roomAccount.getSubject(), "", "#A00A00");
		}
	}

    private void showSubject(){
        roomSubjectText.setVisibility(View.VISIBLE);
    }

    private void hideSubject(){
        roomSubjectText.setVisibility(View.GONE);
    }

    // Toggles only when a subject exists; the arrow points up while the subject is shown and down
    // while it is hidden.
    private void toggleSubject(){
        if(AppUtils.isNotEmpty(roomSubjectText.getText().toString())) {
            if (roomSubjectText.getVisibility() == View.VISIBLE) {
                hideSubject();
            } else {
                showSubject();
            }
            subjectIndicator.setImageDrawable(resources.getDrawable((roomSubjectText.getVisibility() == View.VISIBLE
                    ? R.drawable.icon_arrow_up_white_small : R.drawable.icon_arrow_down_white_small)));
        }
    }

    // All three buttons get null listeners and are rebound in onShow, so Record and Playback do
    // not close the dialog. Cancelling deletes the recording.
    private void showRecordDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Record audio");
        dialog.setMessage("Hold the \"Record\" button below to record audio");
        dialog.setPositiveButton("Send", null);
        dialog.setNeutralButton("Record", null);
        dialog.setNegativeButton("Playback", null);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deleteRecording();
            }
        });
        final AlertDialog audioDialog = dialog.create();
        audioDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button sendButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(AppUtils.isNotEmpty(recordingPath)){
                            uploadRecording(recordingPath);
                            audioDialog.dismiss();
                        }else{
                            AppUtils.showToast(context, "No recording found", Toast.LENGTH_LONG);
                        }
                    }
                });

                Button recordButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEUTRAL);
                // Lifting the finger while recording stops it and consumes the event. A long press
                // starts recording, and a short tap only shows a hint.
                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_UP:
                                if(isRecording){
                                    view.setPressed(false);
                                    stopRecording();
                                    return true;
                                }
                                break;
                        }
                        return false;
                    }
                });
				recordButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showRecordHint();
					}
				});
                recordButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        startRecording();
                        return true;
                    }
                });

                Button playbackButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                playbackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String message = "";
                        if(AppUtils.isNotEmpty(recordingPath)) {
                            if(new File(recordingPath).exists()) {
                                try {
                                    // MediaPlayer.create returns null when it cannot open the
                                    // file; the resulting exception is caught and reported as a
                                    // playback problem.
                                    mediaPlayer = MediaPlayer.create(context, Uri.parse(recordingPath));
                                    mediaPlayer.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    message = "There was a problem playing your recording, please try again";
                                }
                            }else{
                                message = "No recording found";
                            }
                        }else{
                            message = "No recording found";
                        }
                        if(AppUtils.isNotEmpty(message)) {
                            AppUtils.showToast(context, message, Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        });
        audioDialog.show();
    }

	private void showRecordHint(){
		AppUtils.showToast(context, "Hold the \"Record\" button to record audio", Toast.LENGTH_SHORT);
	}

    // The file goes in the type-2 media folder, named by an md5 of the user id plus a timestamp.
    // Setup errors are only logged and isRecording stays true.
    private void startRecording(){
		AppUtils.showToast(context, "Recording...", Toast.LENGTH_SHORT);

        isRecording = true;
        recordingPath = AppUtils.getMediaDirectory(context, 2);
        recordingPath = recordingPath + "/" + AppUtils.md5(currentUser.getId() + AppUtils.getFileTimestamp()) + ".mp3";

        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(outputFormat);
            mediaRecorder.setOutputFile(recordingPath);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.prepare();
            mediaRecorder.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Clears the flag, then stops, resets and releases the recorder. MediaRecorder.stop throws
    // when no valid audio was captured, and that exception is caught here.
    private void stopRecording(){
		AppUtils.showToast(context, "Recording finished", Toast.LENGTH_SHORT);

        isRecording = false;
        if(mediaRecorder != null) {
            try {
                mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();
	            mediaRecorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Deletes the file if it exists and always clears the path, so Send and Playback then report
    // that no recording was found.
    private void deleteRecording(){
        if(AppUtils.isNotEmpty(recordingPath)){
            File file = new File(recordingPath);
            if(file.exists()){
                file.delete();
            }
        }
        recordingPath = "";
    }

	// Remembers the current room so the shared upload listener posts the URL only there.
	private void uploadRecording(String filePath){
		AppUtils.showToast(context, "Uploading your recording...", Toast.LENGTH_SHORT);
		uploadRoom = chatSession.getMucChat().getRoom();

		UploadHelper.uploadFileWithPolicy(activity, filePath, uploadListener);
	}

	@Override
	public void onStart(){
		super.onStart();
		// The screen is visible again, so earlier mentions count as read.
		readMarker = unreadCount;
	}

    @Override
    public void onPause(){
        super.onPause();

        if(adBanner != null){
            try {
                adBanner.pause();
            }catch(Exception e) {
                AppUtils.showToastIfNotEmpty(context, null, e, Toast.LENGTH_LONG);
            }
        }
        // Reports the fragment as inactive; onResume reports it active again.
        AppUtils.trackActivityState(activity, this.getClass().getName(), false);
    }

    @Override
    public void onResume(){
        super.onResume();

        readMarker = unreadCount;
        // The theme is reloaded on every resume; the adapter refresh below redraws the rows with
        // it.
        chatTheme = SessionState.getStringPreference(context, "pref_chat_theme", "dark");

        app.getServerApi().getSubscriberUsernames(activity, new ApiCallback() {
            @Override
            public void onResponse(String endpoint, JSONObject json, String error) {
                super.onResponse(endpoint, json, error);
                String errorMessage = "";
                if(AppUtils.isNotEmpty(error)){
                    errorMessage = getResources().getString(R.string.problem_connecting_to_server);
                }else{
                    if (json != null) {
                        try {
                            JSONObject jsonData = json.getJSONObject("data");
                            if (jsonData != null) {
                                // Each entry under "data" carries type, color and username.
                                // Unknown users get a new cached account, and colours equal to the
                                // string "null" are skipped.
                                Iterator<String> keys = jsonData.keys();

                                while (keys.hasNext() ) {
                                    String key = keys.next();
                                    JSONObject jsonObject = jsonData.getJSONObject(key);

                                    String type = jsonObject.getString("type");
                                    String color = jsonObject.getString("color");
                                    String userName = jsonObject.getString("username");
                                    User userAccount = userStore.findAccountByName(userName);
                                    if(userAccount == null){
                                        userAccount = new User(userName, null);
                                        userStore.addAccount(userAccount);
                                    }
                                    userAccount.setSubscriptionType(type);
                                    if(color != null && !color.equals("null")) {
                                        userAccount.setColor(color);
                                    }
                                    // The current user's colour is copied and applied without the
                                    // "null" check; applyColour ignores "null" itself.
                                    if(currentUser.getUsername().equals(userName)){
                                        currentUser.setColor(color);
                                        applyColour(color);
                                    }
                                }
                            } else {
                                errorMessage = getResources().getString(R.string.problem_connecting_to_server);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = getResources().getString(R.string.problem_connecting_to_server);
                        }
                    } else {
                        errorMessage = getResources().getString(R.string.problem_connecting_to_server);
                    }
                }

                if(AppUtils.isNotEmpty(errorMessage)){
                    AppUtils.showToast(context, errorMessage, Toast.LENGTH_LONG);
                }
            }
        });

        if(messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }

        if(adBanner != null){
            try {
                adBanner.resume();
            }catch(Exception e) {
                AppUtils.showToastIfNotEmpty(context, null, e, Toast.LENGTH_LONG);
            }
        }

        AppUtils.trackActivityState(activity, this.getClass().getName(), true);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

		// Leaves any open room, which removes its listeners, before the ad and session state are
		// torn down.
		if(chatSession.getMucChat() != null) {
	        leaveRoom();
        }

		if(adBanner != null){
			try {
				adBanner.destroy();
			}catch(Exception e) {
				AppUtils.showToastIfNotEmpty(context, null, e, Toast.LENGTH_LONG);
			}
		}
		app.clearSessionState();
		// Uses the same event type, name and class-name key as the registration in onCreateView.
		AppUtils.unregisterEventListener(context, "chat", "change-color", this.getClass().getName());
    }
}
