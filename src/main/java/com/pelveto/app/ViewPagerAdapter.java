/*
 * Supplies four tabs: three ListFragment pages and one GridFragment, with titles from string
 * resources in the same order. getItem creates new fragments only when the FragmentManager needs
 * them; instantiateItem stores whichever instance it returns, new or reused, in fragment1 to
 * fragment4 so getFragment can reach the live page.
 */
package com.pelveto.app;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ListFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {
	
	final int PAGE_COUNT = 4;
	private String[] tabtitles;
	
	public ListFragment fragment1, fragment2, fragment3;
	public GridFragment fragment4;

	public ViewPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		tabtitles = new String[] { context.getString(R.string.main_activity_popular_label), context.getString(R.string.main_activity_new_label), context.getString(R.string.main_activity_favorite_label), context.getString(R.string.main_activity_filter_label) };
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0:
				return new ListFragment();
			case 1:
				return new ListFragment();
			case 2:
				return new ListFragment();
			case 3:
				return new GridFragment();
		}
		return null;
	}
	
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		// The superclass may return an existing fragment instead of calling getItem, so the fields
		// are set here rather than in getItem.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position) {
		case 0:
			fragment1 = (ListFragment) fragment;
			break;
		case 1:
			fragment2 = (ListFragment) fragment;
			break;
		case 2:
			fragment3 = (ListFragment) fragment;
			break;
		case 3:
			fragment4 = (GridFragment) fragment;
			break;
		}
        return fragment;
    }
	
	/**
	 * Returns null for a position outside 0 to 3 or a page not yet instantiated.
	 */
	public Fragment getFragment(int position) {
		switch (position) {
			case 0: return fragment1;
			case 1: return fragment2;
			case 2: return fragment3;
			case 3: return fragment4;
		}

		return null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The position must be 0 to 3, or the array index throws.
		return tabtitles[position];
	}

}
