/*
 * Shows one item from the JSON in the intent extra and toggles whether it is a favorite. The
 * button label starts from the isFavorite extra; after each tap it follows what FavoriteManager
 * reports.
 */
package com.pelveto.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.FileUtils;
import app.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item screen: the item's name and thumbnail, and a button that adds it to the favorites or
 * removes it.
 */
public class PmActivity extends AppCompatActivity {

	private FavoriteManager favorites;
	private Button favoriteButton;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pm_activity);

		JSONObject item;
		try {
			// Item JSON that cannot be parsed closes the screen at once, before any view is
			// filled.
			item = new JSONObject(getIntent().getStringExtra("itemInfoFromList"));
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}
		id = JsonUtils.getStringOrNull(item, "id");
		favorites = new FavoriteManager(this);

		((TextView) findViewById(R.id.name)).setText(JsonUtils.getStringOrNull(item, "name"));
		String thumbnail = JsonUtils.getStringOrNull(item, "thumbnail");
		MyImageView image = findViewById(R.id.image);
		image.setScaleType("contain");
		image.load(thumbnail, FileUtils.getFileExtension(thumbnail));

		favoriteButton = findViewById(R.id.favoriteButton);
		showFavorite(getIntent().getBooleanExtra("isFavorite", false));
		favoriteButton.setOnClickListener(v -> {
			if (favorites.isFavorite(id)) {
				favorites.remove(id);
			} else {
				favorites.add(id);
			}
			// The label is read back from FavoriteManager rather than simply flipped, so it always
			// shows the stored state.
			showFavorite(favorites.isFavorite(id));
		});
	}

	private void showFavorite(boolean isFavorite) {
		favoriteButton.setText(isFavorite ? R.string.remove_favorite : R.string.add_favorite);
	}

}
