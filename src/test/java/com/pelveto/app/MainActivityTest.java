/*
 * Starts MainActivity under Robolectric and checks its four-page ViewPager, the tab row that
 * labels and switches the pages, and the objects the activity creates for them. lists[0] to
 * lists[2] hold the Popular, New and Favorites list controllers, each with its list type, while
 * the Filters page has filterGrid. The premium manager and the ad object are also expected to
 * exist after setup.
 */
package com.pelveto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsTheFourPagesEachWithItsController() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabs);
		assertEquals(4, pager.getAdapter().getCount());
		String[] titles = {"Popular", "New", "Favorites", "Filters"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
		}
		// Clicking tab 3 moves the pager to the Filters page, marks that tab selected and leaves
		// tab 0 unselected.
		tabs.getChildAt(3).performClick();
		assertEquals(3, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(3).isSelected());
		assertFalse(tabs.getChildAt(0).isSelected());
		assertEquals("popular", activity.lists[0].listType);
		assertEquals("new", activity.lists[1].listType);
		// The Favorites controller's type is "favorite", singular, unlike its tab title.
		assertEquals("favorite", activity.lists[2].listType);
		assertNotNull(activity.filterGrid);
		assertNotNull(activity.premiumManager);
		assertNotNull(activity.ad);
	}

}
