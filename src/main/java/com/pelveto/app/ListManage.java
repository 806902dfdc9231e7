/*
 * Loads a paged list of items from the server into a ListView, with pull-to-refresh, a "more"
 * footer, load-on-scroll and a delete action for favorite rows. process() and refresh() both
 * cancel pending requests and call get(), which reads the page from a Cache or requests it over
 * HTTP. setData() then appends the items to the adapter and decides whether the footer stays.
 * showNextItems() increments group before loading and failGetList() steps it back on error, so
 * group tracks the page last asked for. The type string ("search", "favorite", "new", "popular")
 * selects cache lifetime, request parameters and which views are used.
 */
package com.pelveto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.pelveto.app.util.Cache;
import com.pelveto.app.util.Common;
import com.pelveto.app.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListManage {
	/**
	 * Request code passed to startActivityForResult in showItem, so the host's result handler can
	 * recognise the return from PmActivity.
	 */
	public static final int REQUEST_ITEM_ACTIVITY = 496;

	public ListView list;
	public FrameLayout listFooter;
	private Cache cacheList;
	/**
	 * 1-based page number; page 1 makes setData clear the list and makes get delete this type's
	 * cached pages.
	 */
	public int group = 1;
	public String type = "popular";
	public String searchText = "";
	public Activity context = null;
	/**
	 * Count of items removed since the last refresh or clean, both of which reset it to 0; it
	 * shifts the favorite id slice back and is added to the total in the footer test.
	 */
	public int nbItemsDeletedWithoutRefresh = 0;
	private TextView searchLabel;
	private AsyncHttpClient httpClient;
	/**
	 * Whether the adapter is attached to the list; clean() and an empty adapter clear it so the
	 * next setData calls list.setAdapter again.
	 */
	private Boolean setAdapter = false;
	public boolean editable = false;
	private SwipeRefreshLayout swipe;
	/**
	 * setData resets this to 0, so the same end position can start another load after new data
	 * arrives.
	 */
	public int listScrollLastItem; // to prevent 2 calls
	public View container, loading;
	/**
	 * Page size for favorites, which are paged on the client by sending explicit ids.
	 */
	private int favoritesPerGroup = 25;
	private RelativeLayout actionsLayout;
	/**
	 * Retry view that failGetList adds to the container when the list is empty; the next get
	 * removes it.
	 */
	private ViewGroup currentRetryButton = null;
	public ListAdapter adapter;

	public ListManage(final Activity _context, String t, View v) {
		container = v;

		context = _context;
		this.type = t;

		list = (ListView) container.findViewById(R.id.listView);
		
		setLoading(false);
		
		// init request
		httpClient = new AsyncHttpClient();
		// timeout in milliseconds
		httpClient.setTimeout(60000);

		// searchLabel is looked up only for search, so other methods touch it only for that type
		// or after a null check.
		if (this.type.equals("search")) {
			searchLabel = (TextView) container.findViewById(R.id.status);
			searchLabel.setVisibility(View.GONE);
		}
		
		if (this.type.equals("favorite")) {
			this.editable = true;
		}
		
		swipe = (SwipeRefreshLayout) v.findViewById(R.id.swipe);
		swipe.setColorSchemeColors(Color.parseColor("#309ee4"));
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh() {
				// for search, refresh if searchText not empty
				if (!type.equals("search") || !searchText.trim().equals("")) {
					refresh();					
				}
				// prevent empty string
				else swipe.setRefreshing(false);
			}
		});

		// when a scroll event occurs
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15 give
				// lastItem 15, the end of the list, which starts a load.
				int lastItem = firstVisibleItem + visibleItemCount;
				if (lastItem == totalItemCount) {
					
					if (listScrollLastItem != lastItem) { // to prevent 2 calls
						listScrollLastItem = lastItem;

						// The footer is present only while setData finds more items remaining, so
						// its absence stops loading at the end.
						if (list.getFooterViewsCount() != 0) {
							showNextItems();
						}
					}
				}
			}
		});
		
		list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (actionsLayout != null) {
					hideActionsLayout();
				}

				// Dragging the search list hides the keyboard; returning false leaves normal touch
				// handling to the ListView.
				if (type.equals("search") && event.getAction() == MotionEvent.ACTION_MOVE) {
					Common.hideKeyboard(_context);
				}
				
				return false;
			}
		});
	}
	
	public void showItem(JSONObject e) {
		JSON.getString(e, "premium_user");
		hideActionsLayout();
		list.setEnabled(false);
		
		// Passes the item as a JSON string, plus an isFavorite flag when hosted by MainActivity,
		// and disables the list to ignore further taps.
		Intent i = new Intent(context, PmActivity.class);
		i.putExtra("itemInfoFromList", e.toString());
		try {
			if (context instanceof MainActivity) {
				boolean isFavorite = ((MainActivity)context).favoriteManager.isFavorite(e.getString("id"));
				i.putExtra("isFavorite", isFavorite);
			}
		} catch (JSONException e1) { e1.printStackTrace(); }
		context.startActivityForResult(i, REQUEST_ITEM_ACTIVITY);
	}

	/**
	 * Only stores the text; a following refresh() or process() loads the results.
	 */
	public void search(String v) {
		searchText = v;
	}

	public void cancelCurrentTask() {
		if (httpClient != null) httpClient.cancelAllRequests(true);
	}

	/**
	 * Loads the current group with the cache allowed; cancelling first keeps a late response from
	 * appending out of order.
	 */
	public void process() {
		cancelCurrentTask();
		get(true);
	}

	/**
	 * Goes back to page 1 and skips the cache; with group 1, get deletes this type's cached pages
	 * and setData clears the list.
	 */
	public void refresh() {
		cancelCurrentTask();
		nbItemsDeletedWithoutRefresh = 0;
		group = 1;
		// reload from server, without cache
		get(false);
	}

	/**
	 * After this the next setData attaches the adapter again, because setAdapter is false.
	 */
	public void clean() {
		setAdapter = false;
		nbItemsDeletedWithoutRefresh = 0;
		if (adapter != null) adapter.removeAll();
		
		if(list.getFooterViewsCount() != 0){
			list.removeFooterView(listFooter);
		}
		list.setSelection(0);
		
		if (type.equals("search")) searchLabel.setVisibility(View.GONE);
	}
	
	public void reset() {
		clean();
		if (searchLabel != null && searchLabel.getVisibility() == View.VISIBLE) searchLabel.setVisibility(View.GONE);
	}
	
	/**
	 * Removes any retry view, then serves the page from a valid cache entry or fetches it, and
	 * either path ends in setData or failGetList.
	 */
	private void get(boolean useCache) {
		if (currentRetryButton != null) {
			((FrameLayout)currentRetryButton.getParent()).removeView(currentRetryButton);
			currentRetryButton = null;
		}
		
		JSONObject result = null;
		if (type.equals("search")) searchLabel.setVisibility(View.GONE);

		hideActionsLayout();
		
		// refresh duration
		int expire = 0;
		// Cache lifetimes in seconds: 86400 (one day) for new and favorite, 172800 (two days) for
		// popular, 0 otherwise; search never reaches the cache.
		switch (type) {
			case "new": expire = 60*60*24; break;
			case "popular": expire = 60*60*24*2; break;
			case "favorite": expire = 60*60*24; break;
		}
		
		String cacheName = "";
		
		// create cache name
		if (useCache && !type.equals("search")) {
			// For example, page 3 of popular is cached as "pm_list_popular_3".
			cacheName = "pm_list_"+type+"_";
			cacheName += group;
			cacheList = new Cache(context, cacheName, expire);

			// use cached data while still valid
			if (cacheList.valid()) {
				String dataStr = cacheList.get();
				if (dataStr != null && !dataStr.isEmpty()) {
					try {
						result = new JSONObject(dataStr);
					} catch (JSONException e) { e.printStackTrace(); }
				}
			}
		}else{
			// With cacheList null, onSuccess saves nothing, so search results and refreshed pages
			// are not written to the cache.
			cacheList = null;
		}

		// from cache
		if (result != null) {
			setData(result);
			Debug.w("------------ Data from cache " + cacheName + "------------");
		}

		// from server
		else {
			// delete all cache if new result
			if (group == 1 && !type.equals("search")) {
				// A fresh page 1 invalidates every cached page of this type so later pages are not
				// mixed with stale ones.
				Cache.deletePrefix(context, "pm_list_"+type+"_");
			}
			
			Map<String, String> o = new HashMap<>();
			if (type.equals("search")) {
				o.put("search", searchText.trim());
			} else {
				// The type "new" is sent as "news"; other types are sent unchanged.
				o.put("type", type.equals("new") ? "news" : type);
			}
			
			if (type.equals("favorite")) {
				ArrayList<String> list = ((MainActivity)context).favoriteManager.getFavoriteIds();
				int size = list.size();
				// Example: group 2, 25 per group, 3 deleted, 40 favorites: start 22, end
				// 22+min(25,18)=40, so ids 22 to 39 are sent comma-separated.
				int start = (group-1)*favoritesPerGroup-nbItemsDeletedWithoutRefresh;
				int end = start+Math.min(favoritesPerGroup, size-start);
				String favIds = "";
				for (int i = start; i<end; ++i) {
					if (i < list.size()) {
						favIds += (!favIds.isEmpty() ? "," : "") + list.get(i);
					}
				}
				o.put("items", favIds);
			}
			
			// Favorites are paged by the ids sent above, so only other types send a group number.
			if (!type.equals("favorite")) o.put("group", group + "");

			String url = Api.getUrl(context, "list", o);
			Debug.w(url);

			httpClient.get(context, url, new JsonHttpResponseHandler() {
				public void onStart() {
					Debug.w("onStart");
					// The full-screen loading view shows only when nothing is listed; later pages
					// rely on the footer's progress bar.
					if (adapter == null || adapter.getCount() == 0) setLoading(true);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Debug.w("onSuccess");
					// The raw response is stored under this page's cache name only when get
					// allowed caching.
					if (response != null && cacheList != null) cacheList.save(response.toString());
					setData(response);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					Debug.w("onFailure: " + e.getMessage());
					// error message
					Toast.makeText(context, R.string.error_not_connected, Toast.LENGTH_SHORT).show();
					failGetList();
				}
			});
		}
	}

	/**
	 * Page 1 clears the list before appending; later pages are appended to the existing adapter.
	 */
	public void setData(JSONObject result) {
		if (result != null) {
			try {
				if (group == 1)
					clean();
				JSONArray items = result.getJSONArray("list_items");
				
				if (items != null && result.has("list_items")) {
					int totalItems = 0, itemsPerGroup = 0, nbItems = items.length();

					// Favorites take their total from the local favorite count; other types read
					// total_items and items_per_group from the response.
					if (type.equals("favorite")) {
						totalItems = ((MainActivity)context).favoriteManager.getSize();
						itemsPerGroup = favoritesPerGroup;
					} else {
						totalItems = result.getInt("total_items");
						itemsPerGroup = result.getInt("items_per_group");
					}

					// create adapter on first data
					if (adapter == null) {
						adapter = new ListAdapter(context, this);
					}

					if (adapter.getCount() == 0)
						setAdapter = false;

					// no results for search result (set the right message)
					if (type.equals("search")) {
						if (nbItems == 0) {
							searchLabel.setText(R.string.search_activity_no_result_label);
							searchLabel.setVisibility(View.VISIBLE);
						} else {
							searchLabel.setVisibility(View.GONE);
						}
					}

					// add items
					for (int i = 0; i < items.length(); ++i) {
						adapter.add(items.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();

					if (listFooter == null) {
						listFooter = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.list_footer,  list, false);
						listFooter.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								showNextItems();
							}
						});
						((ProgressBar)listFooter.findViewById(R.id.progressBar)).getIndeterminateDrawable().setColorFilter(0xff309ee4, PorterDuff.Mode.SRC_IN); // 0x309ee4
					}

					View listFooterButton = listFooter.findViewById(R.id.button);
					Common.setAlpha(listFooterButton, 1);
					listFooterButton.setEnabled(true);
					listFooter.findViewById(R.id.progressBar).setVisibility(View.GONE);
					// Example: 55 total, 25 per group, none deleted: at group 2, 55 > 50, so the
					// button offers min(25, 5) = 5 more; at group 3, 55 > 75 fails and the footer
					// is removed.
					if (nbItemsDeletedWithoutRefresh + totalItems > group * itemsPerGroup) {
						int nbItemsNextPage = Math.min(itemsPerGroup, totalItems - group * itemsPerGroup);
						String nextPageItemsNbLabel = String.format(context.getString(R.string.pm_list_more_button), nbItemsNextPage);
						((Button)listFooter.findViewById(R.id.button)).setText(nextPageItemsNbLabel);
						if (list.getFooterViewsCount() == 0) {
							list.addFooterView(listFooter);
						}
					} else if (list.getFooterViewsCount() != 0) {
						list.removeFooterView(listFooter);
					}

					if (!setAdapter) {
						list.setAdapter(adapter); // henceforth, we use notify
						// data set changed instead
						setAdapter = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				failGetList();
			}
		}
		// Runs even for a null result, ending the swipe spinner, re-arming the scroll trigger and
		// hiding the loading view.
		if (swipe != null && swipe.isRefreshing())
			swipe.setRefreshing(false);
		
		listScrollLastItem = 0;
		setLoading(false);
	}
	
	/**
	 * Called from the footer button and from scrolling to the end; dims and disables the button
	 * while the next page loads through process().
	 */
	private void showNextItems() {
		if (listFooter != null) {
			View listFooterButton = listFooter.findViewById(R.id.button);
			Common.setAlpha(listFooterButton, 0.5f);
			listFooterButton.setEnabled(false);
			listFooter.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}
		
		++group;
		process();
	}
	
	private void failGetList() {
		// A group that failed is asked for again by the next load.
		if (group > 1)
			--group;
		
		if(listFooter != null){
			View listFooterButton = listFooter.findViewById(R.id.button);
			Common.setAlpha(listFooterButton, 1f);
			listFooterButton.setEnabled(true);
			listFooter.findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
		
		if (swipe != null && swipe.isRefreshing()) {
			swipe.setRefreshing(false);
		}
		
		// An empty list shows neither items nor footer, so a retry view is added whose button
		// calls refresh().
		if (list.getCount() == 0) {
			
			currentRetryButton = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.retry_refresh, null);
			((ViewGroup)container).addView(currentRetryButton);
			((Button)currentRetryButton.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refresh();
				}
			});
		}
		setLoading(false);
	}
	
	// for favorite fragment
	public void showActionsLayout(final int position, boolean showAnimAfterInflate) {
		// Only one actions overlay exists at a time; it is added into the row's item view at the
		// given position.
		hideActionsLayout();
		View convertView = Common.getViewByPosition(position, list);
		
		ViewGroup holder = (ViewGroup) convertView.findViewById(R.id.item);

		actionsLayout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.list_item_actions, null);
		((TextView)actionsLayout.getChildAt(0)).setHeight(holder.getHeight() - Common.dpToPx(20f));
		
		holder.addView(actionsLayout);
		actionsLayout.setFocusable(true);
		
		final Button deleteRedButton = (Button) actionsLayout.findViewById(R.id.deleteItemButton);
		deleteRedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteRedButton.clearAnimation();
				String idItemToDelete = null;
				try {
					// Removes the id from the favorite manager and closes the overlay; the list
					// rows are not changed here.
					idItemToDelete = adapter.getItem(position).getString("id");
				} catch (JSONException e) { e.printStackTrace(); }
				
				if (idItemToDelete != null) ((MainActivity)context).favoriteManager.remove(idItemToDelete);
				hideActionsLayout();
			}
		});
		
		// The slide-in needs the button's measured width, so it waits for layout; the listener
		// removes itself to run once, and the button stays invisible until the animation starts.
		if (showAnimAfterInflate) {
			deleteRedButton.setVisibility(View.INVISIBLE);
			deleteRedButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					deleteRedButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) deleteRedButton.getLayoutParams();
					int margin = deleteRedButton.getWidth()+params.rightMargin;

					// Starts offset right by the button width plus its right margin and slides to
					// its laid-out place in 200 ms.
					TranslateAnimation anim = new TranslateAnimation(margin, 0, 0, 0);
					anim.setDuration(200);
					anim.setFillAfter(true);

					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) { }
						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationStart(Animation animation) {
							deleteRedButton.setVisibility(View.VISIBLE);			
						}
					});	

					deleteRedButton.startAnimation(anim);
				}
			});
		}
		
		actionsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideActionsLayout();
			}
		});
		
	}

	/**
	 * Detaches the overlay from its row and clears the field so later calls do nothing.
	 */
	private void hideActionsLayout() {
		if (actionsLayout != null) {
			((ViewGroup)actionsLayout.getParent()).removeView(actionsLayout);
			actionsLayout = null;
		}
	}

	private void setLoading(boolean v) {
		// The loading view is looked up on each call and skipped when the container has none.
		View loading = container.findViewById(R.id.loading);
		if (loading != null) loading.setVisibility(v ? View.VISIBLE : View.GONE);
	}
}
