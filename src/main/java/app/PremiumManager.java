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

import com.android.billingclient.api.Purchase;

import billing.BillingStateListener;
import billing.PurchaseQueryParams;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PremiumManager {

    private final Context context;
    private final String productId = "premium";

    private com.android.billingclient.api.a_2 billingClient;
    private com.android.billingclient.api.f_2 productDetails;
    private boolean detailsLoaded = false;

    private androidx.appcompat.app.b_2 dialog;
    private Button purchaseButton;
    private TextView statusText;

    public PremiumManager(Context context) {

        this.context = context;

        // Launch the connection to Google Play
        startConnection();

    }

    private void launchPurchase() {

        if (productDetails == null) {
            return;
        }

        com.android.billingclient.api.c_2 flowParams = com.android.billingclient.api.c_2.a()
                .b(Collections.singletonList(
                        com.android.billingclient.api.c_2.b_2.a()
                                .b(productDetails)
                                .a()
                ))
                .a();

        billingClient.b((Activity) context, flowParams);

    }

    private void updatePriceText() {

        if (purchaseButton == null) {
            return;
        }

        // Get the price of the item
        com.android.billingclient.api.f_2.b_2 offerDetails = productDetails.a();
        String price = Objects.requireNonNull(offerDetails).a();

        purchaseButton.setText(context.getString(ResourceIds.buyPriceLabel, price));

        purchaseButton.setOnClickListener(view -> launchPurchase());
    }

    private void onPurchasesUpdated(com.android.billingclient.api.d_2 billingResult, List purchases) {

        if (billingResult.b() == 0 && purchases != null) {

            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase.b().contains(productId)) {

                    // User has remove the ads
                    PremiumPrefs.setPremium(context, true);

                    // Show thanks dialog
                    showPremiumThanks(true);
                    break;

                }
            }

        } else if (billingResult.b() == 1) {

            Toast.makeText(context, ResourceIds.purchaseCanceled, Toast.LENGTH_SHORT).show();

        } else {

            Toast.makeText(context, ResourceIds.purchaseFailed, Toast.LENGTH_SHORT).show();

        }

    }

    private void queryProductDetails() {

        com.android.billingclient.api.g_2.b_2 product = com.android.billingclient.api.g_2.b_2.a()
                .b(productId)
                .c("inapp")
                .a();

        com.android.billingclient.api.g_2 queryParams = com.android.billingclient.api.g_2.a()
                .b(Collections.singletonList(product))
                .a();

        billingClient.d(queryParams, (billingResult, detailsList) -> {

            if (billingResult.b() == 0 && !detailsList.isEmpty()) {

                productDetails = detailsList.get(0);
                detailsLoaded = true;

                // Update the item's price in the dialog
                updatePriceText();

            }

        });

    }

    private void startConnection() {

        billingClient = com.android.billingclient.api.a_2.c(context)
                        .d((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases))
                        .b()
                        .a();

        billingClient.f(new BillingStateListener() {
            @Override
            public void onSetupFinished(com.android.billingclient.api.d_2 billingResult) {
                if (billingResult.b() == 0) {
                    queryProductDetails();
                }
            }

            @Override
            public void onDisconnected() {

            }

        });

    }

    private void setupRestoreButton() {

        if (statusText == null) {
            return;
        }

        // Restore button clicked
        statusText.setOnClickListener(view -> {

            // Make sure the billing client is connected
            if (billingClient == null || !billingClient.a()) {

                Toast.makeText(context, context.getString(ResourceIds.billingNotReady), Toast.LENGTH_SHORT).show();

                return;

            }

            // Restore the in-app purchases
            Toast.makeText(context, context.getString(ResourceIds.restoringText), Toast.LENGTH_SHORT).show();

            statusText.setText(context.getString(ResourceIds.restoringText));
            statusText.setEnabled(false);

            // Query the purchases after 500ms
            PurchaseQueryParams queryParams = PurchaseQueryParams.newBuilder()
                    .setProductType("inapp")
                    .build();

            new Handler().postDelayed(() -> billingClient.e(queryParams, (billingResult, purchases) -> ((Activity) context).runOnUiThread(() -> {

                statusText.setText(context.getString(ResourceIds.restoreLabel));
                statusText.setEnabled(true);

                if (billingResult.b() == 0) {

                    for (Purchase purchase : purchases) {
                        if (purchase.b().contains(productId)) {

                            // Mark as premium and show thanks dialog
                            PremiumPrefs.setPremium(context, true);
                            showPremiumThanks(true);

                            return;

                        }
                    }

                    Toast.makeText(context, context.getString(ResourceIds.noPurchaseFound), Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(context, context.getString(ResourceIds.restoreFailed), Toast.LENGTH_LONG).show();

                }

            })), 500);

        });

    }

    private void showPurchaseDialog() {

        if (dialog != null && dialog.isShowing()) {
            return;
        }

        // Open the premium purchase dialog
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(context);

        View dialogLayout = ((Activity) context).getLayoutInflater().inflate(LayoutRes.purchaseDialogLayout, null);

        purchaseButton = (Button) dialogLayout.findViewById(ViewRes.purchaseButtonId);
        statusText = (TextView) dialogLayout.findViewById(ViewRes.statusTextId);

        // Create the dialog title view
        View titleView = ((Activity) context).getLayoutInflater().inflate(LayoutRes.dialogTitleLayout, null);

        TextView title = (TextView) titleView.findViewById(ViewRes.dialogTitleId);
        title.setGravity(Gravity.CENTER);
        title.setText(Html.fromHtml(
                "<b>" + context.getText(ResourceIds.premiumTitle) + "</b> <font color='#999999'>" + context.getText(ResourceIds.premiumSubtitle) + "</font>"
        ));

        // Add the dialog title
        builder.e(titleView);

        // Add the dialog view
        builder.s(dialogLayout);
        builder.d(true);

        dialog = builder.a();
        dialog.show();

        // Setup the restore button
        setupRestoreButton();

        // Update the price of the premium button
        if (detailsLoaded) {
            updatePriceText();
        }

    }

    private void showPremiumThanks(boolean saveAds) {

        if (dialog != null && dialog.isShowing()) {

            // Close the premium dialog
            dialog.dismiss();

        }

        // Thanks the user
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(context);

        TextView message = (TextView) ((Activity) context).getLayoutInflater().inflate(LayoutRes.dialogTextLayout, null);
        message.setGravity(Gravity.CENTER);
        message.setText(Html.fromHtml("<b>" + context.getText(ResourceIds.thanksMessage) + "</b>"));

        // Set the dialog title and message
        builder.e(message);
        builder.i(context.getString(ResourceIds.thanksTitle));

        // Set the dialog OK button
        builder.o("OK", null);

        // Allow the dialog to be cancelled
        builder.d(true);

        // Create and show the dialog
        Dialog thanksDialog = builder.a();
        if (saveAds) {

            thanksDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                    // Tell the system that the ads must be disabled
                    SharedPreferences.Editor sp = context.getSharedPreferences("default", Context.MODE_PRIVATE).edit();
                    sp.putBoolean("removeAds", true);
                    sp.apply();

                }
            });

        }

        thanksDialog.show();

    }

    public void checkPremium() {

        if (PremiumPrefs.isPremium(context)) {

            showPremiumThanks(false);

        } else {

            showPurchaseDialog();

        }

    }

}
