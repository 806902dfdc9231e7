/*
 * Keeps the user's favorite ids in memory as a list and stores them in SharedPreferences as one
 * comma-separated string. The constructor reads the saved string first, and every add or remove
 * writes the whole list back. If a PagedListController is attached, remove also takes the matching
 * row out of that controller's adapter, so the list on screen matches the stored favorites.
 */
package com.pelveto.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

public class FavoriteManager {
	
	private ArrayList<String> favoritesList = new ArrayList<>(); // As the list works, we just have to put in the memory the Ids of the favorites ;)
	
	private PagedListController listController = null;
	
	private Context context;
	
	/**
	 * Loads the saved favorites right away, so isFavorite and getSize give correct answers
	 * straight after construction.
	 */
	FavoriteManager(Context context) {
		this.context = context;
		read();
	}
	
	/**
	 * This is optional. While it is null, remove only updates the stored list.
	 */
	void setListController(PagedListController listController) {
		this.listController = listController;
	}
	
	ArrayList<String> getFavoriteIds() {
		// Returns a copy, so callers can change the result without changing the stored favorites.
		return new ArrayList<>(favoritesList);
	}
	
	boolean isFavorite(String id) {
        return favoritesList.contains(id);
	}
	
	public void add(String id) {
        // The new id goes at index 0, so the list runs from newest to oldest. Nothing checks for
        // an id already in the list, so adding the same id twice stores it twice.
        favoritesList.add(0, id);
        write();
	}
	
	public void remove(String id) {
        // ArrayList.remove(Object) drops only the first matching entry.
        favoritesList.remove(id);
        favoritesList.trimToSize();
        if (listController != null) {
        	int pos = listController.adapter.indexOfId(id);
        	// A favorite that is not shown in the adapter gives -1, and in that case only the
        	// stored list changes.
        	if (pos != -1) {
            	listController.itemOffset++;
                listController.adapter.removeAt(pos);
                listController.adapter.notifyDataSetChanged();
        	}
        }
        write();
	}
	
	public int getSize() {
		return favoritesList.size();
	}
	
	private void write() {
		StringBuilder favorites = new StringBuilder();
		boolean first = true;
		for(String f : favoritesList) {
			// Null and blank ids are skipped, so they never reach the stored string. For example,
			// [5, " ", 9] is saved as "5,9".
			if(f != null && !f.trim().equals("")) {
				if(!first) favorites.append(",");
				favorites.append(f);
				first = false;
			}
		}
		SharedPreferences settings = context.getSharedPreferences(Config.preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pmFavorites", favorites.toString());
		// apply() writes to disk in the background, while the in-memory preferences are updated at
		// once.
		editor.apply();
	}
	
	public void read() {
		SharedPreferences settings = context.getSharedPreferences(Config.preferencesName, Context.MODE_PRIVATE);
		String favoritesStr = settings.getString("pmFavorites", null);
		if(favoritesStr != null) {
			// For example "12,7,3" reads back as [12, 7, 3], and "" as no favorites. With nothing
			// saved, the current list is kept.
			final String[] elements = favoritesStr.split(",");
		    favoritesList = favoritesStr.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(elements));
		}
	}
	
	

}
