/*
 * Sells one one-time product through Google Play Billing and records ownership with
 * User.setPremium. The constructor connects at once; a successful setup queries the product
 * details, which put the price on the purchase button if the dialog is open, or later when it
 * opens. checkPremium is the only public entry: owners get the thanks dialog, others the purchase
 * dialog, whose status text also acts as a restore button that queries past purchases. The context
 * must be an Activity, since inflation, the billing flow and runOnUiThread all cast it.
 */
package app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.pelveto.app.User;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PremiumManager {

    private final Context context;
    /**
     * Matched against each purchase's product list in both the purchase listener and the restore
     * path.
     */
    private final String productId = "premium";

    private BillingClient billingClient;
    private ProductDetails productDetails;
    /**
     * Set together with productDetails, so showPurchaseDialog can fill the price when details
     * arrived before the dialog opened.
     */
    private boolean detailsLoaded = false;

    /**
     * Kept so showPurchaseDialog does not open a second copy and showPremiumThanks can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Both belong to the latest purchase dialog and stay null until it is first shown; the price
     * and restore setup return early while they are null.
     */
    private Button purchaseButton;
    private TextView statusText;

    public PremiumManager(Context context) {

        this.context = context;

        // Launch the connection to Google Play
        startConnection();

    }

    private void launchPurchase() {

        // Returns quietly while product details are not loaded.
        if (productDetails == null) {
            return;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                ))
                .build();

        // The outcome arrives in onPurchasesUpdated through the listener set in startConnection,
        // not as a return value here.
        billingClient.launchBillingFlow((Activity) context, flowParams);

    }

    private void updatePriceText() {

        // Called both from the details callback and from showPurchaseDialog, because either can
        // happen first; this check covers details arriving before any dialog exists.
        if (purchaseButton == null) {
            return;
        }

        // Get the price of the item
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
        // requireNonNull throws a NullPointerException when the product has no one-time offer
        // details.
        String price = Objects.requireNonNull(offerDetails).getFormattedPrice();

        purchaseButton.setText(context.getString(ResourceIds.buyPriceLabel, price));

        // The click handler is attached only once a price is known, so the button does nothing
        // before that.
        purchaseButton.setOnClickListener(view -> launchPurchase());
    }

    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {

        // Code 0 is OK and 1 is user-canceled in BillingClient's response codes; any other code,
        // or OK with a null list, shows the failure toast, while OK with no matching product shows
        // nothing.
        if (billingResult.getResponseCode() == 0 && purchases != null) {

            for (Purchase purchase : (List<Purchase>) purchases) {
                // The first purchase holding the product id marks the user premium, and the break
                // stops the loop there.
                if (purchase.getProducts().contains(productId)) {

                    // User has remove the ads
                    User.setPremium(context, true);

                    // Show thanks dialog
                    showPremiumThanks(true);
                    break;

                }
            }

        } else if (billingResult.getResponseCode() == 1) {

            Toast.makeText(context, ResourceIds.purchaseCanceled, Toast.LENGTH_SHORT).show();

        } else {

            Toast.makeText(context, ResourceIds.purchaseFailed, Toast.LENGTH_SHORT).show();

        }

    }

    private void queryProductDetails() {

        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("inapp")
                .build();

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();

        billingClient.queryProductDetailsAsync(queryParams, (billingResult, detailsList) -> {

            // Only the first entry is kept; an error or an empty list leaves detailsLoaded false,
            // so the dialog shows no price.
            if (billingResult.getResponseCode() == 0 && !detailsList.isEmpty()) {

                productDetails = detailsList.get(0);
                detailsLoaded = true;

                // Update the item's price in the dialog
                updatePriceText();

            }

        });

    }

    private void startConnection() {

        // Every purchase update from a launched flow goes to onPurchasesUpdated through this
        // listener.
        billingClient = BillingClient.newBuilder(context)
                        .setListener((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases))
                        .enablePendingPurchases()
                        .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Details are requested only after a successful setup; a failed setup skips the
                // query and leaves detailsLoaded false.
                if (billingResult.getResponseCode() == 0) {
                    queryProductDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }

        });

    }

    private void setupRestoreButton() {

        // Runs after each dialog show and returns if the layout gave no status view.
        if (statusText == null) {
            return;
        }

        // Restore button clicked
        statusText.setOnClickListener(view -> {

            // Make sure the billing client is connected
            if (billingClient == null || !billingClient.isReady()) {

                // Stops before touching the client when it is missing or not connected, so the
                // text stays enabled.
                Toast.makeText(context, context.getString(ResourceIds.billingNotReady), Toast.LENGTH_SHORT).show();

                return;

            }

            // Restore the in-app purchases
            Toast.makeText(context, context.getString(ResourceIds.restoringText), Toast.LENGTH_SHORT).show();

            statusText.setText(context.getString(ResourceIds.restoringText));
            // Disabling the text blocks repeated taps until the query callback re-enables it.
            statusText.setEnabled(false);

            // Query the purchases after 500ms
            QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                    .setProductType("inapp")
                    .build();

            // The query starts 500 ms after the tap; its callback may run off the main thread, so
            // the UI work goes through runOnUiThread. The Handler binds to the main looper because
            // it is created inside a click listener.
            new Handler().postDelayed(() -> billingClient.queryPurchasesAsync(queryParams, (billingResult, purchases) -> ((Activity) context).runOnUiThread(() -> {

                statusText.setText(context.getString(ResourceIds.restoreLabel));
                statusText.setEnabled(true);

                if (billingResult.getResponseCode() == 0) {

                    for (Purchase purchase : purchases) {
                        if (purchase.getProducts().contains(productId)) {

                            // Mark as premium and show thanks dialog
                            User.setPremium(context, true);
                            showPremiumThanks(true);

                            // Returning after the first match skips the not-found toast below.
                            return;

                        }
                    }

                    // Reached when the query succeeds but no purchase has the product id.
                    Toast.makeText(context, context.getString(ResourceIds.noPurchaseFound), Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(context, context.getString(ResourceIds.restoreFailed), Toast.LENGTH_LONG).show();

                }

            })), 500);

        });

    }

    private void showPurchaseDialog() {

        // Stops repeated checkPremium calls from stacking purchase dialogs.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        // Open the premium purchase dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Inflated with no parent because the dialog supplies one; purchaseButton and statusText
        // are re-bound to this new layout on each show.
        View dialogLayout = ((Activity) context).getLayoutInflater().inflate(LayoutRes.purchaseDialogLayout, null);

        purchaseButton = (Button) dialogLayout.findViewById(ViewRes.purchaseButtonId);
        statusText = (TextView) dialogLayout.findViewById(ViewRes.statusTextId);

        // Create the dialog title view
        View titleView = ((Activity) context).getLayoutInflater().inflate(LayoutRes.dialogTitleLayout, null);

        TextView title = (TextView) titleView.findViewById(ViewRes.dialogTitleId);
        title.setGravity(Gravity.CENTER);
        // Builds a bold title followed by a grey subtitle from two string resources.
        title.setText(Html.fromHtml(
                "<b>" + context.getText(ResourceIds.premiumTitle) + "</b> <font color='#999999'>" + context.getText(ResourceIds.premiumSubtitle) + "</font>"
        ));

        // Add the dialog title
        builder.setCustomTitle(titleView);

        // Add the dialog view
        builder.setView(dialogLayout);
        builder.setCancelable(true);

        dialog = builder.create();
        dialog.show();

        // Setup the restore button
        setupRestoreButton();

        // Update the price of the premium button
        if (detailsLoaded) {
            // Fills the price at once when details arrived first; otherwise the details callback
            // does it later.
            updatePriceText();
        }

    }

    private void showPremiumThanks(boolean saveAds) {

        // Closes the purchase dialog first so the thanks dialog does not show on top of it.
        if (dialog != null && dialog.isShowing()) {

            // Close the premium dialog
            dialog.dismiss();

        }

        // Thanks the user
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The layout root is cast straight to TextView, so dialogTextLayout must have a TextView
        // as its root.
        TextView message = (TextView) ((Activity) context).getLayoutInflater().inflate(LayoutRes.dialogTextLayout, null);
        message.setGravity(Gravity.CENTER);
        message.setText(Html.fromHtml("<b>" + context.getText(ResourceIds.thanksMessage) + "</b>"));

        // Set the dialog title and message
        builder.setCustomTitle(message);
        builder.setMessage(context.getString(ResourceIds.thanksTitle));

        // Set the dialog OK button
        builder.setPositiveButton("OK", null);

        // Allow the dialog to be cancelled
        builder.setCancelable(true);

        // Create and show the dialog
        Dialog thanksDialog = builder.create();
        // saveAds is true only after a purchase or restore; checkPremium passes false for an
        // existing owner, so that path writes no preference.
        if (saveAds) {

            // The removeAds flag is written when the thanks dialog closes, however it is closed,
            // not at purchase time.
            thanksDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                    // Tell the system that the ads must be disabled
                    SharedPreferences.Editor sp = context.getSharedPreferences("default", Context.MODE_PRIVATE).edit();
                    sp.putBoolean("removeAds", true);
                    // apply commits the edit in memory at once and writes it to disk in the
                    // background.
                    sp.apply();

                }
            });

        }

        thanksDialog.show();

    }

    public void checkPremium() {

        // Decides from the premium flag stored through User, not from a live query to Play.
        if (User.isPremium(context)) {

            showPremiumThanks(false);

        } else {

            showPurchaseDialog();

        }

    }

}
