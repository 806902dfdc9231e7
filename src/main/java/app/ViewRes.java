/*
 * Maps readable names to view ids as static int fields: the first block holds literals, and the
 * block from adjustCancel on reads from the generated R class at class load. The adapters,
 * fragments and premium dialog pass these names to findViewById, so each id must exist in the
 * layout being searched, on a view of the type the caller assigns; a missing id yields null and a
 * wrong type a ClassCastException when the view is bound. No field is final.
 */
package app;

import com.pelveto.app.R;

public abstract class ViewRes {

    public static int id_7f070004 = 2131165188;

    public static int id_7f070005 = 2131165189;

    public static int id_7f070008 = 2131165192;

    public static int id_7f070009 = 2131165193;

    public static int id_7f07002c = 2131165228;

    public static int id_7f07003f = 2131165247;

    public static int adViewId = 2131165249;

    public static int id_7f07004b = 2131165259;

    public static int id_7f070050 = 2131165264;

    public static int id_7f070052 = 2131165266;

    public static int id_7f070058 = 2131165272;

    public static int id_7f07005a = 2131165274;

    public static int id_7f07005b = 2131165275;

    public static int id_7f070061 = 2131165281;

    /**
     * ListFragment stores the view with this id in rootView instead of the inflated root.
     */
    public static int listViewId = 2131165300;

    public static int id_7f070077 = 2131165303;

    public static int id_7f070080 = 2131165312;

    public static int id_7f070086 = 2131165318;

    /**
     * Looked up as a TextView on the article card, which receives the upload count label or an
     * empty string.
     */
    public static int uploadCountId = 2131165319;

    public static int id_7f07008b = 2131165323;

    public static int id_7f070094 = 2131165332;

    public static int id_7f070096 = 2131165334;

    public static int id_7f070097 = 2131165335;

    public static int id_7f070098 = 2131165336;

    public static int id_7f07009a = 2131165338;

    public static int id_7f0700a2 = 2131165346;

    public static int id_7f0700af = 2131165359;

    public static int id_7f0700b0 = 2131165360;

    public static int id_7f0700b1 = 2131165361;

    public static int id_7f0700b2 = 2131165362;

    /**
     * The article card's click and long-click handlers read the holder from this view's parent
     * tag, so the view must be a direct child of the card root that carries the tag.
     */
    public static int cardClickId = 2131165365;

    public static int id_7f0700b8 = 2131165368;

    public static int id_7f0700b9 = 2131165369;

    public static int id_7f0700c2 = 2131165378;

    public static int id_7f0700c4 = 2131165380;

    public static int id_7f0700c5 = 2131165381;

    public static int id_7f0700c6 = 2131165382;

    /**
     * Both the article card and the thumbnail layout look up a TextView with this id for the item
     * name.
     */
    public static int titleId = 2131165390;

    /**
     * Looked up as a TextView on the article card, which shows the formatted note count in
     * brackets.
     */
    public static int noteCountId = 2131165391;

    /**
     * Looked up as an ImageView on the article card, shown only for items published within the
     * last 24 hours.
     */
    public static int dateBadgeId = 2131165394;

    public static int id_7f0700d8 = 2131165400;

    public static int id_7f0700d9 = 2131165401;

    public static int id_7f0700e2 = 2131165410;

    public static int id_7f0700e3 = 2131165411;

    public static int id_7f0700e5 = 2131165413;

    public static int id_7f0700e6 = 2131165414;

    public static int id_7f0700e7 = 2131165415;

    public static int premiumBadgeId = 2131165416;

    /**
     * Both adapters expect a MyImageView with this id, since they call its load and progress
     * methods.
     */
    public static int thumbnailViewId = 2131165418;

    public static int id_7f0700eb = 2131165419;

    public static int id_7f0700ec = 2131165420;

    public static int id_7f0700ee = 2131165422;

    public static int id_7f0700ef = 2131165423;

    /**
     * Looked up as a Button in the purchase dialog layout, which receives the price text and the
     * purchase click.
     */
    public static int purchaseButtonId = 2131165427;

    public static int id_7f0700f5 = 2131165429;

    public static int id_7f0700f6 = 2131165430;

    public static int id_7f0700fa = 2131165434;

    /**
     * Looked up as a TextView in the purchase dialog layout, which serves as the restore button.
     */
    public static int statusTextId = 2131165435;

    public static int id_7f0700fc = 2131165436;

    public static int id_7f0700fd = 2131165437;

    public static int id_7f070101 = 2131165441;

    public static int id_7f070102 = 2131165442;

    public static int id_7f07010e = 2131165454;

    public static int id_7f070115 = 2131165461;

    public static int id_7f07011c = 2131165468;

    public static int id_7f07011d = 2131165469;

    /**
     * Looked up as a FrameLayout whose width sets the full scale of the rating bar.
     */
    public static int ratingBackgroundId = 2131165479;

    /**
     * The bar receives FrameLayout params, so it must sit inside a FrameLayout; its width is the
     * background width times rating over 5, so a rating of 4 on a 200 px background gives 160 px.
     */
    public static int ratingBarId = 2131165480;

    public static int id_7f07012a = 2131165482;

    public static int id_7f07012e = 2131165486;

    public static int id_7f07013e = 2131165502;

    /**
     * Looked up as a TextView in the dialog title layout, centred and filled with the premium
     * title.
     */
    public static int dialogTitleId = 2131165507;

    public static int id_7f070146 = 2131165510;

    public static int id_7f07014b = 2131165515;

    public static int id_7f07014e = 2131165518;

    public static int id_7f070156 = 2131165526;

    public static int id_7f070159 = 2131165529;

    public static int id_7f07015a = 2131165530;

    public static int id_7f07015e = 2131165534;

    /**
     * From here on the ids come from R rather than literals.
     */
    public static int adjustCancel = R.id.adjustCancel;

    public static int adjustContainer = R.id.adjustContainer;

    public static int adjustSeekBar = R.id.adjustSeekBar;

    public static int back = R.id.back;

    public static int brightness = R.id.brightness;

    public static int cameraButton = R.id.cameraButton;

    public static int confirm = R.id.confirm;

    public static int contrast = R.id.contrast;

    public static int cropLayout = R.id.cropLayout;

    public static int editMenu = R.id.editMenu;

    public static int editToggle = R.id.editToggle;

    public static int flip = R.id.flip;

    public static int frameOverlay = R.id.frameOverlay;

    public static int galleryButton = R.id.galleryButton;

    public static int hue = R.id.hue;

    public static int progress = R.id.progress;

    public static int recentImagesContainer = R.id.recentImagesContainer;

    public static int recentImagesHeader = R.id.recentImagesHeader;

    public static int saturation = R.id.saturation;

    public static int title = R.id.title;

    public static int toolbar = R.id.toolbar;

}
