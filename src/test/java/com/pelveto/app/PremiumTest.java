/*
 * Tests the premium gate on items. When a user who is not premium opens a premium item, a purchase
 * dialog is shown instead of PmActivity, and the dialog's buy and restore actions go through
 * BillingClient. The field main holds the activity started by openPremiumItem(), so each test
 * calls that helper first. Premium state is read and set through User. A successful restore also
 * sets the "removeAds" preference, after which a new MainActivity has no ad.
 */
package com.pelveto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ViewRes;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest extends AppTestBase {

	private MainActivity main;

	/** Opens a premium item from the Popular page, which shows the purchase dialog to a user who is not premium. */
	private Dialog openPremiumItem() throws Exception {
		main = startOnPopular();
		PagedListController popular = main.lists[0];
		JSONObject item = popular.adapter.getItem(0);
		assertEquals("yes", item.getString("premium_user"));
		popular.openItem(item);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void premiumItemShowsThePurchaseDialogUntilTheUserIsPremium() throws Exception {
		Dialog dialog = openPremiumItem();
		// No activity is started while the dialog is showing.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(ViewRes.dialogTitleId)).getText().toString().startsWith("Premium"));
		TextView buy = (TextView) dialog.findViewById(ViewRes.purchaseButtonId);
		assertEquals("Buy for €2.99", buy.getText().toString());

		// The purchase comes back canceled here: a toast says so and the user stays not premium.
		buy.performClick();
		assertEquals("Purchase canceled.", ShadowToast.getTextOfLatestToast());
		assertFalse(User.isPremium(main));

		// Once the user is premium, the same item opens PmActivity directly.
		User.setPremium(main, true);
		main.lists[0].openItem(main.lists[0].adapter.getItem(0));
		assertEquals(PmActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void restoreWithNothingBoughtFindsNoPurchase() throws Exception {
		TextView restore = (TextView) openPremiumItem().findViewById(ViewRes.statusTextId);
		// Restore shows a progress toast and disables its text while waiting. The text is enabled
		// again once the answer arrives.
		restore.performClick();
		assertEquals("Restoring…", ShadowToast.getTextOfLatestToast());

		waitFor("the restore answer", () -> restore.isEnabled());
		assertEquals("No purchase found.", ShadowToast.getTextOfLatestToast());
		// After the answer the label returns to "Restore a purchase".
		assertEquals("Restore a purchase", restore.getText().toString());
		assertFalse(User.isPremium(main));
	}

	@Test
	public void restoreOfARecordedPurchaseMakesThePremiumUserAndRemovesTheAds() throws Exception {
		// Records a "premium" purchase with the billing client so that restore finds one.
		BillingClient.recordPurchaseForTest("premium");
		Dialog purchase = openPremiumItem();
		purchase.findViewById(ViewRes.statusTextId).performClick();
		waitFor("premium", () -> User.isPremium(main));

		// A successful restore closes the purchase dialog and shows a separate thanks dialog. The
		// removeAds preference is set asynchronously, hence the wait.
		assertFalse(purchase.isShowing());
		Dialog thanks = ShadowDialog.getLatestDialog();
		assertNotSame(purchase, thanks);
		thanks.dismiss();
		waitFor("removeAds", () -> main.getSharedPreferences("default", 0).getBoolean("removeAds", false));
		// A MainActivity started after removeAds is set creates no ad.
		assertNull(Robolectric.buildActivity(MainActivity.class).setup().get().ad);
	}

}
