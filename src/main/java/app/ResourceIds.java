/*
 * Gives string resource ids readable names, so code outside the app's own package can reach them
 * through one class. Each field takes its R.string value when the class loads. None is final, so
 * each holds whatever was last assigned to it. The groups cover upload labels, image and network
 * errors, the premium purchase and restore messages, picker titles and permission prompts.
 */
package app;

import com.pelveto.app.R;

public abstract class ResourceIds {

    public static int uploadPlural = R.string.photos;

    public static int uploadSingular = R.string.photo;

    public static int customLabel = R.string.text;

    public static int imageLoadErrorMessage = R.string.error_read_image;

    public static int networkUnavailableMessage = R.string.network_unavailable;

    public static int premiumTitle = R.string.premium_title;

    public static int premiumSubtitle = R.string.premium_subtitle;

    public static int buyPriceLabel = R.string.buy_price;

    public static int restoreLabel = R.string.restore;

    /**
     * restoringText is the in-progress wording, beside restoreLabel for the action and the outcome
     * messages that follow it.
     */
    public static int restoringText = R.string.restoring;

    public static int noPurchaseFound = R.string.no_purchase_found;

    public static int restoreFailed = R.string.restore_failed;

    public static int billingNotReady = R.string.billing_not_ready;

    public static int purchaseCanceled = R.string.purchase_canceled;

    public static int purchaseFailed = R.string.purchase_failed;

    public static int thanksTitle = R.string.thanks_title;

    public static int thanksMessage = R.string.thanks_message;

    public static int pickerTitle = R.string.picker_title;

    public static int chooserTitle = R.string.chooser_title;

    public static int permissionTitle = R.string.permission_title;

    public static int cameraPermissionMessage = R.string.camera_permission_message;

    public static int readPermissionMessage = R.string.read_permission_message;

}
