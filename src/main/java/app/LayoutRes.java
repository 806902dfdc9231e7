/*
 * Collects layout ids as static int fields, most as literals and the last three read from the
 * generated R class at class load. Other classes inflate through these names: cardLayout for
 * article cards, articleItemLayout for thumbnails, fragmentLayout and listFragmentLayout for the
 * fragments, and the dialog layouts for the premium screens. Changing a value changes which layout
 * those calls inflate. No field is final.
 */
package app;

import com.pelveto.app.R;

public abstract class LayoutRes {

    public static int layout_7f0a001c = 2131361820;

    public static int layout_7f0a001d = 2131361821;

    public static int layout_7f0a001e = 2131361822;

    public static int layout_7f0a001f = 2131361823;

    public static int layout_7f0a0020 = 2131361824;

    public static int layout_7f0a0021 = 2131361825;

    public static int layout_7f0a0022 = 2131361826;

    public static int dialogTextLayout = 2131361828;

    public static int layout_7f0a0034 = 2131361844;

    public static int layout_7f0a0035 = 2131361845;

    public static int layout_7f0a0036 = 2131361846;

    public static int fragmentLayout = 2131361849;

    public static int articleItemLayout = 2131361850;

    public static int layout_7f0a003b = 2131361851;

    public static int layout_7f0a003d = 2131361853;

    public static int listFragmentLayout = 2131361854;

    public static int cardLayout = 2131361855;

    public static int layout_7f0a0040 = 2131361856;

    public static int layout_7f0a0057 = 2131361879;

    public static int purchaseDialogLayout = 2131361896;

    public static int dialogTitleLayout = 2131361897;

    public static int layout_7f0a006a = 2131361898;

    public static int layout_7f0a006b = 2131361899;

    /**
     * From here on the values come from R rather than literals.
     */
    public static int activityCrop = R.layout.activity_crop;

    public static int adjustPanel = R.layout.adjust_panel;

    public static int pickerDialogLayout = R.layout.picker_dialog;

}
