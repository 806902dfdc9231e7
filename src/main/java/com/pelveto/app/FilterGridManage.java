/*
 * Runs the filter screen: it loads the filter list into a grid, and it sends a picked photo to the
 * server to apply the chosen filter. For the list, process() may use the cached copy, refresh()
 * always goes to the network, and both pass through get and then setData, which adds the items to
 * FilterGridAdapter. A tap on a cell stores currentFilterId and opens the image picker. The picker
 * callback calls takeBitmap, which posts the photo as a JPEG. When the response has a resultURL,
 * ResultActivity is started with that URL and request code 77.
 */
package com.pelveto.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import app.UrlBuilder;
import app.util.AppUtils;
import app.util.BitmapUtils;
import util.ListCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterGridManage {
	
	private AsyncHttpClient httpClient;
	public FilterGridAdapter adapter;
	public GridView grid;
	private ViewGroup currentRetryButton = null;
	public View loading;
	public MainActivity context;

	private ListCache cacheList;
	public View container;

	private JSONObject jsonResult;

	public String currentFilterId;
	
	public static final int REQUEST_RESULT_ACTIVITY = 77;
	
	public FilterGridManage(MainActivity context, View container) {
		this.container = container;
		this.context = context;
		
		grid = container.findViewById(R.id.gridView);
		httpClient = new AsyncHttpClient();
		// AsyncHttpClient takes the timeout in milliseconds, so this is 60 seconds for both
		// requests.
		httpClient.setTimeout(60 * 1000);
		setLoading(false);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onFilterClick(parent, position);
			}
		});

		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				onFilterClick(parent, position);
				// A long press does the same as a tap, and is consumed so the tap does not follow.
				return true;
			}
		});
	}


	private void onFilterClick(AdapterView<?> parent, int position) {
		// The grid's adapter is a FilterGridAdapter, so getItem returns that filter's JSONObject.
		JSONObject filter = (JSONObject)parent.getAdapter().getItem(position);
		currentFilterId = AppUtils.getJsonString(filter, "id");
		openImagePicker();

		// An interstitial is requested only when the activity has an ad object.
		if(context.ad != null) context.ad.requestNewInterstitial();
	}

	private void openImagePicker() {
		context.imagePicker.pick(getImagePickerListener());
	}

	public ImagePicker.PickerCallback getImagePickerListener() {
		return new ImagePicker.PickerCallback() {
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				takeBitmap(bitmap);
			}

			@Override
			public void onCancelled() {

			}
		};
	}

	/**
	 * A null bitmap shows a read error and sends nothing. Otherwise the loading view stays visible
	 * until the request fails, the request succeeds, or the thumbnail step returns null.
	 */
	public void takeBitmap(Bitmap bitmap) {
		if(bitmap != null) {
			setLoading(true);

			// createThumbnail is given 1200 by 1200. If it returns null, the method stops before
			// any request is made.
			Bitmap compressedBitmap = BitmapUtils.createThumbnail(bitmap, 1200, 1200, true);
			if(compressedBitmap == null) {
				Toast.makeText(context, R.string.error_read_image, Toast.LENGTH_SHORT).show();
				setLoading(false);
				return;
			}

			RequestParams params = new RequestParams();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
			byte[] bitmapData = bos.toByteArray();
			// The JPEG bytes are copied into their own array before the stream is made, so
			// recycling the compressed bitmap afterwards does not affect the upload.
			ByteArrayInputStream bs = new ByteArrayInputStream(bitmapData);
			params.put("image", bs);
			compressedBitmap.recycle();

			Map<String, String> p = new HashMap<>();
			p.put("action", "process");
			// The filter id comes from the last tap. It is sent along with action=process.
			p.put("filterId", currentFilterId);
			String url = UrlBuilder.buildApiUrl(context, "filter", p);
			Debug.w("Call Url: " + url);

			httpClient.post(context, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					// called before request is started
				}

				@Override
				public void onProgress(long bytesWritten, long totalSize) {
					long percent = bytesWritten * 100 / totalSize;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
					Toast.makeText(context, R.string.error_send_data, Toast.LENGTH_SHORT).show();
					setLoading(false);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
					setLoading(false);

					// A response without resultURL only hides the loading view, and no new screen
					// opens.
					if(json.has("resultURL")) {
						try {
							String resultURL = json.getString("resultURL");
							Intent intent = new Intent(context, ResultActivity.class);
							intent.putExtra("url", resultURL);
							context.startActivityForResult(intent, REQUEST_RESULT_ACTIVITY);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}

			});
		}
		else Toast.makeText(context, R.string.error_read_image, Toast.LENGTH_SHORT).show();
	}

	public void cancelCurrentTask() {
		// The true argument also interrupts requests that are already running, not just those
		// waiting to start.
		if(httpClient != null) httpClient.cancelAllRequests(true);
	}

	public void process() {
		cancelCurrentTask();
		get(true);
	}
	
	public void refresh() {
		cancelCurrentTask();
		get(false);
	}
	
	public void clean() {
		// clean() empties the adapter. setData only appends, so any earlier items stay until
		// clean() is called.
		if(adapter != null) adapter.removeAll();
		grid.setSelection(0);
	}
	
	private void get(boolean cache) {
		JSONObject cacheJson = null;
		String jsonStr = null;
		
		// If a retry button from an earlier failure is still shown, it is removed before the next
		// load starts.
		if(currentRetryButton != null) {
			FrameLayout layout = (FrameLayout) currentRetryButton.getParent();
			layout.removeView(currentRetryButton);
			currentRetryButton = null;
		}
		
		if(cache) {
			
			// Lifetime 15 * 2 * 24 * 60 = 43200 seconds, 12 hours. The network success handler
			// also saves through this instance.
			cacheList = new ListCache(context, "filter_list", 15 * 2 * 24 * 60);
			
			if(cacheList.isFresh()) {
				// Get json data from the cache if valid and receiving data
				jsonStr = cacheList.read();
			
				if(jsonStr != null && !jsonStr.isEmpty()) {
					try {
						cacheJson = new JSONObject(jsonStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			
			}
		}

		// The network is used when caching is off, when the cache is stale or empty, or when the
		// cached text is not valid JSON.
		if(cacheJson != null) {
			setData(cacheJson);
			Debug.w("------------ Data from cache ------------");
		}
		else {

			Map<String, String> p = new HashMap<>();
			p.put("action", "list");
			String url = UrlBuilder.buildApiUrl(context, "filter", p);
			Debug.w(url);
			httpClient.get(context, url, new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					// The spinner is shown only when the grid has nothing to display, so reloading
					// a filled grid does not hide it behind the spinner.
					if(adapter == null || adapter.getCount() == 0) setLoading(true);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
					Toast.makeText(context, R.string.error_not_connected, Toast.LENGTH_SHORT).show();
					failGetList();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
					// The response is saved as raw text, so a later get(true) can parse it with
					// new JSONObject.
					if (json != null) cacheList.save(json.toString());
					setData(json);
				}
			});
		}
	}

	public void setData(JSONObject json) {
		try {

			// The response must contain a "list_filters" array. If it is missing or malformed, the
			// method goes to failGetList, and any items added before the error stay in the
			// adapter.
			JSONArray jsonImages = json.getJSONArray("list_filters");

			if(adapter == null) adapter = new FilterGridAdapter(context);

			for (int i = 0; i < jsonImages.length(); i++) {
				JSONObject img = jsonImages.getJSONObject(i);
				adapter.add(img);
			}
			
			// Set the adapter to the GridView
			if(grid.getAdapter() == null) grid.setAdapter(adapter);

			adapter.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
			failGetList();
		}
		
		setLoading(false);
	}
	
	private void failGetList() {
		// If the grid is empty, we display a retry button
		if(grid.getCount() == 0) {
			currentRetryButton = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.retry_refresh, null);
			((ViewGroup)container).addView(currentRetryButton);
			Button retryButton = currentRetryButton.findViewById(R.id.button);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Retrying uses refresh(), which skips the cache and goes to the network.
					FilterGridManage.this.refresh();
				}

			});
		}
		setLoading(false);
	}
	
	public View getViewByPosition(int pos, ListView listView) {
		    final int firstListItemPosition = listView.getFirstVisiblePosition();
		    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
		    // A position outside the visible range gets a newly built view from the adapter, with
		    // no view to reuse. For example, when the first visible position is 10 and there are 5
		    // children, positions 10 to 14 are on screen, and position 12 returns child 2.
		    if(pos < firstListItemPosition || pos > lastListItemPosition) return listView.getAdapter().getView(pos, null, listView);
		    else {
		        final int childIndex = pos - firstListItemPosition;
		        return listView.getChildAt(childIndex);
		    }
		}

	public void setLoading(boolean visible) {
		// The loading view is looked up by id in the container on every call, and nothing happens
		// if the container has no view with that id.
		View loading = container.findViewById(R.id.loading);
		if(loading != null) loading.setVisibility(visible ? View.VISIBLE : View.GONE);


	}
}
