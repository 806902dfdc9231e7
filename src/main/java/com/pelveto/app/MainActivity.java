/*
 * Builds the start screen: a pager of four pages with a row of tabs, plus shared helpers for
 * favorites, premium, image picking and an interstitial ad that is optional. Page controllers are
 * not made up front. A fragment lifecycle callback builds each one when its page's view appears:
 * the filter grid for page 3, and a paged list for pages 0 to 2. Results from the item screen
 * re-enable the lists and refresh the favorites, and every other result goes to the picker.
 */
package com.pelveto.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.InterstitialAd;

import app.LanguageHelper;
import app.ListFragment;
import app.PremiumManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: four pages (Popular, New, Favorites, Filters). Each page gets its controller once its
 * view exists.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Index i is both page i of the pager and slot i of lists; page 3 is the filter grid.
	 */
	private static final String[] LIST_TYPES = {"popular", "new", "favorite"};

	public FavoriteManager favorites;
	public PremiumManager premiumManager;
	public ImagePicker imagePicker;
	public InterstitialAd ad;

	public ViewPagerAdapter pagerAdapter;
	/**
	 * Each slot stays null until its page's view is created, so readers check for null.
	 */
	public PagedListController[] lists = new PagedListController[LIST_TYPES.length];
	public FilterGridManage filterGrid;

	private LanguageHelper languageHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		languageHelper = new LanguageHelper(this);
		languageHelper.checkOnStart();
		setContentView(R.layout.activity_main);

		favorites = new FavoriteManager(this);
		premiumManager = new PremiumManager(this);
		imagePicker = new ImagePicker(this);
		// With removeAds set, ad stays null.
		if (!getSharedPreferences("default", MODE_PRIVATE).getBoolean("removeAds", false)) {
			ad = new InterstitialAd(this);
		}
		NotificationService.scheduleChecks(this);

		// Registered before the pager gets its adapter, so no page view is created unseen; false
		// limits it to this manager's own fragments, not their children.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View view, Bundle state) {
				onPageViewCreated(fragment);
			}
		}, false);

		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
		final ViewPager pager = findViewById(R.id.pager);
		// Keeping every other page alive off screen means each page's view, and so its controller,
		// is made once and then kept.
		pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
		pager.setAdapter(pagerAdapter);

		// One tab per page title; a tap turns to its page, and the shown page's tab is selected.
		final ViewGroup tabs = findViewById(R.id.tabs);
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			final int page = i;
			TextView tab = (TextView) getLayoutInflater().inflate(R.layout.page_tab, tabs, false);
			tab.setText(pagerAdapter.getPageTitle(i));
			tab.setOnClickListener(v -> pager.setCurrentItem(page));
			tabs.addView(tab);
		}
		// The listener fires only on a change, so the first tab is marked by hand.
		tabs.getChildAt(0).setSelected(true);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < tabs.getChildCount(); i++) {
					tabs.getChildAt(i).setSelected(i == position);
				}
			}
		});
	}

	private void onPageViewCreated(Fragment fragment) {
		if (fragment == pagerAdapter.getFragment(3)) {
			filterGrid = new FilterGridManage(this, ((GridFragment) fragment).container);
			filterGrid.process();
			return;
		}
		for (int i = 0; i < LIST_TYPES.length; i++) {
			if (fragment == pagerAdapter.getFragment(i)) {
				lists[i] = new PagedListController(this, LIST_TYPES[i], ((ListFragment) fragment).rootView);
				lists[i].loadWithDelay();
				// Only the favorites list (slot 2) is handed to FavoriteManager, and only Popular
				// (slot 0) opens a notified item.
				if (i == 2) {
					favorites.setListController(lists[i]);
				}
				if (i == 0) {
					openNotifiedItem(lists[i]);
				}
			}
		}
	}

	/**
	 * A notification starts this activity with the item in "itemInfoFromList". It is opened like a
	 * tapped card, so the premium gate applies.
	 */
	private void openNotifiedItem(PagedListController list) {
		String itemInfo = getIntent().getStringExtra("itemInfoFromList");
		if (itemInfo == null) {
			return;
		}
		// Removed before opening, so a later creation of the Popular view does not open the same
		// item again.
		getIntent().removeExtra("itemInfoFromList");
		try {
			list.openItem(new JSONObject(itemInfo));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		languageHelper.checkOnResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 496 is the request code for the item screen; every other code belongs to the picker.
		if (requestCode == 496) {
			// Back from an item: the lists take taps again, and the favorites show its change.
			for (PagedListController list : lists) {
				if (list != null) {
					list.listView.setEnabled(true);
				}
			}
			favorites.read();
			if (lists[2] != null) {
				lists[2].reload();
			}
		} else {
			imagePicker.onPickerResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		imagePicker.onPermissionResult(requestCode, permissions, grantResults);
	}

}
