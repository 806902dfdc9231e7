package com.pelveto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.viewpager.widget.PagerAdapter;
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

		PagerAdapter pages = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
		assertEquals(4, pages.getCount());
		String[] titles = {"Popular", "New", "Favorites", "Filters"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], pages.getPageTitle(i));
		}
		assertEquals("popular", activity.lists[0].listType);
		assertEquals("new", activity.lists[1].listType);
		assertEquals("favorite", activity.lists[2].listType);
		assertNotNull(activity.filterGrid);
		assertNotNull(activity.premiumManager);
		assertNotNull(activity.ad);
	}

}
