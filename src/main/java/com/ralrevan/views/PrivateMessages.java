/*
 * Shows one private conversation. It reads the other user from the intent extras and fills a list
 * from the local message store. It fetches newer or older messages from the server and saves them
 * on a background thread, then reloads the list from the store. Sending writes a message to the
 * store and the list at once, posts it, then stores the server's copy. Recorded audio and captured
 * media are uploaded through one shared listener, and the resulting URL is sent as a text message.
 * The loading flag lets only one fetch run at a time, and conversantId and conversationIdentifier
 * can be filled in later by a profile lookup, a saved message or a sent reply.
 */
package com.ralrevan.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.adapters.MessageAdapter;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.api.ApiService;
import com.ralrevan.core.AppDataPreferences;
import com.ralrevan.core.SessionState;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.RalreVanDatabaseHelper;
import com.ralrevan.core.UploadHelper;
import com.ralrevan.models.ChatMessage;
import com.ralrevan.models.Conversation;
import com.ralrevan.models.User;
import com.ralrevan.models.UserProfile;
import com.ralrevan.services.NetworkEventHandlerServiceReceiver;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Screen for a single chat with one other user, opened from another activity, a notification or an
 * external source; the source only changes whether the action bar shows an up arrow.
 */
@SuppressLint("InflateParams")
public class PrivateMessages extends ActionBarActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
     */
    public static PrivateMessages instance = null;

    Activity activity;
    Context context;

    RalreVan app;
    RalreVanDatabaseHelper messageStore;
    ApiService apiClient;
    SessionState session;
    AppDataPreferences preferences;

    ListView messageList;
    MessageAdapter adapter;

    /**
     * Backing list shared with the adapter. reloadMessages clears and refills it from the store,
     * and sendMessage appends to it directly, so the adapter must be notified after either change.
     */
    ArrayList<ChatMessage> messages = new ArrayList<>();

    EditText messageInput;
    ImageView toggleMediaButton;
    ImageView sendButton;
    LinearLayout mediaButtonsLayout;
    ImageButton captureAudioButton;
    ImageButton captureMediaButton;
    ImageButton scrollToBottomButton;
    Button loadMoreButton;
    ProgressBar sendingProgress;

    Resources resources;
    ActionBar actionBar;

    MediaPlayer player;
    UploadHelper.UploadTask.UploadListener uploadCallback;

    /**
     * The four public conversation fields come from intent extras and are reset to empty in
     * onDestroy; conversantId may start empty and be resolved by a profile lookup in
     * fetchMessages.
     */
    public String conversantId = "";
    public String conversantUsername = "";
    public String conversationIdentifier = "";
    public String sourceType = "";

    /**
     * The loading flag guards fetchMessages. cancelLoad asks the background save loop to stop.
     * nearBottom remembers the last scroll state so the scroll button only changes on a
     * transition. The recording flag is true between a long press and the release of the Record
     * button.
     */
    boolean loading = false;
    boolean cancelLoad = false;
    boolean nearBottom = false;
    boolean recording = false;

    /**
     * Path of the last audio recording; an empty value makes Send and Playback report that no
     * recording exists.
     */
    String recordingPath = "";

    User currentUser;

    MediaRecorder recorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_private_messages);

        instance = this;

        // Views must be set up before refreshMessages, because the fetch reloads into the adapter
        // and touches the load-more button.
        if(initFromIntent() && initViews()) {
            refreshMessages(true);

            // Once the conversation is open, its pending notification entries for this username
            // are dropped and the notification state is re-posted.
            if(AppUtils.isNotEmpty(conversantUsername)) {
                AppUtils.getNotificationContent(context).removeConversation(conversantUsername);

                NetworkEventHandlerServiceReceiver.notifyIfEnabled(context);
            }

            if(AppUtils.isNotEmpty(conversantId)) {
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification was posted under tag "new_message" with the numeric user id, so
                // a given conversantId must parse as an int here. A non-numeric id throws
                // NumberFormatException.
                mNotifyMgr.cancel("new_message", Integer.parseInt(conversantId));
            }

            AppUtils.clearNotificationContent(context);
        } else {
            finish();
        }
    }

    /**
     * Caches the app services and reads the extras. Any extra missing from the bundle comes back
     * as null, so these fields may be null rather than empty.
     */
    private boolean initFromIntent() {
        activity = this;
        context = this;
        app = (RalreVan) context.getApplicationContext();
        messageStore = app.getMessageStore();
        apiClient = app.getServerApi();
        session = app.getUserSession();
        preferences = new AppDataPreferences(context);

        resources = getResources();

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            conversantId = extras.getString("conversant_id");
            conversantUsername = extras.getString("conversant_username");
            conversationIdentifier = extras.getString("conversation_identifier");
            sourceType = extras.getString("source_type");
        }

        currentUser = app.getUserSession().getAccount(context);

        User profile = new User();

        profile.setUsername(conversantUsername);

        actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setTitle(conversantUsername);

            // Opened from another screen, the action bar gets an up arrow. Opened from a
            // notification or externally, it gets none. Any other value, or null, leaves the
            // action bar's defaults.
            if(sourceType != null) {
                switch(sourceType) {
                    case "activity":
                        actionBar.setHomeButtonEnabled(true);
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        break;

                    case "notification":
                    case "external":
                        actionBar.setHomeButtonEnabled(false);
                        actionBar.setDisplayHomeAsUpEnabled(false);
                        break;
                }
            }
        }

        return true;
    }

    /**
     * Looks up each view and wires its listener. The upload listener is built last, but every use
     * of it happens on a later click, by which time the field is set.
     */
    private boolean initViews() {
        messageList = (ListView) findViewById(R.id.lv_private_messages);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 50 rows, first visible 28 and 3 visible, 31 >= 30, so the list counts as
                // near the bottom and the scroll button is hidden. With 20 rows or fewer it never
                // counts as near, so any transition shows the button.
                boolean nearBottomNow = totalItemCount > 20 && firstVisibleItem + visibleItemCount >= (totalItemCount - 20);

                if(nearBottomNow != nearBottom) {
                    nearBottom = nearBottomNow;

                    scrollToBottomButton.setVisibility(nearBottom ? View.GONE : View.VISIBLE);
                }
            }
        });

        // The header row holds the "Load more" button and sits above all messages. Clicking it
        // hides the button and fetches older messages anchored on the oldest message in the list.
        View header = activity.getLayoutInflater().inflate(R.layout.lv_private_messages_header, null, false);

        messageList.addHeaderView(header);

        loadMoreButton = (Button) header.findViewById(R.id.btn_load_more);
        loadMoreButton.setVisibility(View.VISIBLE);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMoreButton.setVisibility(View.GONE);

                fetchMessages(true, 0, "", true);
            }
        });

        // Stacking from the bottom with normal transcript mode keeps the newest message at the
        // bottom and follows new rows while the user is already there.
        messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setStackFromBottom(true);

        adapter = new MessageAdapter(activity, messages);

        messageList.setAdapter(adapter);

        messageInput = (EditText) findViewById(R.id.et_message_input);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit closes the media panel. An empty box shows the media toggle and a
                // non-empty one shows the send button, so only one of the two is visible.
                String input = messageInput.getText().toString();

                mediaButtonsLayout.setVisibility(View.GONE);

                if(input.isEmpty()) {
                    showMicButton();
                } else {
                    showSendButton();
                }
            }
        });

        toggleMediaButton = (ImageView) findViewById(R.id.iv_toggle_media_buttons);
        toggleMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaButtonsLayout.setVisibility(mediaButtonsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        sendButton = (ImageView) findViewById(R.id.iv_message_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the input inside sendMessage fires this watcher again, which switches
                // back to the media toggle.
                sendMessage(messageInput.getText().toString());
            }
        });

        mediaButtonsLayout = (LinearLayout) findViewById(R.id.ll_media_buttons);

        captureAudioButton = (ImageButton) findViewById(R.id.ibtn_capture_audio);
        captureAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaButtonsLayout.setVisibility(View.GONE);

                showRecordDialog();
            }
        });

        captureMediaButton = (ImageButton) findViewById(R.id.ibtn_capture_image_video);
        captureMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaButtonsLayout.setVisibility(View.GONE);

                // The listener is handed to the session before RecordMedia starts, so uploads
                // started there report into this screen's adapter.
                app.getUserSession().setUploadCallback(uploadCallback);

                startActivity(new Intent(context, RecordMedia.class));
            }
        });

        scrollToBottomButton = (ImageButton) findViewById(R.id.ibtn_scroll_to_bottom);
        scrollToBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count comes from the header-wrapping adapter, so count - 1 is the last
                // message row, not the header.
                messageList.setSelection((messageList.getAdapter().getCount() - 1));
                messageList.smoothScrollToPosition((messageList.getAdapter().getCount() - 1));
            }
        });

        sendingProgress = (ProgressBar) findViewById(R.id.pb_message_sending);

        // All uploads started here or from RecordMedia report through this one callback. Rows are
        // matched by the upload's key, which onProgress gets as its second argument.
        uploadCallback = new UploadHelper.UploadTask.UploadListener() {
            @Override
            public void onStart(String localPath, String message, String key) {
                // Adds a placeholder row under the upload key so progress can be drawn until the
                // upload finishes.
                adapter.addUploadingMessage(key, message, localPath);
            }

            @Override
            public void onProgress(int progress, String localPath) {
                adapter.setUploadProgress(localPath, progress);
            }

            // The result is parsed for its XML Location tag. The location is rewritten and sent as
            // an ordinary text message, and the local file path is stored against that text so the
            // row can use the local copy.
            @Override
            public void onComplete(String localPath, String result, String key) {
                if(AppUtils.isNotEmpty(result)) {
                    try {
                        Log.d("UploadMediaFileTask", "returnJSONObject: " + result);

                        String message = AppUtils.getXmlTagValue(result, "Location");

                        if(AppUtils.isNotEmpty(message)) {
                            // Point the uploaded file's location at the configured media host
                            message = message.replaceAll("http(s)?://[A-Za-z\\-._0-9]+/([A-Za-z\\-._0-9]+/)?", AppUtils.getMetaDataString(activity, "MEDIA_UPLOAD_URL"));

                            sendMessage(message);

                            adapter.putLocalPath(message, localPath);
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The placeholder is removed whether the upload produced a location, returned
                // nothing or failed to parse.
                adapter.removeMessage(key);
            }
        };

        showMicButton();

        return true;
    }

    /**
     * A timestamp of 0 means fetchMessages takes its anchor from the newest message already in the
     * list.
     */
    private void refreshMessages(final boolean showProgress) {
        loadMessages(showProgress, 0);
    }

    private void loadMessages(final boolean showProgress, final long timestamp) {
        fetchMessages(showProgress, timestamp, "", false);
    }

    /**
     * The first flag shows progress, the timestamp sets the anchor time (0 uses the list), and the
     * id sets the anchor message (empty uses the list). The last flag asks for messages before the
     * oldest one instead of after the newest.
     */
    private void fetchMessages(final boolean showProgress, final long timestamp, final String lastMessageId, final boolean loadOlderMessages) {
        // Only one fetch runs at a time, and overlapping calls are dropped. The flag is cleared by
        // the UI-thread step at the end of saveMessages, by the profile-lookup retry below, by a
        // failed lookup or fetch, and by onDestroy.
        if(loading == false) {
            loading = true;

            if(showProgress) {
                showProgress();
            }

            // Shows whatever the store already holds before the network answer arrives.
            refresh();

            // Without a user id no conversation can be fetched, so the profile is looked up by
            // username first, and this call returns while loading stays set.
            if(AppUtils.isNotEmpty(conversantId) == false) {
                app.getServerApi().getProfile(activity, conversantUsername, new ApiCallback() {
                    @Override
                    public void onResponse(String requestType, JSONObject jsonResponse, String messageString) {
                        super.onResponse(requestType, jsonResponse, messageString);

                        String message = "";

                        if(AppUtils.isNotEmpty(messageString)) {
                            message = "Couldn't get the selected user's details, please try again";
                        } else if(jsonResponse != null && AppUtils.hasValue(jsonResponse, "data")) {
                            try {
                                UserProfile newProfile = new UserProfile(context, jsonResponse.getString("data"));

                                conversantId = newProfile.getUid();

                                if(AppUtils.isNotEmpty(conversantId)) {
                                    // Clearing the flag before recursing lets the retry pass the
                                    // guard with the same arguments and the newly resolved id.
                                    loading = false;

                                    fetchMessages(showProgress, timestamp, lastMessageId, loadOlderMessages);
                                }
                            } catch(Exception ex) {
                                ex.printStackTrace();

                                message = "Couldn't get the selected user's details, please try again";
                            }
                        } else {
                            message = "Couldn't get the selected user's details, please try again";
                        }

                        if(AppUtils.isNotEmpty(message)) {
                            // A failed lookup frees the next fetch and offers "Load more" again
                            loading = false;
                            loadMoreButton.setVisibility(View.VISIBLE);
                        }

                        AppUtils.showToast(context, message, Toast.LENGTH_LONG);
                    }
                });

                return;
            }

            ChatMessage oldMessage = null;

            try {
                if(messages.size() > 0) {
                    // When loading older messages the anchor is the first, oldest entry. Otherwise
                    // it is the last, newest entry.
                    oldMessage = messages.get(loadOlderMessages ? 0 : (messages.size() - 1));
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            long since = timestamp;

            // A non-zero timestamp overrides the anchor's time. The refresh menu passes 500, so
            // since is 500 while lastId is still the newest message's id.
            if(timestamp == 0 && oldMessage != null) {
                since = oldMessage.getTimestamp();
            }

            String lastId = lastMessageId;

            if(AppUtils.isNotEmpty(lastMessageId) == false && oldMessage != null) {
                lastId = oldMessage.getId();
            }

            app.getServerApi().getConversationMessages(activity, conversantId, conversantUsername, since, lastId, loadOlderMessages, new ApiCallback() {
                @Override
                public void onResponse(String requestType, JSONObject jsonResponse, String messageString) {
                    super.onResponse(requestType, jsonResponse, messageString);

                    String message = "";

                    if(AppUtils.isNotEmpty(messageString)) {
                        message = "Couldn't get this conversation, please try again";
                    } else if(jsonResponse != null) {
                        try {
                            // Records when this conversation was last fetched, before the response
                            // is parsed.
                            AppUtils.saveConversationMessagesTimestamp(context, conversationIdentifier, System.currentTimeMillis());

                            final ArrayList<ChatMessage> newMessages = AppUtils.parseMessages(jsonResponse.toString());

                            // On success the flag stays set here. saveMessages clears it once its
                            // background loop has finished.
                            saveMessages(newMessages);
                        } catch(Exception ex) {
                            ex.printStackTrace();

                            message = "Could not get this conversation, please try again";
                        }
                    } else {
                        message = "Could not get this conversation, please try again";
                    }

                    if(AppUtils.isNotEmpty(message)) {
                        // A failed fetch frees the next one and offers "Load more" again
                        loading = false;
                        loadMoreButton.setVisibility(View.VISIBLE);
                    }

                    AppUtils.showToast(context, message, Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * The parameter hides the field of the same name, so inside this method the name means the
     * fetched batch, not the displayed list. The store writes run on a new thread, and the list is
     * rebuilt on the UI thread afterwards.
     */
    private void saveMessages(final ArrayList<ChatMessage> messages) {
        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;

                for (ChatMessage chatMessage : messages) {
                    // onDestroy sets cancelLoad. The loop stops before the next message and resets
                    // the flag, so only part of a batch may be saved.
                    if (cancelLoad) {
                        cancelLoad = false;

                        break;
                    }

                    // A new conversation takes its identifier from the first fetched message,
                    // which lets reloadMessages query the store by it.
                    if (!AppUtils.isNotEmpty(conversationIdentifier)) {
                        conversationIdentifier = chatMessage.getIdentifier();
                    }

                    messageStore.saveMessage(chatMessage);

                    count++;

                    // Refresh the list every 200 saved messages
                    if (count >= 200) {
                        count = 0;

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            });
                        }
                    }
                }

                // The final UI step reloads the list, frees the loading guard and refreshes the
                // conversation list screen if it is open.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadMessages(true);

                            loading = false;

                            // This size is the fetched batch's. The button returns only when more
                            // than one message arrived, so an empty or single-message answer
                            // leaves "Load more" hidden.
                            if (messages.size() > 1) {
                                loadMoreButton.setVisibility(View.VISIBLE);
                            }

                            if (PrivateConversations.instance != null) {
                                PrivateConversations.instance.rebuildConversationList();
                            }

                            AppUtils.refreshViews(activity);
                        }
                    });
                }
            }
        }).start();
    }

    public void refresh() {
        reloadMessages(false);
    }

    /**
     * Rebuilds the list from the store by conversation identifier, then copies the last message's
     * text and timestamp into the conversation found by username. It marks that conversation read
     * through updateConversation.
     */
    public void reloadMessages(boolean showing) {
        if(showing) {
            showProgress();
        }

        messages.clear();
        messages.addAll(messageStore.getMessagesByIdentifier(conversationIdentifier));
        if(messages.size() > 0) {
            Conversation conversation = messageStore.getConversationByUsername(conversantUsername);
            if(conversation != null) {
                ChatMessage message = messages.get(messages.size() - 1);
                conversation.setPreview(message.getMessage());
                conversation.setSentTime(String.valueOf(message.getTimestamp()));
                messageStore.saveConversation(conversation);
            }
        }

        adapter.notifyDataSetChanged();

        if(showing) {
            hideProgress();
        }

        updateConversation();

        AppUtils.refreshViews(activity);
    }

    /**
     * Looks the conversation up by identifier, not by username, marks every message read and saves
     * it. The list screen is then rebuilt so its unread state matches.
     */
    private void updateConversation() {
        if(messageStore != null) {
            Conversation conversation = messageStore.getConversationByIdentifier(conversationIdentifier);

            if(conversation != null) {
                conversation.markAllRead();

                messageStore.saveConversation(conversation);
            }

            if(PrivateConversations.instance != null) {
                PrivateConversations.instance.rebuildConversationList();
            }
        }
    }

    /**
     * Shows the message at once by saving it locally and appending it to the list, then posts it
     * to the server. Blank text does nothing, and a missing user id stops with an error before
     * anything is stored.
     */
    private void sendMessage(String message) {
        if(AppUtils.isNotEmpty(message)) {
            if(AppUtils.isNotEmpty(conversantId) == false) {
                AppUtils.showMessage(context, "There was a problem contacting this user, please try again");

                return;
            }

            // Each part is an MD5 hash. The same text sent to the same user on the same calendar
            // day gives the same displayUnique.
            final String displayUnique = String.format(
                    "%s-%s-%s",
                    AppUtils.md5(conversantId),
                    AppUtils.md5(message),
                    AppUtils.md5(AppUtils.formatDate("ddMMyyyy")));

            ChatMessage chatMessage = new ChatMessage();

            chatMessage.setIdentifier(conversationIdentifier);
            chatMessage.setDatetime(AppUtils.formatDate("yyyy-MM-dd HH:mm"));
            // The timestamp is in seconds. For example, 5,000 ms becomes 5.
            chatMessage.setTimestamp(System.currentTimeMillis() / 1000L);
            chatMessage.setMessage(message);
            chatMessage.setSender(currentUser.getId());
            chatMessage.setUsername(currentUser.getUsername());
            chatMessage.setRecipient(conversantId);
            chatMessage.setOpposite(conversantId);
            chatMessage.setDisplayUnique(displayUnique);

            // The second argument is true only for this local, not-yet-confirmed copy; the
            // server's copy below is saved without it.
            messageStore.saveMessage(chatMessage, true);

            messages.add(chatMessage);

            adapter.notifyDataSetChanged();

            messageInput.setText("");

            String recipient = conversantId;

            if(recipient == null || recipient.isEmpty()) {
                recipient = conversantUsername;
            }

            app.getServerApi().sendMessage(activity, chatMessage, recipient, new ApiCallback() {
                @Override
                public void onResponse(String requestType, JSONObject jsonResponse, String messageString) {
                    super.onResponse(requestType, jsonResponse, messageString);

                    String message = "";

                    if(AppUtils.isNotEmpty(messageString)) {
                        message = "There was an error sending the message, please try again";
                    } else if(jsonResponse != null) {
                        try {
                            if(AppUtils.hasValue(jsonResponse, "data")) {
                                // The server's version of the sent message is stored, and for a
                                // new conversation it supplies the identifier that later reloads
                                // use.
                                ChatMessage messageSent = new ChatMessage(jsonResponse.getString("data"));

                                messageStore.saveMessage(messageSent);

                                if(!AppUtils.isNotEmpty(conversationIdentifier)) {
                                    conversationIdentifier = messageSent.getIdentifier();
                                }

                                AppUtils.saveConversationsTimestamp(activity, 500);
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();

                            message = "There was an error sending the message, please try again";
                        }
                    } else {
                        message = "There was an error sending the message, please try again";
                    }

                    AppUtils.showToast(context, message, Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * The media toggle and the send button swap places. The null checks allow a call before the
     * views have been looked up.
     */
    private void showMicButton() {
        if(sendButton != null) {
            sendButton.setVisibility(View.GONE);
        }

        if(toggleMediaButton != null) {
            toggleMediaButton.setVisibility(View.VISIBLE);
        }
    }

    private void showSendButton() {
        if(toggleMediaButton != null) {
            toggleMediaButton.setVisibility(View.GONE);
        }

        if(sendButton != null) {
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The buttons get null listeners here and real ones in onShow. Listeners set on the shown
     * buttons replace the dialog's auto-dismiss, so Send stays open when there is no recording.
     */
    private void showRecordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Record audio");
        builder.setMessage("Hold the \"Record\" button below to record audio");

        builder.setPositiveButton("Send", null);
        builder.setNeutralButton("Record", null);
        builder.setNegativeButton("Playback", null);
        // Cancelling the dialog deletes any recorded file and forgets its path.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                discardRecording();
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button button = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        if (AppUtils.isNotEmpty(recordingPath)) {
                            uploadRecording(recordingPath);

                            // The dialog is dismissed only after the upload has started, and the
                            // path is kept.
                            dialogInterface.dismiss();
                        } else {
                            AppUtils.showToast(context, "No recording found", Toast.LENGTH_LONG);
                        }
                    }
                });

                Button recordButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEUTRAL);
                recordButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean handled = false;

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                // Returning true consumes the release, so the button's own touch
                                // handling never clears its pressed state, which is why it is
                                // cleared here by hand.
                                if (recording) {
                                    v.setPressed(false);

                                    stopRecording();

                                    handled = true;
                                }
                                break;

                            case MotionEvent.ACTION_MOVE:
                                break;
                        }

                        return handled;
                    }
                });
                // A short tap only shows a hint. A long press starts recording, and releasing the
                // finger stops it through the touch listener.
                recordButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        showRecordHint();
                    }
                });
                recordButton.setOnLongClickListener(new Button.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        startRecording();

                        return true;
                    }
                });

                button = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        String message = "";

                        if (AppUtils.isNotEmpty(recordingPath)) {
                            File file = new File(recordingPath);

                            if (file.exists()) {
                                try {
                                    // MediaPlayer.create returns null when the file cannot be
                                    // opened. start then throws, and the catch reports a playback
                                    // problem.
                                    player = MediaPlayer.create(context, Uri.parse(recordingPath));

                                    player.start();
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                    message = "There was a problem playing your recording, please try again";
                                }
                            } else {
                                message = "No recording found";
                            }
                        } else {
                            message = "No recording found";
                        }

                        AppUtils.showToast(context, message, Toast.LENGTH_LONG);
                    }
                });
            }
        });

        dialog.show();
    }

    private void showRecordHint() {
        AppUtils.showToast(context, "Hold the \"Record\" button to record audio", Toast.LENGTH_SHORT);
    }

    /**
     * Each recording gets a new file named from an MD5 of the user id joined with a random hash. A
     * failure while setting up is only printed, and the recording flag and path stay set.
     */
    private void startRecording() {
        AppUtils.showToast(context, "Recording...", Toast.LENGTH_SHORT);

        recording = true;

        recordingPath = AppUtils.getMediaDirectory(context, 2);
        recordingPath = String.format("%s/%s.mp3", recordingPath, AppUtils.md5(session.getAccount(context).getId() + AppUtils.generateRandomHash()));

        try {
            recorder = new MediaRecorder();

            // MediaRecorder needs the source, then the output format, then the file and encoder,
            // before prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(recordingPath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.prepare();

            recorder.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopRecording() {
        AppUtils.showToast(context, "Recording finished", Toast.LENGTH_SHORT);

        recording = false;

        if (recorder != null) {
            try {
                // Stop, reset, release is the required MediaRecorder teardown order. stop throws
                // after a very short hold or a failed start; the recorder is still released.
                recorder.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Deleting the file and emptying the path makes Send and Playback report that there is no
     * recording.
     */
    private void discardRecording() {
        if (AppUtils.isNotEmpty(recordingPath)) {
            File file = new File(recordingPath);

            if (file.exists()) {
                file.delete();
            }
        }

        recordingPath = "";
    }

    /**
     * The parameter hides the field. The upload reports through the same listener as RecordMedia
     * uploads, so the result is sent as a chat message.
     */
    private void uploadRecording(String recordingPath) {
        AppUtils.showToast(context, "Uploading your recording...", Toast.LENGTH_SHORT);

        UploadHelper.uploadFileWithPolicy(activity, recordingPath, uploadCallback);
    }

    private void showProgress() {
    }

    private void hideProgress() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.private_messages, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                finish();
                break;

            // The refresh is ignored while a fetch is running. The value 500 replaces the newest
            // message's time as the since value.
            case R.id.refresh_messages:
                if(!loading) {
                    AppUtils.showToast(context, "Refreshing messages...", Toast.LENGTH_LONG);

                    loadMessages(true, 500);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracks this screen as in the foreground while resumed and clears that in onPause.
        AppUtils.trackActivity(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();

        AppUtils.trackActivity(this, false);
    }

    /**
     * Clears the shared instance and the conversation fields, and tells a running save loop to
     * stop at its next message. It also frees the loading guard and stops listening for messaging
     * events.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        instance = null;

        conversantId = "";
        conversantUsername = "";
        conversationIdentifier = "";
        sourceType = "";

        cancelLoad = true;
        loading = false;

        AppUtils.unregisterEventListener(context, "messaging", "message", getClass().getName());
    }
}
