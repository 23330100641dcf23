package com.ralrevan.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.PublicChatHelper;
import com.ralrevan.models.Filter;

import java.util.ArrayList;

/**
 * Navigation menu adapter. Filter fields are reused to carry menu data: limit is the item type,
 * page the icon resource, offset the counter, and the ascending, descending and exact flags choose
 * the label icon.
 */
public class MainNavAdapter extends BaseAdapter {
  public static int              TYPE_NORMAL  = 0;
  public static int              TYPE_DISABLED = 1;
  Context                context = null;
  RalreVan                 app = null;
  PublicChatHelper            chatHelper = null;
  ArrayList<Filter> items   = null;

  public MainNavAdapter(Context context, ArrayList<Filter> items) {
    this.context = context;
    this.app = (RalreVan) this.context.getApplicationContext();
    // The chat helper provides the current chat listener, whose title marks which menu item is
    // highlighted.
    this.chatHelper = app.getPublicChatHelper(this.context);
    this.items = items;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  NavViewHolder holder;

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      holder = new NavViewHolder();
      convertView = ((Activity) context).getLayoutInflater()
                                        .inflate(R.layout.main_nav_item, parent, false);
      holder.icon = (ImageView) convertView.findViewById(R.id.iv_main_nav_item_icon);
      holder.title = (TextView) convertView.findViewById(R.id.tv_main_nav_item_title);
      holder.counter = (TextView) convertView.findViewById(R.id.tv_main_nav_item_counter);
      holder.label = (ImageView) convertView.findViewById(R.id.iv_main_nav_item_label);
      convertView.setTag(holder);
    } else {
      holder = (NavViewHolder) convertView.getTag();
    }

    Filter obj = items.get(position);

    if (obj != null) {
      String title = obj.getKeyword();
      holder.title.setText(title);

      // Reset the background first, so a recycled row does not keep the pressed highlight.
      convertView.setBackgroundResource(R.drawable.main_nav_item_background);

      if (AppUtils.isNotEmpty(obj.getSortBy())) {
        if (chatHelper.getChatListener() != null) {
          // Highlight the item whose keyword equals the current chat's title, but only for items
          // that have a sort value.
          if (obj.getKeyword().equals(chatHelper.getChatListener().getKeyword())) {
            convertView.setBackgroundResource(R.drawable.main_nav_item_background_pressed);
          }
        }
      }

      if (obj.getLimit() == TYPE_NORMAL) { // Normal menu item
        // A recycled row may come from a disabled item, so its states are given back first.
        convertView.setEnabled(true);
        convertView.setClickable(false);

        // A page value of 0 means no icon.
        if (obj.getPage() == 0) { // icon
          holder.icon.setVisibility(View.GONE);
        } else {
          holder.icon.setVisibility(View.VISIBLE);
          holder.icon.setImageResource(obj.getPage());
        }

        if (obj.hasMore()) {
          // The offset is a string, so it is shown as the count itself.
          holder.counter.setVisibility(View.VISIBLE);
          holder.counter.setText(obj.getOffset()); // counter
        } else {
          holder.counter.setVisibility(View.GONE);
        }

        if (obj.isAscending()) {
          holder.label.setImageResource(R.drawable.icon_public_chat_admin);
        } else {
          if (obj.isDescending()) {
            holder.label.setImageResource(R.drawable.icon_public_chat_moderator);
          } else {
            if (obj.isExact()) {
              holder.label.setImageResource(R.drawable.icon_public_chat_subscriber);
            } else {
              holder.label.setImageDrawable(null);
            }
          }
        }
      } else { // Disabled menu item
        // Disabled rows are made non-focusable and disabled; setOnClickListener(null) leaves the
        // row clickable, so it takes the tap and the list's item click does not run. A normal item
        // gives these states back when the row is reused.
        if (obj.getLimit() == TYPE_DISABLED) {
          holder.icon.setVisibility(View.GONE);
          holder.counter.setVisibility(View.GONE);
          convertView.setFocusable(false);
          convertView.setFocusableInTouchMode(false);
          convertView.setEnabled(false);
          convertView.setClickable(false);
          convertView.setOnClickListener(null);
        }
      }
    }

    return convertView;
  }

  static class NavViewHolder {
    private ImageView icon    = null;
    private TextView  title   = null;
    private TextView  counter = null;
    private ImageView label   = null;
  }
}
