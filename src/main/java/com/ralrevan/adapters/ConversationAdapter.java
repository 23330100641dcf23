/*
 * Binds private conversations to rows that show the other user's picture, the username, an HTML
 * preview and an unread count. The constructor reaches the message store through the application
 * object. For each row, getView asks the store for a cached image URL for the conversation's other
 * user. If there is none, it keeps a URL built from the username. Rows with unread messages get a
 * highlighted background and a visible count, and the others get the menu colour with the count
 * hidden. Row views are inflated once and reused through a tag holder.
 */
package com.ralrevan.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.ImageHelper;
import com.ralrevan.core.RalreVanDatabaseHelper;
import com.ralrevan.models.Conversation;

import java.util.ArrayList;
import java.util.HashMap;

public class ConversationAdapter extends BaseAdapter {
  Activity                conversationActivity = null;
  ArrayList<Conversation> conversations        = new ArrayList<Conversation>();
  ImageHelper             imageLoader          = null;
  LayoutInflater          li                   = null;
  Resources               rs                   = null;
  Context                 appContext           = null;
  RalreVan           app                  = null;
  RalreVanDatabaseHelper dataStore        = null;

  public ConversationAdapter(Activity conversationActivity,
      ArrayList<Conversation> conversations) {
    this.conversationActivity = conversationActivity;
    this.appContext = this.conversationActivity.getApplicationContext();
    // The application context is cast to RalreVan, so the adapter only works when that class is
    // the app's Application.
    this.app = (RalreVan) this.appContext.getApplicationContext();
    // The message store is the source of the cached image URLs read in getView.
    this.dataStore = this.app.getMessageStore();
    this.imageLoader = new ImageHelper(this.appContext);
    this.li = this.conversationActivity.getLayoutInflater();
    this.rs = appContext.getResources();
    this.conversations = conversations;
  }

  @Override
  public int getCount() {
    return conversations.size();
  }

  @Override
  public Object getItem(int position) {
    return conversations.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the item id.
    return position;
  }

  /**
   * Holder shared across calls. It is reassigned at the start of each bind and only holds the
   * current row's views.
   */
  ConversationViewHolder holder;

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final Conversation thisConversation = conversations.get(position);

    // This default URL, built from the username at size 150, is used unless the cache lookup below
    // supplies a replacement.
    String imageUrl = AppUtils.getImageUrl(appContext, thisConversation.getUsername(), 150, false);

    if (convertView == null) {
      holder = new ConversationViewHolder();

      convertView = li.inflate(R.layout.lv_private_conversation_item, parent, false);

      holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_conversation_container);
      holder.image = (ImageView) convertView.findViewById(R.id.iv_conversation_image);
      holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_conversation_loading);

      holder.username = (TextView) convertView.findViewById(R.id.tv_conversation_username);
      holder.preview = (TextView) convertView.findViewById(R.id.tv_conversation_preview);
      holder.messageCount = (TextView) convertView.findViewById(R.id.tv_conversation_message_count);

      convertView.setTag(holder);
    } else {
      holder = (ConversationViewHolder) convertView.getTag();
    }

    // A non-empty cached "image_url" for the other user replaces the default; a missing or empty
    // one keeps it.
    HashMap<String, String> cache = dataStore.getCachedImage(thisConversation.getOpposite(),
                                                             "user");
    if (!cache.isEmpty()) {
      if (cache.containsKey("image_url")) {
        if (cache.get("image_url") != null && !cache.get("image_url").isEmpty()) {
          imageUrl = cache.get("image_url");
        }
      }
    }

    holder.username.setText(thisConversation.getUsername());
    // Text colours are set on every bind, not only when the row is inflated, so every row gets
    // white text whichever branch created it.
    holder.username.setTextColor(Color.WHITE);

    // The preview is parsed as HTML, so markup in it shows as styling rather than as raw tags.
    holder.preview.setText(Html.fromHtml(thisConversation.getPreview()));
    holder.preview.setTextColor(Color.WHITE);

    int count = thisConversation.getUnreadCount();

    // Both branches set the background and the counter's visibility, so a reused row never keeps
    // another conversation's state. For example, a count of 3 gives the unread colour and the text
    // "3", while 0 gives the menu colour and hides the counter.
    if (count > 0) {
      holder.container.setBackgroundColor(rs.getColor(R.color.unread_message));

      holder.messageCount.setText(String.valueOf(count));
      holder.messageCount.setVisibility(View.VISIBLE);
    } else {
      holder.container.setBackgroundColor(rs.getColor(R.color.website_menu));
      holder.messageCount.setVisibility(View.GONE);
    }

    // The picture is keyed by the other user's id with the label "user", the same pair used for
    // the cache lookup above.
    imageLoader.displayImageWithStates(appContext,
                                       imageUrl,
                                       holder.image,
                                       holder.progressBar,
                                       thisConversation.getOpposite(),
                                       "user");

    return convertView;
  }

  static class ConversationViewHolder {
    private RelativeLayout container     = null;
    private ImageView      image         = null;
    private ProgressBar    progressBar   = null;
    private TextView       username;
    private TextView       preview;
    private TextView       messageCount  = null;
  }
}
