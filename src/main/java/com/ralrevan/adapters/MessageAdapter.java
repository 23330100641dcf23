/*
 * Drives a chat conversation list in which each ChatMessage becomes a left or right bubble holding
 * plain or HTML text, an audio control, an image or a video thumbnail. Messages from the signed-in
 * user, read once from the app's session in the constructor, align right and others align left.
 * Uploads appear as placeholder messages keyed by a uuid in their subject, whose progress is
 * updated and which are removed by that same key. A map from message content to local file lets
 * media show from disk, and audio that is not yet on disk is downloaded into the media directory
 * before a MediaPlayer kept in the row's holder plays it.
 */
package com.ralrevan.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.DownloadHelper;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.models.ChatMessage;
import com.ralrevan.models.User;
import com.ralrevan.views.MediaFullscreen;
import com.ralrevan.views.SettingsGeneral;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends BaseAdapter {

	/**
	 * Overwritten on every getView call; each row's own holder is the one stored in its view tag,
	 * which the click listeners read back.
	 */
	MessageViewHolder holder = null;
	Activity activity = null;
	Context context = null;
	ImageHelper imageLoader = null;
	/**
	 * The constructor replaces this with the caller's list, so adapter and caller share one list
	 * object.
	 */
	ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
	/**
	 * Keys are message content, values local file paths; getView uses an entry only while that
	 * file still exists.
	 */
	HashMap<String, String> localPaths = new HashMap<String, String>();
	LayoutInflater inflater = null;
	Resources resources = null;
	RalreVan app = null;
	User user = null;

	public MessageAdapter(Activity activity, ArrayList<ChatMessage> messages) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.app = (RalreVan) this.context.getApplicationContext();
		this.imageLoader = new ImageHelper(this.context);
		this.inflater = this.activity.getLayoutInflater();
		this.resources = this.context.getResources();
		this.messages = messages;
		// The account is read only once, and its id decides which messages count as the user's
		// own.
		this.user = app.getUserSession().getAccount(this.context);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Later binds of a message whose content equals key render it from the file at value, provided
	 * that file exists; an existing key is overwritten.
	 */
	public void putLocalPath(String key, String value) {
		localPaths.put(key, value);
	}

	/**
	 * The placeholder goes at the end with the current user as sender and the uuid as subject, the
	 * key used by findMessage, setUploadProgress and removeMessage. Marking it read sends it down
	 * getView's plain-text branch, where count drives the upload progress bar and an image or
	 * video path in the description gives a preview.
	 */
	public void addUploadingMessage(String uuid, String fileName, String description) {
		ChatMessage message = new ChatMessage();
		String userId = user.getId();

		message.setSender(userId);
		message.setMessage("Uploading \"" + fileName + "\"...");
		message.setSubject(uuid);
		message.setRead(true);
		message.setCount(0);
		message.setDescription(description);

		messages.add(message);
		notifyDataSetChanged();
	}

	/**
	 * The progress is stored in count; an unknown uuid changes nothing but the list is still
	 * refreshed.
	 */
	public void setUploadProgress(String uuid, int progress) {
		ChatMessage msg = findMessage(uuid);
		if (msg != null) {
			msg.setCount(progress);
		}
		notifyDataSetChanged();
	}

	/**
	 * Linear scan returning the first message whose subject equals uuid, or null when none does.
	 */
	public ChatMessage findMessage(String uuid) {
		ChatMessage seek = null;
		for (ChatMessage msg : messages) {
			if (msg.getSubject().equals(uuid)) {
				seek = msg;
				break;
			}
		}
		return seek;
	}

	/**
	 * Drops every message with that subject, not just the first, and refills the same list object
	 * instead of replacing it, so the caller's reference stays in step.
	 */
	public void removeMessage(String uuid) {
		ArrayList<ChatMessage> newList = new ArrayList<ChatMessage>();
		for (ChatMessage msg : messages) {
			if (!msg.getSubject().equals(uuid)) {
				newList.add(msg);
			}
		}
		messages.clear();
		messages.addAll(newList);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage msg = messages.get(position);
		boolean fromMe = msg.getSender().equals(user.getId());
		View view = convertView;
		// All media checks and localPaths lookups below use this stripped content rather than the
		// raw message.
		final String content = AppUtils.stripExternalUrl(msg.getMessage());

		if (view == null) {
			holder = new MessageViewHolder();
			view = inflater.inflate(R.layout.lv_private_message_item, parent, false);
			holder.bubble = (LinearLayout) view.findViewById(R.id.ll_message_container);
			holder.text = (TextView) view.findViewById(R.id.tv_message_content);
			holder.audioContainer = (RelativeLayout) view.findViewById(R.id.rl_message_audio_container);
			holder.audioPlayButton = (ImageView) view.findViewById(R.id.iv_message_audio_play);
			holder.audioStopButton = (ImageView) view.findViewById(R.id.iv_message_audio_stop);
			holder.audioLoading = (ProgressBar) view.findViewById(R.id.pb_message_audio_loading);
			holder.image = (ImageView) view.findViewById(R.id.iv_message_image);
			holder.uploadProgress = (ProgressBar) view.findViewById(R.id.pb_message_upload_progress);
			view.setTag(holder);
		} else {
			holder = (MessageViewHolder) view.getTag();
		}

		// Own bubbles get 20dp padding on the right and are aligned right; other bubbles get it on
		// the left and are aligned left, with 5dp on the remaining sides.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int rightPadding = (int) AppUtils.dpToPx(context, 20);
		int extraPadding = (int) AppUtils.dpToPx(context, 5);

		if (fromMe) {
			holder.bubble.setPadding(extraPadding, extraPadding, rightPadding, extraPadding);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.bubble.setLayoutParams(params);
			holder.bubble.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_chat_bubble_right_grey));
		} else {
			holder.bubble.setPadding(rightPadding, extraPadding, extraPadding, extraPadding);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.bubble.setLayoutParams(params);
			holder.bubble.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_chat_bubble_left_blue));

		}

		// Every section is hidden first because a recycled row keeps the visibility left by the
		// message it showed before; each branch then shows only what it needs.
		holder.text.setVisibility(View.GONE);
		holder.audioContainer.setVisibility(View.GONE);
		holder.image.setVisibility(View.GONE);
		holder.uploadProgress.setVisibility(View.GONE);

		final String imageUrl = AppUtils.getMetaDataString(activity, "MEDIA_UPLOAD_URL");

		// Content counts as media when it starts with the MEDIA_UPLOAD_URL metadata value and
		// embeds are enabled in settings, or when localPaths maps it to a file that exists.
		if ((AppUtils.isNotEmpty(imageUrl) && content.startsWith(imageUrl) && AppUtils.getBooleanPreference(context, SettingsGeneral.enableEmbedsPref)) || (localPaths.containsKey(content) && new File(localPaths.get(content)).exists())) {
			// this is media that we can load
			try {
				// Type 2 wires the audio control, 3 an image and 4 a video thumbnail; any other
				// type, or an exception, which is only printed, leaves the row with every section
				// hidden.
				switch (AppUtils.getMediaType(content)) {
				case 2:
					if (localPaths.containsKey(content) && new File(localPaths.get(content)).exists()) {
						final String localPath = localPaths.get(content);
						holder.audioContainer.setVisibility(View.VISIBLE);
						holder.audioPlayButton.setVisibility(View.VISIBLE);
						holder.audioStopButton.setVisibility(View.GONE);
						// The holder goes on the container's tag so the listener reads the holder
						// of the tapped row; a tap stops this holder's player when it is playing
						// and otherwise starts playback.
						holder.audioContainer.setTag(holder);
						holder.audioContainer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								MessageViewHolder holder = (MessageViewHolder) view.getTag();
								if (holder.player != null && holder.player.isPlaying()) {
									stopAudio(holder);
								} else {
									playAudio(localPath, holder, true);
								}
							}
						});

					} else {
						holder.audioContainer.setVisibility(View.VISIBLE);
						holder.audioPlayButton.setVisibility(View.VISIBLE);
						holder.audioStopButton.setVisibility(View.GONE);
						holder.audioContainer.setTag(holder);
						holder.audioContainer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								MessageViewHolder holder = (MessageViewHolder) view.getTag();
								if (holder.player != null && holder.player.isPlaying()) {
									stopAudio(holder);
								} else {
									// Here playAudio gets the remote content, so a file not yet in
									// the media directory is downloaded first.
									playAudio(content, holder, true);
								}
							}
						});

					}
					break;
				case 3:
					if (localPaths.containsKey(content) && new File(localPaths.get(content)).exists()) {
						final String localPath = localPaths.get(content);
						holder.image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent theImage = new Intent(context, MediaFullscreen.class);
								theImage.putExtra(MediaFullscreen.EXTRA_MEDIA_FILE_URL, localPath);
								activity.startActivity(theImage);
							}
						});
						imageLoader.displayImage(context, localPath, holder.image, null);
					} else {
						holder.image.setVisibility(View.VISIBLE);
						holder.image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent theImage = new Intent(context, MediaFullscreen.class);
								theImage.putExtra(MediaFullscreen.EXTRA_MEDIA_FILE_URL, content);
								activity.startActivity(theImage);
							}
						});
						imageLoader.displayImage(context, content, holder.image, null);
					}
					break;
				case 4:
					holder.image.setVisibility(View.VISIBLE);
					if (localPaths.containsKey(content) && new File(localPaths.get(content)).exists()) {
						final String localPath = localPaths.get(content);
						holder.image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent theVideo = new Intent(context, MediaFullscreen.class);
								theVideo.putExtra(MediaFullscreen.EXTRA_MEDIA_FILE_URL, localPath);
								activity.startActivity(theVideo);
							}
						});
						// The thumbnail is made from the local video file; the remote branch below
						// loads a fixed icon instead.
						Bitmap thumb = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Video.Thumbnails.MINI_KIND);
						holder.image.setImageBitmap(thumb);
					} else {
						holder.image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent theVideo = new Intent(context, MediaFullscreen.class);
								theVideo.putExtra(MediaFullscreen.EXTRA_MEDIA_FILE_URL, content);
								activity.startActivity(theVideo);
							}
						});
						imageLoader.displayImage(context, "https://cdn0.iconfinder.com/data/icons/glyphpack/53/video-128.png", holder.image, null);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// render text and embedded images
			if (msg.isRead()) {
				holder.text.setText(content);
				holder.text.setTextColor(Color.BLACK);
				holder.text.setVisibility(View.VISIBLE);
				holder.uploadProgress.setVisibility(View.VISIBLE);
				holder.uploadProgress.setTag(msg.getSubject());
				holder.uploadProgress.setProgress(msg.getCount());

				// A non-empty description is treated as a media path: a video is shown only if a
				// thumbnail could be made, and an image is loaded through ImageHelper.
				String desc = msg.getDescription();
				if (AppUtils.isNotEmpty(desc)) {
					switch (AppUtils.getMediaType(desc)) {
					case 4:
						Bitmap thumb = ThumbnailUtils.createVideoThumbnail(desc, MediaStore.Video.Thumbnails.MINI_KIND);
						if (thumb != null) {
							holder.image.setVisibility(View.VISIBLE);
							holder.image.setImageBitmap(thumb);
						}
						break;
					case 3:
						holder.image.setVisibility(View.VISIBLE);
						imageLoader.displayImage(context, desc, holder.image, null);
						break;
					}
				}
			} else {
				// Unread messages render content as HTML, with white text and links on others'
				// bubbles and black on own ones.
				holder.text.setVisibility(View.VISIBLE);
				holder.text.setText(Html.fromHtml(content));
				holder.text.setTextColor(fromMe ? Color.BLACK : Color.WHITE);
				holder.text.setLinkTextColor(!fromMe ? Color.WHITE : Color.BLACK);

			}
		}

		return view;

	}

	/**
	 * Looks for the file in the audio media directory by the last path segment of audioUrl, so
	 * ".../clip.mp3" is checked as mediaDir + "/clip.mp3". A file found there is prepared
	 * synchronously, started, and the row switches to its stop button. Otherwise, when cached is
	 * true, the file is downloaded and playAudio runs again on the result with cached false, so a
	 * second miss shows an error toast instead of downloading again.
	 */
	private void playAudio(String audioUrl, final MessageViewHolder holder, boolean cached) {

		String mediaDir = AppUtils.getMediaDirectory(context, 2);
		String[] parts = audioUrl.split("/");
		String filename = parts[parts.length - 1];
		String localPath = mediaDir + "/" + filename;
		File fsAudio = new File(localPath);

		if (fsAudio.exists()) {
			// plays already local files
			try {
				holder.player = new MediaPlayer();
				holder.player.setDataSource(localPath);
				// When playback ends, stopAudio releases the player and brings back the play
				// button.
				holder.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer media) {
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
		} else {
			// found remote
			if (cached) {
				// want to retry, after download, do not want to get stuck in loop
				if (holder.audioLoading.getVisibility() == View.VISIBLE) {
					AppUtils.showToast(context, "Currently downloading, please wait...");
				} else {
					DownloadHelper.download(activity, audioUrl, mediaDir, filename, new DownloadHelper.Callback() {
						@Override
						public void onStart() {
							holder.audioPlayButton.setVisibility(View.GONE);
							holder.audioStopButton.setVisibility(View.GONE);
							holder.audioLoading.setVisibility(View.VISIBLE);
						}

						@Override
						public void onComplete(boolean success, String path) {
							// Buttons are reset whatever the outcome; if the returned path does
							// not lead to the file in the media directory, the cached false call
							// shows the error toast.
							holder.audioPlayButton.setVisibility(View.VISIBLE);
							holder.audioStopButton.setVisibility(View.GONE);
							holder.audioLoading.setVisibility(View.GONE);
							playAudio(path, holder, false);
						}
					});
				}
			} else {
				AppUtils.showToast(context, "There was a problem playing the audio, please try again");
			}
		}
	}

	/**
	 * Stops, resets and releases the player, then nulls it so the click toggle sees no player and
	 * the next tap builds a new one; the buttons swap back even when no player existed.
	 */
	private void stopAudio(MessageViewHolder holder) {
		if (holder.player != null) {
			holder.player.stop();
			holder.player.reset();
			holder.player.release();
			holder.player = null;
		}
		holder.audioStopButton.setVisibility(View.GONE);
		holder.audioPlayButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The player lives in the holder, so playback state belongs to the row view and travels with
	 * it when the view is recycled for another message.
	 */
	static class MessageViewHolder {
		LinearLayout bubble;
		TextView text;
		RelativeLayout audioContainer;
		ImageView audioPlayButton;
		ImageView audioStopButton;
		ProgressBar audioLoading;
		ImageView image;
		ProgressBar uploadProgress;
		MediaPlayer player;
	}
}
