/*
 * Drives a paged, pull-to-refresh article list for one list type, such as "new", "popular",
 * "favorite" or "search". It fetches pages as JSON from the list API and appends them to an
 * ArticleAdapter. Each load goes through loadList, which tries a per-page disk cache first;
 * otherwise it sends an HTTP GET whose success feeds populateList and whose failure feeds
 * showEmptyState. The field page is shared state: loadNextPage increments it before a load,
 * showEmptyState decrements it after a failure, and reload sets it to 1, which populateList treats
 * as a fresh list. A footer button and scrolling to the list end both request the next page,
 * per-row tooltips offer removal from favorites, and openItem launches the detail screen or a
 * premium prompt.
 */
package com.pelveto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import app.ArticleAdapter;
import app.PremiumManager;
import app.UrlBuilder;
import app.ViewRes;

import app.util.AppUtils;
import app.util.JsonUtils;
import util.ListCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagedListController {
	public View rootView;
	public Activity activity;	
	private TextView searchMessage;
	private AsyncHttpClient client;
	/**
	 * Reassigned on each loadList call and non-null only when that load may use the per-page
	 * cache, so onSuccess writes the response to disk only in that case.
	 */
	private ListCache cache;
	
	/**
	 * Retry panel that showEmptyState adds to rootView when a load fails on an empty list;
	 * loadList removes it before the next load.
	 */
	private ViewGroup emptyView = null;
	private RelativeLayout tooltipView; 
	private SwipeRefreshLayout refreshLayout;	
	/**
	 * Ensures setAdapter runs once per filled list; cleared by resetList and whenever the adapter
	 * holds no items.
	 */
	private Boolean adapterAttached = false;
	private PremiumManager premiumPrompt;
	
	public boolean favoriteMode = false;
	
	public ArticleAdapter adapter;
	public ListView listView;
	public FrameLayout footerView;
	public String listType;
	/**
	 * One-based number of the page most recently requested.
	 */
	public int page = 1;
	/**
	 * Item count at which onScroll last started a next-page load; populateList resets it to 0 so
	 * the same end position can trigger again once new items arrive.
	 */
	public int scrollMarker;
	public String query = "";
	/**
	 * Shifts favorite paging: loadList subtracts it from the slice start and populateList adds it
	 * to the count in its more-items check; resetList and reload set it to 0.
	 */
	public int itemOffset = 0;

	/**
	 * Page size for favorites, whose ids are paged locally; other types take their page size from
	 * the server's items_per_group.
	 */
	private int pageSize = 25;
	
	public PagedListController(Activity activityRef, String listTypeId, View viewRef) {			
		rootView = viewRef;		
		activity = activityRef;
		listType = listTypeId;
		listView = viewRef.findViewById(R.id.listView);
		
		// hide the loading view
		setLoading(false);
		
		client = new AsyncHttpClient();
		// Values in milliseconds: 60000 overall, then a response timeout of 30000 and a connect
		// timeout of 15000 set separately.
		client.setTimeout(1 * 60 * 1000);
		client.setResponseTimeout(30 * 1000);
		client.setConnectTimeout(15 * 1000);
		
		if (listTypeId.equals("search")) {
			searchMessage = rootView.findViewById(R.id.status);
			searchMessage.setVisibility(View.GONE);
		}
		
		if (listTypeId.equals("favorite"))
			favoriteMode = true;
		
		refreshLayout = viewRef.findViewById(R.id.swipe);
		refreshLayout.setColorSchemeColors(Color.parseColor("#309ee4"));
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {				
				// A search with a blank query has nothing to fetch, so the spinner is simply
				// stopped.
				if (!listType.equals("search") || !query.trim().equals("")) {
					reload();
				} else {
					refreshLayout.setRefreshing(false);
				}				
			}
		});
				
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			@Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        	int last = firstVisibleItem + visibleItemCount;
	        	
	        	// Fires once per list end: with totalItemCount 26 and rows 20 to 25 visible (first
	        	// 20, count 6), last is 26, so scrollMarker becomes 26 and later scroll events at
	        	// the same end do nothing until populateList resets it.
	        	if (last == totalItemCount && scrollMarker != last) {
	        		scrollMarker = last;
	        		// Loads only while a footer is attached, which populateList does only when
	        		// more items exist.
	        		if (listView.getFooterViewsCount() != 0) {
	        			loadNextPage();
	        		}	        		
	        	}
	        }
	    });
		
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (tooltipView != null)
					dismissTooltip();				
				
				if (listType.equals("search")) {
					if (event.getAction() == MotionEvent.ACTION_MOVE)
						AppUtils.hideKeyboard(activity);
				}
				// Returning false leaves the event to the list so scrolling still works.
				return false;
			}
		});		
	}
	
	/**
	 * Restores the UI after a failed or unusable load: it re-enables the footer button, stops the
	 * refresh spinner, and shows a retry panel only when the list has no items.
	 */
	private void showEmptyState() {
		// A page that failed is asked for again by the next load.
		if (page > 1)
			page--;
		
		if (footerView != null) {
			Button loadMore = footerView.findViewById(R.id.button);
			AppUtils.setViewAlpha(loadMore, 1);
			loadMore.setEnabled(true);
			footerView.findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
		
		if (refreshLayout != null && refreshLayout.isRefreshing())
			refreshLayout.setRefreshing(false);
		
		// Items already shown stay visible; only an empty list gets the retry panel.
		if (listView.getCount() == 0) {
			emptyView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.retry_refresh, null);			
			((ViewGroup) rootView).addView(emptyView);
			
			Button reloadBtn = emptyView.findViewById(R.id.button);
			reloadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reload();					
				}
			});
		}
		
		setLoading(false);
	}
	
	/**
	 * Uses cached JSON when fromCacheFlag is set, the type is not search, and a fresh entry for
	 * this page parses; otherwise it checks the network and requests the page from the API.
	 */
	private void loadList(final boolean fromCacheFlag) {
		int cacheDuration = 0;
		JSONObject cachedData = null;
		
		// empty list stuff
		if (emptyView != null) {
			((FrameLayout) emptyView.getParent()).removeView(emptyView);
			emptyView = null;
		}
		
		if (listType.equals("search"))
			searchMessage.setVisibility(View.GONE);
		
		dismissTooltip();
		
		switch (listType) {
		   	case "new":
		   	case "favorite":
		   		// Lifetimes of 86400 and 172800 in ListCache's units; any other type, search
		   		// included, keeps 0.
		   		cacheDuration = 60 * 60 * 24;
		   		break;
		   	case "popular":
		   		cacheDuration = 60 * 60 * 48;
		   		break;				            		
		}
		
		String cacheId = "";
		if (fromCacheFlag && !listType.equals("search")) {
			// For example, favorites page 2 gives "pm_list_favorite_2".
			cacheId = "pm_list_" + listType + "_" + page;
			
			cache = new ListCache(activity, cacheId, cacheDuration);
			
			if (cache.isFresh()) {
				String cachedContent = cache.read();				
				if (cachedContent != null && !cachedContent.isEmpty()) {					
					try {
						cachedData = new JSONObject(cachedContent);
						// Cached JSON without list_items counts as a failure instead of falling
						// through to the network.
						if (!cachedData.has("list_items")) {
							Debug.w("Invalid cached data: missing list_items");
							showEmptyState();
							return;
						}
					} catch (JSONException e) { e.printStackTrace();	}
				}				
			}
		} else {
			cache = null;
		}
		
		if (cachedData != null) {
			populateList(cachedData);
			Debug.w("------------ Data from cache " + cacheId + "------------");
			return;
		}
		
		if (!AppUtils.checkNetworkOrToast(activity)) {
			showEmptyState();
			return;
		}
		
		// A network load of page 1 drops every cached page of this type, so no older later page is
		// served after a new first page.
		if (page == 1 && !listType.equals("search"))
			ListCache.clear(activity, "pm_list_" + listType + "_");
		
		Map<String, String> parameters = new HashMap<>();
		if (listType.equals("search")) {
			parameters.put("search", query.trim());			
		} else {			
			// The API calls the "new" list "news"; every other type is passed through unchanged.
			parameters.put("type", ((listType.equals("new")) ? "news" : listType)); 
		}
		
		if (listType.equals("favorite")) {
			ArrayList<String> ids = ((MainActivity) activity).favorites.getFavoriteIds();
			int favCount = ids.size();
			
			// Favorites are paged by slicing the local id list: for page 2, itemOffset 0 and 30
			// favorites, start is 25 and end is 25 + min(25, 5) = 30, so ids 25 to 29 are joined
			// with commas.
			int start = (page - 1) * pageSize;
			start -= itemOffset;
			int end = start + Math.min(pageSize, favCount - start);
			
			String items = "";
			for (int i = start; i < end; i++) {										
				// Keeps the index inside the id list.
				if (i < ids.size()) {
					String itemId = ids.get(i);
					items = items + ((!items.isEmpty()) ? "," : "") + itemId;
				}
			}
			parameters.put("items", items);
		}
		
		// Non-favorite lists are paged on the server through the group parameter.
		if (!listType.equals("favorite"))
			parameters.put("group", "" + page);		
		
		String url = UrlBuilder.buildApiUrl(activity, "list", parameters);
		Debug.w(url);
		
		client.get(activity, url, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Debug.w("onSuccess");
				
				// The cache is null for reload, which calls loadList(false), so only cache-enabled
				// loads save their results.
				if (response != null) {
					if (cache != null)
						cache.save(response.toString());
				}
				
				populateList(response);
		    }
		    
			@Override
		    public void onStart() {
		    	Debug.w("onStart");
		    	
		    	/* no loading indicator while items are already shown */
		    	if (adapter != null && adapter.getCount() != 0)
		    		return;
		    	
		    	setLoading(true);
			}
		    
			@Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		    	Debug.w("onFailure: " + throwable.getMessage());
		    	
		    	if (AppUtils.checkNetworkOrToast(activity))
					Debug.w("Server error during list loading: " + throwable.getMessage());
		    	
		    	showEmptyState();
		    }
		});
	}
	
	/**
	 * Same lifetimes as the switch in loadList, used to open the first-page cache outside a load.
	 */
	private int cacheDuration() {
		switch (listType) {
		   	case "new":
		   	case "favorite":
		   		return 60 * 60 * 24;
		   	case "popular":
		   		return 60 * 60 * 48;
		   	default:
		   		return 0;
		}
	}
	
	private void dismissTooltip() {
		if (tooltipView != null) {
			((ViewGroup) tooltipView.getParent()).removeView(tooltipView);
			tooltipView = null;
		}
	}
	
	/**
	 * Returns true when the first page's cache entry is not fresh; loadWithDelay then waits before
	 * loading.
	 */
	private boolean hasCachedFirstPage() {		
		String firstPageCacheId = "pm_list_" + listType + "_1";
		ListCache firstPageCache = new ListCache(activity, firstPageCacheId, cacheDuration());
		
		return (!firstPageCache.isFresh());
	}
	
	private void setLoading(boolean flag) {
		View loading = rootView.findViewById(R.id.loading);
				
		if (loading != null)
			loading.setVisibility((flag) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Dims and disables the footer button and shows its spinner during the load; populateList or
	 * showEmptyState restores them.
	 */
	private void loadNextPage() {
		if (footerView != null) {
			Button loadMore = footerView.findViewById(R.id.button);
			AppUtils.setViewAlpha(loadMore, 0.5f);
			loadMore.setEnabled(false);
			footerView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}
		
		// Incremented before loading; showEmptyState undoes it if the load fails.
		page++;
		loadWithDelay();
	}
	
	public void cancelRequests() {
		if (client != null)
			client.cancelAllRequests(true);
	}
	
	/**
	 * Clears items and the footer so the next populateList rebuilds the list from page 1;
	 * populateList calls it when page is 1.
	 */
	public void resetList() {
		adapterAttached = false;
		itemOffset = 0;
		
		if (adapter != null)
			adapter.clearItems();
		
		/* <- to remove previous footer which otherwise
		 * will be kept in the list view
		 */
		if (listView.getFooterViewsCount() != 0)
			listView.removeFooterView(footerView);		
		
		listView.setSelection(0);
		
		if (listType.equals("search"))
			searchMessage.setVisibility(View.GONE);
	}

	/**
	 * Cancels in-flight requests, then loads the current page with caching allowed, after 1500 ms
	 * on a Handler of the calling thread when hasCachedFirstPage returns true, and immediately
	 * otherwise.
	 */
	public void loadWithDelay() {	
		cancelRequests();
		
		if (hasCachedFirstPage()) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			  @Override
			  public void run() {
				  loadList(true);
			  }
			}, 1500);
		} else {
			loadList(true);
		}
	}
	
	/**
	 * Starts over at page 1 and bypasses the cache; populateList then clears the old items because
	 * page is 1.
	 */
	public void reload() {
		cancelRequests();
		
		itemOffset = 0;		
		page = 1;
		
		loadList(false);
	}
	
	public void setQuery(String queryString) {
		query = queryString;
	}
	
	/**
	 * Appends one page of items. For favorites, the total comes from the favorites store and the
	 * page size from pageSize; for other types, both come from total_items and items_per_group in
	 * the response.
	 */
	public void populateList(JSONObject container) {
		try {
			if (container != null) {				
				if (page == 1)
					resetList();				
				
				JSONArray list = container.getJSONArray("list_items");
				
				if (container.has("list_items")) {					
					int count, itemsPerPage;
					
					if (listType.equals("favorite")) {
						count = ((MainActivity) activity).favorites.getSize();
						itemsPerPage = pageSize;						
					} else {
						count = container.getInt("total_items");
						itemsPerPage = container.getInt("items_per_group");
					}
					
					int total = list.length();
					
					if (adapter == null)
						adapter = new ArticleAdapter(activity, this);				
					
					// An emptied adapter must be set on the list again further down.
					if (adapter.getCount() == 0)
						adapterAttached = false;
					
					if (listType.equals("search")) {
						if (total == 0) {
							searchMessage.setText(R.string.search_activity_no_result_label);
							searchMessage.setVisibility(View.VISIBLE);
						} else {						
							searchMessage.setVisibility(View.GONE);
						}
					}
					
					for (int i = 0; i < list.length(); i++) {
						adapter.addItem(list.getJSONObject(i));
					}
					
					adapter.notifyDataSetChanged();
					
					if (footerView == null) {
						// The footer is built once and reused across pages and resets.
						footerView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.list_footer, listView, false);
					 	Button loadBtn = footerView.findViewById(R.id.button); 
					 	loadBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								loadNextPage();
							}								
					 	});
					 	
					 	// tint the progress indicator
					 	ProgressBar progressBar = footerView.findViewById(R.id.progressBar);
			            Drawable progressDrawable = progressBar.getIndeterminateDrawable();
			            progressDrawable.setColorFilter(0xFF309EE4, PorterDuff.Mode.SRC_IN);
					}
										
					// reset possible previous state
					Button loadMore = footerView.findViewById(R.id.button);
					AppUtils.setViewAlpha(loadMore, 1);
					loadMore.setEnabled(true);
					footerView.findViewById(R.id.progressBar).setVisibility(View.GONE);
					
					
					// More items exist while itemOffset plus the total exceeds the items requested
					// so far: with total 60, 25 per page and page 2, 60 > 50, so the button shows
					// min(25, 60 - 50) = 10; on page 3, 60 > 75 fails and the footer is removed.
					if (itemOffset + count > (page * itemsPerPage))
					{
						int pageItemCount = Math.min(itemsPerPage, (count - (page * itemsPerPage)));							
						String buttonLabel = String.format(activity.getString(R.string.pm_list_more_button), pageItemCount);
						((Button) footerView.findViewById(R.id.button)).setText(buttonLabel);
						if (listView.getFooterViewsCount() == 0) {
							listView.addFooterView(footerView);
						}
					}
					else
					{
						if (listView.getFooterViewsCount() != 0)
							listView.removeFooterView(footerView);						
					}
					
					if (!adapterAttached) {
						listView.setAdapter(adapter);
						adapterAttached = true;
					}
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is handled like a failed load.
			e.printStackTrace();
			showEmptyState(); }
		
		if (refreshLayout != null && refreshLayout.isRefreshing())
			refreshLayout.setRefreshing(false);
		
		// Allows onScroll to trigger the next load after new items arrive.
		scrollMarker = 0;
		setLoading(false);
	}

	/**
	 * Overlays an action panel on the card of the row at position, replacing any open panel; its
	 * delete button removes that item from favorites, and tapping the panel closes it.
	 */
	public void showTooltip(final int position, boolean animate) {
		dismissTooltip();
		
		ViewGroup cardContainer = AppUtils.getListItemView(position, listView).findViewById(ViewRes.cardClickId);
		
		tooltipView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.list_item_actions, null);
		TextView bubble = (TextView) tooltipView.getChildAt(0);
		// Keeps the bubble 20 dp shorter than the card it covers.
		bubble.setHeight(cardContainer.getHeight() - AppUtils.dpToPx(20));
		
		cardContainer.addView(tooltipView);
		
		tooltipView.setFocusable(true);
		
		final Button button = tooltipView.findViewById(R.id.deleteItemButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				button.clearAnimation();
				
				String id = null;
				try {
					// position is used as an adapter index to look up the item's id.
					id = adapter.getItem(position).getString("id");
				} catch (JSONException e) { e.printStackTrace(); }				
				
				if (id != null) {
					((MainActivity) activity).favorites.remove(id);
				}
				
				dismissTooltip();
			}
		});
		
		if (animate) {
		
			button.setVisibility(View.INVISIBLE);
			// The button's width is known only after layout, so the slide-in waits for the first
			// global layout and unregisters the listener so it runs once.
			button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
				@Override
			    public void onGlobalLayout() {
			    	button.getViewTreeObserver().removeOnGlobalLayoutListener(this);				 			    		    	
			    	
			    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
			
					// The animation starts offset to the right by the button's width plus its
					// right margin and slides back to its laid-out place over 200 ms; fillAfter
					// keeps the final position.
					int originX = button.getWidth() + params.rightMargin;	
					Animation animation = new TranslateAnimation(originX, 0, 0, 0);
					animation.setDuration(200); // 0.2 secs
					animation.setFillAfter(true);
					animation.setAnimationListener(new Animation.AnimationListener() {						
						@Override
						public void onAnimationStart(Animation animation) {
							button.setVisibility(View.VISIBLE);																
						}						
						
						@Override
						public void onAnimationRepeat(Animation animation) {}						
						
						@Override
						public void onAnimationEnd(Animation animation) {}
					});				
					button.startAnimation(animation);		    	
			    }
			});
		
		}
		
		tooltipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissTooltip();
			}
		});
	}
	
	/**
	 * Opens the item in PmActivity, passing its JSON; if the user is not premium and the item's
	 * premium_user is "yes", it runs PremiumManager.checkPremium instead.
	 */
	public void openItem(JSONObject itemInfoFromList) {
		String premiumUserValue = JsonUtils.getStringOrNull(itemInfoFromList, "premium_user");
		boolean isPromium = false;
		
		// premium stuff (if applicable)
		if (!User.isPremium(activity)) {
			if (premiumUserValue != null) {
				if (premiumUserValue.equals("yes")) {
					// Prefers MainActivity's shared manager; otherwise it creates one and keeps it
					// in premiumPrompt.
					if (activity instanceof MainActivity)
						premiumPrompt = ((MainActivity) activity).premiumManager;
					
					if (premiumPrompt == null)
						premiumPrompt = new PremiumManager(activity);
					
					premiumPrompt.checkPremium();
					isPromium = true;
				}				
			}			
		}
		
		if (!isPromium) {
			dismissTooltip();
			// The list is disabled so further taps are ignored while the detail screen starts.
			listView.setEnabled(false);
			
			Intent intent = new Intent(activity, PmActivity.class);						
			intent.putExtra("itemInfoFromList", itemInfoFromList.toString());
			
			try {
				if (activity instanceof MainActivity)
					intent.putExtra("isFavorite", ((MainActivity) activity).favorites.isFavorite(itemInfoFromList.getString("id")));
			} catch (JSONException e) { e.printStackTrace(); }
						
			// Request code 496 identifies this launch when the result comes back to the activity.
			activity.startActivityForResult(intent, 496);
		}
	}

}
