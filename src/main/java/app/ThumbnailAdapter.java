package app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.FileUtils;
import app.util.JsonUtils;

import com.pelveto.app.MyImageView;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.json.JSONObject;

public class ThumbnailAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    private ArrayList<JSONObject> items;

    private DisplayImageOptions imageOptions;

    public ThumbnailAdapter(Context context) {
        this.items = new ArrayList<>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // Build and keep the display options used to show the thumbnails
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .build();
    }

    /**
     * Append an item to the list
     *
     * @param jsonItem the item to append
     */
    public void addItem(JSONObject jsonItem) {
        items.add(jsonItem);
    }

    /**
     * Get the post item at a location
     *
     * @param position the location of the item
     * @return the item
     */
    @Override
    public JSONObject getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Get the number of items
     *
     * @return the number of items in the list
     */
    @Override
    public int getCount() {
        // Make sure the internal array is as small as possible before returning its size
        items.trimToSize();
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ThumbnailHolder holder;

        if (convertView == null) {

            holder = new ThumbnailHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {

                convertView = inflater.inflate(LayoutRes.articleItemLayout, null);

                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        AppUtils.dpToPx(140)
                ));

                holder.image = convertView.findViewById(ViewRes.thumbnailViewId);
                holder.title = convertView.findViewById(ViewRes.titleId);

                convertView.setTag(holder);

            }

        } else {

            // Get the cached holder
            holder = (ThumbnailHolder) convertView.getTag();

        }

        // Get the item details
        JSONObject jsonItem = getItem(position);

        // Load the thumbnail
        String thumbnail = JsonUtils.getStringOrNull(jsonItem, "thumbnail");
        if (holder.image.getTag() == null || !holder.image.getTag().equals(thumbnail)) {

            holder.image.setShowProgress(false);
            holder.image.setScaleType("cover");
            holder.image.load(thumbnail, FileUtils.getFileExtension(thumbnail));
            holder.image.setTag(thumbnail);

        }

        // Set the title
        String title = JsonUtils.getStringOrNull(jsonItem, "name");
        holder.title.setText(title);

        return convertView;

    }

    public static class ThumbnailHolder {

        public MyImageView image;
        public TextView title;

    }

}
