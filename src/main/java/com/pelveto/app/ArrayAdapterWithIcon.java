/*
 * An ArrayAdapter that shows strings in the platform select_dialog_item row and puts a 30 dp icon
 * to the left of each one. The icons come from a second list of drawable resource ids, matched to
 * the items by index. The constructors only store the two lists, and getView builds each row: it
 * lets the superclass fill in the text, sets a fixed height and text size, then adds the icon for
 * that position.
 */
package com.pelveto.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.AppUtils;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private List<Integer> images;

    /**
     * items and images are paired by position, so images.get(i) is the icon for items.get(i).
     */
    public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
        super(context, android.R.layout.select_dialog_item, items);
        this.images = images;
    }

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
        super(context, android.R.layout.select_dialog_item, items);
        // Arrays.asList wraps the array as a fixed-size list, so the images list cannot grow or
        // shrink afterwards.
        this.images = Arrays.asList(images);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view =  super.getView(position, convertView, parent);

        Resources r = getContext().getResources();

        TextView textView = view.findViewById(android.R.id.text1);


        // Each row is set to 50 dp tall and its text to 17 sp, overriding the values from the
        // platform layout.
        int rowHeight = AppUtils.dpToPx(50);
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        textView.setLayoutParams(param);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        // images may be shorter than items. Rows past its end, or with a null entry, get no icon,
        // even when the recycled row had one.
        textView.setCompoundDrawables(null, null, null, null);
        if (position < images.size()) {
            Integer value = images.get(position);

            if (value != null) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), value);
                if (drawable != null) {

                    // The bitmap is placed in a new BitmapDrawable, so setBounds below sizes that
                    // new drawable and not the one returned by getDrawable.
                    Bitmap b = ((BitmapDrawable) drawable).getBitmap();

                    int width = AppUtils.dpToPx(30);
                    int height = AppUtils.dpToPx(30);

                    Drawable image = new BitmapDrawable(r, b);
                    // setCompoundDrawables draws the drawable at its current bounds, so these
                    // bounds decide the icon size: 30 dp by 30 dp.
                    image.setBounds(0, 0, width, height);

                    textView.setCompoundDrawables(image, null, null, null);
                    textView.setCompoundDrawablePadding(AppUtils.dpToPx(10));
                }
            }

        }


        return view;
    }

}
