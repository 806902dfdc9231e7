/*
 * A grid adapter that shows filters, where each item is a JSONObject. The "thumbnail" URL goes
 * into a MyImageView and the "name" goes into a TextView. Items are only added to or removed from
 * the backing list, and the owner must call notifyDataSetChanged itself. getView follows the
 * ViewHolder pattern: the holder is stored as the view's tag when the view is inflated, and is
 * read back when the view is recycled.
 */
package com.pelveto.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import app.util.AppUtils;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class FilterGridAdapter extends BaseAdapter {
	
	private ArrayList<JSONObject> mItems = new ArrayList<>();
	private Context context;
	private LayoutInflater inflater;
	private DisplayImageOptions thumbOptions;
	
	/**
	 * Keeps the child views of a cell, so a recycled cell does not need to call findViewById
	 * again.
	 */
	public static class ViewHolder {
		public TextView name;
		public MyImageView image;
	}
	
	public FilterGridAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		thumbOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(false) // previews not saved in memory
		.cacheOnDisk(true)
		.build();
	}

	public void removeAll() {
		if(this.getCount() > 0) mItems.clear();
	}
	
	public void remove(JSONObject file) {
		mItems.remove(file);
		mItems.trimToSize();
	}
	
	public void add(JSONObject file) {
		mItems.add(file);
	}
	
	public int getCount() {
		// Calling trimToSize on every count shrinks the list's storage to match its size. It does
		// not change the number returned.
		mItems.trimToSize();
		return mItems.size();
	}

	public JSONObject getItem(int position) {
		// Returns null for a position at or past the end, and does not throw.
		if(position < mItems.size()) return mItems.get(position);
		else return null;
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if(vi != null) {

				convertView = vi.inflate(R.layout.filter_grid_item, null);
				// Every cell is 140 dp tall, and its width fills the grid column.
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,AppUtils.dpToPx(140)));
				
				holder.image = convertView.findViewById(R.id.previewImage);
				holder.name = convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}
			
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		

		JSONObject json = getItem(position);

		String previewUrl = JsonUtils.getStringOrNull(json, "thumbnail");

		// The image view's tag holds the URL that was last loaded into it. A recycled cell that
		// already shows this thumbnail is not reloaded, while a new cell has a null tag and always
		// loads.
		if((holder.image.getTag() == null) || !holder.image.getTag().equals(previewUrl)) {
			holder.image.setShowProgress(false);
			holder.image.setScaleType("cover");
			holder.image.load(previewUrl, FileUtils.getFileExtension(previewUrl));
			holder.image.setTag(previewUrl);
		}

		String filterName = JsonUtils.getStringOrNull(json, "name");
		holder.name.setText(filterName);
		
		
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it follows the item's place in the list and not the
		// item itself.
		return position;
	}
}
