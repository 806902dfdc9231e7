/*
 * Tests PagedListController's page loading, its footer button for the next page, its retry view
 * after a failed load, and the cards ArticleAdapter builds from item JSON. Some tests start
 * MainActivity and drive the Popular controller against server.base(). Others build a controller
 * over an inflated list layout and feed it pages through populateList, setting page by hand first.
 * The helpers page() and item() build that JSON, with list_items, total_items and items_per_group
 * of 10.
 */
package com.pelveto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ArticleAdapter;
import app.LayoutRes;
import app.ViewRes;

@RunWith(RobolectricTestRunner.class)
public class PagedListControllerTest extends AppTestBase {

	@Test
	public void popularShowsPage1ThenPage2AfterTheFooterButton() {
		PagedListController popular = startOnPopular().lists[0];

		// the stand-in orders popular items by their note count
		assertEquals("Family portrait", popular.adapter.getItem(0).optString("name"));
		// The footer button counts the next page: with 10 items per group it reads "Load 10 more".
		Button more = (Button) popular.footerView.findViewById(R.id.button);
		assertEquals("Load 10 more", more.getText().toString());

		// The click fetches page 2 asynchronously. The adapter grows from 10 to 20 items and page
		// becomes 2.
		more.performClick();
		waitFor("page 2", () -> popular.adapter.getCount() == 20);
		assertEquals(2, popular.page);
	}

	@Test
	public void nextPageThatFailedIsAskedForAgain() throws Exception {
		PagedListController popular = startOnPopular().lists[0];
		Button more = (Button) popular.footerView.findViewById(R.id.button);

		// With the API unreachable the click fails, the button comes back enabled and the 10 items
		// stay. page does not advance, so the next click asks for page 2 again.
		serverDown();
		more.performClick();
		waitFor("the footer back", more::isEnabled);
		assertEquals(10, popular.adapter.getCount());

		app.getSharedPreferences("default", 0).edit().putString("configApiBase", server.base()).commit();
		more.performClick();
		waitFor("page 2", () -> popular.adapter.getCount() == 20);
		assertEquals(2, popular.page);
	}

	@Test
	public void footerLabelCountsTheNextPageAndLeavesAfterTheLast() throws Exception {
		PagedListController list = new PagedListController(activity(), "popular", listPage());

		// Page 1 of 25 items with 10 per group leaves 15, so the footer offers the next 10.
		list.populateList(page(25, 10));
		assertEquals(1, list.listView.getFooterViewsCount());
		assertEquals("Load 10 more", footerLabel(list));

		list.page = 2;
		// page is set before populateList because the label depends on it: after page 2, 20 items
		// are shown and 25 - 20 = 5 remain.
		list.populateList(page(25, 10));
		assertEquals("Load 5 more", footerLabel(list));

		list.page = 3;
		// Page 3 reaches all 25 items, so the footer is removed. The adapter holds 10 + 10 + 5 =
		// 25, which shows that pages are appended.
		list.populateList(page(25, 5));
		assertEquals(0, list.listView.getFooterViewsCount());
		assertEquals(25, list.adapter.getCount());
	}

	@Test
	public void cardShowsCountsLabelsAndBadges() throws Exception {
		Activity activity = activity();
		ArticleAdapter adapter = new ArticleAdapter(activity, new PagedListController(activity, "popular", listPage()));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE);
		// Item 1 has 3 uploads with custom text, 12345 notes, is published now and is premium.
		// Item 2 has 1 upload and no text, is two days old and is not premium. Item 3 has 0
		// uploads with text.
		adapter.addItem(item("1", 3, "yes", "yes").put("nb_notes", 12345).put("date_publish", format.format(new Date())));
		adapter.addItem(item("2", 1, "no", "no").put("date_publish", format.format(new Date(System.currentTimeMillis() - 2 * 86400000L))));
		adapter.addItem(item("3", 0, "yes", "no"));

		View first = adapter.getView(0, null, null);
		// The upload label joins the count and the text: "3 photos + text", the singular "1
		// photo", or just "text" with no uploads. The note count is grouped with commas and shown
		// in parentheses.
		assertEquals("3 photos + text", text(first, ViewRes.uploadCountId));
		assertEquals("(12,345)", text(first, ViewRes.noteCountId));
		// The date badge shows for the item published now and is GONE for the one two days old.
		// The premium badge follows premium_user.
		assertEquals(View.VISIBLE, first.findViewById(ViewRes.dateBadgeId).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(ViewRes.premiumBadgeId).getVisibility());

		View second = adapter.getView(1, null, null);
		assertEquals("1 photo", text(second, ViewRes.uploadCountId));
		assertEquals(View.GONE, second.findViewById(ViewRes.dateBadgeId).getVisibility());
		assertEquals(View.GONE, second.findViewById(ViewRes.premiumBadgeId).getVisibility());

		assertEquals("text", text(adapter.getView(2, null, null), ViewRes.uploadCountId));
	}

	@Test
	public void failedLoadShowsTheRetryViewWhoseButtonReloads() throws Exception {
		serverDown();
		ViewGroup root = listPage();
		PagedListController list = new PagedListController(activity(), "new", root);

		list.loadWithDelay();
		// The retry view is added as a fourth child of the page root, and no adapter exists yet.
		waitFor("the retry view", () -> root.getChildCount() == 4);
		assertNull(list.adapter);

		app.getSharedPreferences("default", 0).edit().putString("configApiBase", server.base()).commit();
		// After configApiBase is pointed back at server.base(), the retry button loads page 1 and
		// the retry view is removed, leaving three children.
		root.getChildAt(3).findViewById(R.id.button).performClick();
		waitFor("page 1", () -> list.adapter != null && list.adapter.getCount() == 10);
		assertEquals(3, root.getChildCount());
	}

	private Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private ViewGroup listPage() {
		return (ViewGroup) LayoutInflater.from(app).inflate(LayoutRes.listFragmentLayout, null);
	}

	private static String footerLabel(PagedListController list) {
		return ((Button) list.footerView.findViewById(R.id.button)).getText().toString();
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	static JSONObject item(String id, int uploads, String textCustom, String premium) throws Exception {
		// Every item shares one thumbnail URL, a notation of 4 and 7 notes; callers override
		// fields where an assertion needs a different value.
		return new JSONObject().put("id", id).put("name", "Item " + id).put("thumbnail", server.base() + "/thumbs/item/101.png")
				.put("notation", 4).put("nb_upload", uploads).put("text_custom", textCustom).put("premium_user", premium).put("nb_notes", 7);
	}

	private static JSONObject page(int total, int count) throws Exception {
		JSONArray items = new JSONArray();
		for (int i = 0; i < count; i++) {
			items.put(item(String.valueOf(i), 1, "no", "no"));
		}
		// items_per_group is fixed at 10, the size the footer label counts against total_items.
		return new JSONObject().put("list_items", items).put("total_items", total).put("items_per_group", 10);
	}

}
