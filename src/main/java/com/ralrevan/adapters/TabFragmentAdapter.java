/*
 * Serves a list of fragments to a pager by position. The list passed to the constructor replaces
 * the initial empty one and is read directly for both the count and each page.
 */
package com.ralrevan.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TabFragmentAdapter extends FragmentPagerAdapter {
  private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

  public TabFragmentAdapter(FragmentManager fm,
      ArrayList<Fragment> items) {
    super(fm);
    this.fragments = items;
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public int getCount() {
    return fragments.size();
  }
}
