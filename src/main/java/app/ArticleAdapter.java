package app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pelveto.app.MyImageView;
import com.pelveto.app.PagedListController;

import app.util.AppUtils;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAdapter extends BaseAdapter {

    private ArrayList<JSONObject> items;

    // The context of the adapter
    private Context context;

    private PagedListController listener;

    public ArticleAdapter(Context context, PagedListController listener) {

        this.items = new ArrayList<>();

        this.context = context;
        this.listener = listener;

    }

    /**
     * Append an item to the list
     *
     * @param jsonItem the item to append
     */
    public void addItem(final JSONObject jsonItem) {

        // Synchronize the access to the list
        synchronized (items) {

            items.add(jsonItem);

            notifyDataSetChanged();

        }

    }

    /**
     * Get the post item at a location
     *
     * @param position the location of the item
     * @return the item
     */
    @Override
    public JSONObject getItem(int position) {

        JSONObject item = null;

        // Check if the position is not out of the list
        synchronized (items) {

            if (position < 0 || position >= items.size()) {
                return null;
            }

            item = items.get(position);

        }

        return item;

    }

    public int indexOfId(String id) {

        synchronized (items) {

            for (int i = 0; i < items.size(); i++) {

                try {

                    // Convert the object to JSONObject
                    JSONObject item = items.get(i);
                    if (item.getString("id").equals(id)) {

                        return i;

                    }

                } catch (JSONException e) {

                    // An item without an id is skipped; a later item may still match
                    e.printStackTrace();

                }

            }

        }

        return -1;

    }

    public void removeAt(int index) {

        synchronized (items) {

            // Make sure the item is valid
            final JSONObject item = getItem(index);
            if (item != null) {

                // Remove the item
                items.remove(item);

                // Update the list
                items.trimToSize();
                notifyDataSetChanged();

            }

        }

    }

    public void clearItems() {

        synchronized (items) {

            if (getCount() > 0) {

                items.clear();
                notifyDataSetChanged();

            }

        }

    }

    /**
     * Get the number of items
     *
     * @return the number of items in the list
     */
    @Override
    public int getCount() {

        int size = 0;

        // Get the items size
        synchronized (items) {

            // Make sure the internal array is as small as possible to save memory before returning its size
            items.trimToSize();

            size = items.size();

        }

        // Return the size
        return size;

    }

    @Override
    public long getItemId(int position) {

        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Make sure the position is valid
        if (position < 0 || position >= getCount()) {

            // Return the convert view if not null
            if (convertView != null) {

                return convertView;

            } else {

                // Return an empty view
                return new View(context);

            }

        }

        ArticleHolder holder;

        if (convertView == null) {

            holder = new ArticleHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {

                convertView = inflater.inflate(LayoutRes.cardLayout, parent, false);

                holder.position = position;
                holder.adView = convertView.findViewById(ViewRes.adViewId);
                holder.thumbnail = convertView.findViewById(ViewRes.thumbnailViewId);
                holder.dateBadge = convertView.findViewById(ViewRes.dateBadgeId);
                holder.title = convertView.findViewById(ViewRes.titleId);
                holder.ratingBackground = convertView.findViewById(ViewRes.ratingBackgroundId);
                holder.ratingBar = convertView.findViewById(ViewRes.ratingBarId);
                holder.uploadCount = convertView.findViewById(ViewRes.uploadCountId);
                holder.noteCount = convertView.findViewById(ViewRes.noteCountId);
                holder.premiumBadge = convertView.findViewById(ViewRes.premiumBadgeId);

                convertView.setTag(holder);

                convertView.findViewById(ViewRes.cardClickId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ArticleHolder holder = (ArticleHolder) ((ViewGroup) v.getParent()).getTag();

                        JSONObject item = getItem(holder.position);
                        if (item != null) {

                            // Open the item detail
                            listener.openItem(item);

                        }

                    }

                });

                if (listener.favoriteMode) {

                    convertView.findViewById(ViewRes.cardClickId).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            ArticleHolder holder = (ArticleHolder) ((ViewGroup) v.getParent()).getTag();

                            if (holder.position >= 0 && holder.position < getCount()) {
                                listener.showTooltip(holder.position, true);
                            }

                            return true;

                        }

                    });

                }

            }

        } else {

            holder = (ArticleHolder) convertView.getTag();

        }

        // Assign the position
        holder.position = position;

        // Get the JSON item
        final JSONObject item = getItem(position);
        if (item != null) {

            // Load the thumbnail
            String thumbnail = JsonUtils.getStringOrNull(item, "thumbnail");
            if (holder.thumbnail.getTag() == null || !holder.thumbnail.getTag().equals(thumbnail)) {

                Integer pSize = 96;

                // Get the thumbnail size
                String previewsSize = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("configPreviewsSizeList", "normal");
                if (previewsSize.equals("normal")) {
                    pSize = 96;
                } else if (previewsSize.equals("large")) {
                    pSize = 124;
                }

                // Set the layout params of the thumbnail image
                final int size = AppUtils.dpToPx(pSize);
                holder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(
                        size,
                        size
                ));

                // Show the image
                holder.thumbnail.setShowProgress(false);
                holder.thumbnail.setScaleType("cover");
                holder.thumbnail.load(thumbnail, FileUtils.getFileExtension(thumbnail));
                holder.thumbnail.setTag(thumbnail);

            }

            // A recycled row keeps no badge from its previous item
            holder.dateBadge.setVisibility(View.GONE);
            String dateStr = JsonUtils.getStringOrNull(item, "date_publish");
            if (dateStr != null) {

                // Parse the date of the item
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE);
                Date date = null;
                try {
                    date = dayFormat.parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // If the date is not null, we can proceed
                if (date != null) {

                    Date now = new Date();

                    // Check if the date of the item is in the last 24 hours
                    if (date.getTime() / 1000 > now.getTime() / 1000 - (3600 * 24)) {

                        // Show the badge
                        holder.dateBadge.setVisibility(View.VISIBLE);

                    } else {

                        // Hide the badge
                        holder.dateBadge.setVisibility(View.GONE);

                    }

                }

            }

            // Resize the rating bar once the background is laid out
            final ArticleHolder finalHolder = holder;
            final Double rating = JsonUtils.getDoubleOrNull(item, "notation");
            if (rating != null) {

                holder.ratingBackground.post(new Runnable() {
                    @Override
                    public void run() {

                        // Change the width of the rating bar
                        int maxWidth = finalHolder.ratingBackground.getWidth();
                        double barWidth = maxWidth * (rating / 5);
                        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams((int) barWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        finalHolder.ratingBar.setLayoutParams(barParams);

                    }
                });

            } else {

                // No rating: no bar, whatever the recycled row showed
                holder.ratingBar.setLayoutParams(new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));

            }

            // Get and set the title
            String title = JsonUtils.getStringOrNull(item, "name");

            // Set the title
            holder.title.setText(title);

            Integer uploadCount = JsonUtils.getIntegerOrNull(item, "nb_upload");
            if (uploadCount != null) {

                // Prepare the label text of the upload count
                String labelText = "";
                if (uploadCount > 0) {
                    labelText = "" + uploadCount + " " +
                            (uploadCount > 1 ? context.getString(ResourceIds.uploadPlural) : context.getString(ResourceIds.uploadSingular));
                }

                // Check if the item allows a custom text
                String customUpload = JsonUtils.getStringOrNull(item, "text_custom");
                if (customUpload != null && customUpload.equals("yes")) {

                    if (uploadCount > 0) {

                        labelText += " + ";

                    }

                    labelText += context.getString(ResourceIds.customLabel);

                }

                holder.uploadCount.setText(labelText);

            } else {

                holder.uploadCount.setText("");

            }

            String premiumOnly = JsonUtils.getStringOrNull(item, "premium_user");
            if (premiumOnly != null && premiumOnly.equals("yes")) {

                holder.premiumBadge.setVisibility(View.VISIBLE);

            } else {

                holder.premiumBadge.setVisibility(View.GONE);

            }

            Integer noteCount = JsonUtils.getIntegerOrNull(item, "nb_notes");
            if (noteCount != null) {

                // Select the current locale to get the number formatting
                Locale locale = Locale.ENGLISH;
                if (Locale.getDefault().getLanguage().equals("fr")) {
                    locale = Locale.FRENCH;
                }

                NumberFormat nf = NumberFormat.getInstance(locale);
                String formattedCount = nf.format(noteCount);

                holder.noteCount.setText("(" + formattedCount + ")");

            }

            if (convertView != null) {

                // Save the holder on the view
                convertView.setTag(holder);

            }

        }

        return convertView;

    }

    public static class ArticleHolder {

        public int position;

        public AdView adView;
        public MyImageView thumbnail;
        public ImageView dateBadge;
        public TextView title;
        public FrameLayout ratingBackground;
        public FrameLayout ratingBar;
        public TextView uploadCount;
        public TextView noteCount;
        public ImageView premiumBadge;

    }

}
