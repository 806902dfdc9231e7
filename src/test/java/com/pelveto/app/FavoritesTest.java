/*
 * Exercises the favorites flow through MainActivity, PmActivity and FavoriteManager, and pins how
 * FavoriteManager stores IDs in the "pmFavorites" preference of the "default" SharedPreferences
 * file. The first test opens an item from the Popular list, favorites it on the item screen,
 * returns a result to the main activity, then deletes it from the Favorites list through the card.
 * The second test drives FavoriteManager directly. Both read the saved string back:
 * comma-separated, newest first, with a blank ID not kept.
 */
package com.pelveto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ViewRes;
import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTestBase {

	@Test
	public void favoriteAddedOnTheItemScreenShowsOnTheFavoritesPageAndTheTooltipRemovesIt() {
		MainActivity main = startOnPopular();
		PagedListController popular = main.lists[0];
		PagedListController favorites = main.lists[2];
		JSONObject item = popular.adapter.getItem(2);
		// Index 2 is chosen because its premium_user is "no"; PremiumTest shows that a premium
		// item opens a purchase dialog for a user who is not premium, instead of starting
		// PmActivity.
		assertEquals("no", item.optString("premium_user"));

		popular.openItem(item);
		// The list stays disabled while the item screen is open, so a second tap cannot open
		// another item; the result delivered below re-enables it.
		assertFalse(popular.listView.isEnabled());
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PmActivity.class.getName(), opened.getComponent().getClassName());
		PmActivity itemScreen = Robolectric.buildActivity(PmActivity.class, opened).setup().get();
		Button favoriteButton = (Button) itemScreen.findViewById(R.id.favoriteButton);
		assertEquals("Add to favorites", favoriteButton.getText().toString());
		favoriteButton.performClick();
		assertEquals("Remove from favorites", favoriteButton.getText().toString());

		// Delivering RESULT_OK back to MainActivity re-enables the list and, as the wait shows,
		// leads the Favorites page to load the new favorite.
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
		assertTrue(popular.listView.isEnabled());
		waitFor("the favorite listed", () -> favorites.adapter != null && favorites.adapter.getCount() == 1);
		assertEquals(item.optString("id"), favorites.adapter.getItem(0).optString("id"));

		// The long press on the card comes before the click on deleteItemButton, which is looked
		// up again in the same row.
		AppUtils.getListItemView(0, favorites.listView).findViewById(ViewRes.cardClickId).performLongClick();
		AppUtils.getListItemView(0, favorites.listView).findViewById(R.id.deleteItemButton).performClick();
		assertEquals(0, favorites.adapter.getCount());
		assertEquals(1, favorites.itemOffset);
		// Removing the last favorite leaves an empty string saved rather than no value, and a
		// fresh FavoriteManager reads that as zero favorites.
		assertEquals("", app.getSharedPreferences("default", 0).getString("pmFavorites", null));
		assertEquals(0, new FavoriteManager(app).getSize());
	}

	@Test
	public void favoritesAreKeptNewestFirstInOneSavedString() {
		FavoriteManager favorites = new FavoriteManager(app);
		favorites.add("12");
		favorites.add("7");
		// A blank ID is not stored, so four adds leave three IDs.
		favorites.add(" ");
		favorites.add("3");
		// Each add goes to the front: "12", then "7,12", then "3,7,12".
		assertEquals("3,7,12", app.getSharedPreferences("default", 0).getString("pmFavorites", null));

		favorites.remove("7");
		assertEquals("3,12", app.getSharedPreferences("default", 0).getString("pmFavorites", null));
		// Fresh FavoriteManager instances reread the saved string, so order and membership hold
		// beyond the instance that wrote them.
		assertEquals(Arrays.asList("3", "12"), new FavoriteManager(app).getFavoriteIds());
		assertTrue(new FavoriteManager(app).isFavorite("12"));
	}

}
