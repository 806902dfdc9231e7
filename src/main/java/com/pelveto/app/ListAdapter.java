/*
 * Shows an in-memory list of JSON item objects as rows, where positions are plain indices into
 * that list and getItemId returns the position itself. getView inflates a row or reuses a recycled
 * one, keeping its child views in a ViewHolder, then fills in the thumbnail, a badge for recent
 * items, a star bar sized to the rating, a photo and text summary, a premium icon and the notes
 * count. Taps go to ListManage.showItem, and long presses go to showActionsLayout when editable.
 * The add, move and remove methods only change the backing list and leave refreshing the list view
 * to the caller.
 */
package com.pelveto.app;

import android.annotation.SuppressLint;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelveto.app.util.Common;
import com.pelveto.app.util.FileUtils;
import com.pelveto.app.util.JSON;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<JSONObject> items = new ArrayList<>();
	private ListManage listManage;
	private DisplayImageOptions thumbOptions;
	private AdView adView;

	public ListAdapter(Context _context, ListManage listManage)
	{
		this.context = _context;
		this.listManage = listManage;
	}

	public void removeAll()
	{
		if (this.getCount() > 0)
			this.items.clear();
	}

	/**
	 * Swaps the two entries rather than shifting the ones between them: move(0, 2) on [a, b, c]
	 * gives [c, b, a].
	 */
	public void move(int from, int to)
	{
		Collections.swap(this.items, from, to);
	}

	/**
	 * Removes only the first entry equal to item; if none matches, the list is unchanged.
	 */
	public void remove(JSONObject item)
	{
		this.items.remove(item);
		this.items.trimToSize();
	}

	public void remove(int position)
	{
		this.remove(this.getItem(position));
		this.items.trimToSize();
	}

	public void add(JSONObject item)
	{
		this.items.add(item);
	}

	/**
	 * Linear scan on each item's "id" string, returning -1 when no id matches. An item without an
	 * "id" throws inside the loop, which ends the whole scan with -1.
	 */
	public int getPosition(String id)
	{
		try
		{
			for (int i = 0; i < this.items.size(); i++)
			{
				if (this.items.get(i).getString("id").equals(id))
					return i;
			}
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		return -1;
	}

	@Override
	public int getCount()
	{
		this.items.trimToSize();
		return this.items.size();
	}

	@Override
	public JSONObject getItem(int position)
	{
		// A position at or past the end gives null instead of throwing.
		if (position < this.items.size())
			return this.items.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;

		if (convertView == null)
		{
			holder = new ViewHolder();

			LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (layoutInflater != null)
			{
				convertView = layoutInflater.inflate(R.layout.list_item, parent, false);

				// The listeners below read position from the holder at click time, and the line
				// after this block updates it on every bind, so a recycled row reports its current
				// item rather than the one it was created for.
				holder.position = position;

				holder.ad = convertView.findViewById(R.id.ad);

				holder.previewImage = convertView.findViewById(R.id.previewImage);

				holder.newImage = convertView.findViewById(R.id.newImage);

				holder.name = convertView.findViewById(R.id.name);
				holder.starsContainer = convertView.findViewById(R.id.starsMaskContainer);
				holder.starsLayout = convertView.findViewById(R.id.starsMaskLayout);
				holder.description = convertView.findViewById(R.id.description);
				holder.nbNotes = convertView.findViewById(R.id.nbNotes);
				holder.premiumUser = convertView.findViewById(R.id.premiumUserImage);

				convertView.setTag(holder);

				View item = convertView.findViewById(R.id.item);

				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View clickedView)
					{
						// Takes the ViewHolder from the clicked view's parent, so the item view
						// must sit directly under the row root that carries the tag.
						ViewHolder viewHolder = (ViewHolder)((ViewGroup)clickedView.getParent()).getTag();

						JSONObject myItem = ListAdapter.this.getItem(viewHolder.position);

						listManage.showItem(myItem);
					}
				}
				);

				// Checked only when a row is inflated, so the long-press listener is attached or
				// left off for the row's whole life, including recycling.
				if (listManage.editable)
				{
					item.setOnLongClickListener(new View.OnLongClickListener()
						{
							@Override
							public boolean onLongClick(View v)
							{
								ViewHolder viewHolder = (ViewHolder)((ViewGroup)v.getParent()).getTag();

								listManage.showActionsLayout(viewHolder.position, true);
								return true;
							}
						}
					);
				}
			}
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		holder.position = position;

		final JSONObject item = this.getItem(position);

		String previewImageUrl = JSON.getString(item, "thumbnail");

		// The tag holds the URL already loaded into this view, so a recycled row showing the same
		// thumbnail skips the reload and resize.
		if (holder.previewImage.getTag() == null || !holder.previewImage.getTag().equals(previewImageUrl))
		{
			Integer previewsListSize = 96;
			String previewSize = this.context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("configPreviewsSizeList", "normal");
			// "normal" and any unknown setting give 96 dp, and "large" gives 124 dp.
			if (previewSize.equals("normal"))
				previewsListSize = 96;
			else if (previewSize.equals("large"))
				previewsListSize = 124;

			Integer imageSize = Common.dpToPx(previewsListSize);

			holder.previewImage.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
			holder.previewImage.showLoadingIcon(false);
			holder.previewImage.setScaleType("cover");
			holder.previewImage.loadFromUrl(previewImageUrl, FileUtils.getFileExt(previewImageUrl));

			holder.previewImage.setTag(previewImageUrl);
		}

		// A recycled row keeps no badge from its previous item.
		holder.newImage.setVisibility(View.GONE);
		String dateStr = JSON.getString(item, "date_publish");
		if (dateStr != null)
		{
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE);
			Date date = null;
			try
			{
				date = simpleDateFormat.parse(dateStr);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			if (date != null)
			{
				// Compares times in whole seconds: an item published 10 hours ago is later than
				// now minus 86400 seconds, so its badge shows, while one from 30 hours ago stays
				// hidden.
				long itemTimestamp = date.getTime()/1000;

				long nowTimestamp = (new Date()).getTime()/1000;
				long yesterdayTimestamp = nowTimestamp - (60*60*24);

				int visi = (itemTimestamp > yesterdayTimestamp) ? View.VISIBLE : View.GONE;

				holder.newImage.setVisibility(visi);
			}
		}

		final Double notation = JSON.getDouble(item, "notation");
		if (notation != null)
		{
			final ViewHolder finalHolder = holder;
			// Posted so it runs after layout, when the container's width is known. With a width of
			// 200 px and a notation of 3.5 out of 5, the mask layout gets 140 px.
			holder.starsContainer.post(new Runnable()
			{
				@Override
				public void run()
				{
					int totalWidth = finalHolder.starsContainer.getWidth();
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(totalWidth * (notation/5)), FrameLayout.LayoutParams.WRAP_CONTENT);
					finalHolder.starsLayout.setLayoutParams(layoutParams);
				}
			});
		}
		else
		{
			// With no notation the mask gets zero width, so no stars show, and a recycled row does
			// not keep the previous item's rating.
			holder.starsLayout.setLayoutParams(new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT));
		}

		String name = JSON.getString(item, "name");

		TextView nameTextView = holder.name.findViewById(R.id.name);
		nameTextView.setText(name);

		Integer nbUpload = JSON.getInt(item, "nb_upload");
		if (nbUpload != null)
		{
			String description = "";
			// For example, nb_upload 3 with text_custom "yes" gives "3", the plural photos string,
			// " + ", then the text string. With nb_upload missing, the text is cleared.
			if (nbUpload > 0)
			{
				description = "" + nbUpload + " " + this.context.getString((nbUpload>1) ? R.string.photos : R.string.photo);
			}

			String textCustom = JSON.getString(item, "text_custom");
			if (textCustom != null && textCustom.equals("yes"))
			{
				if (nbUpload > 0)
					description += " + ";

				description += this.context.getString(R.string.text);
			}

			holder.description.setText(description);
		}
		else
		{
			holder.description.setText("");
		}

		String premiumUser = JSON.getString(item, "premium_user");
		holder.premiumUser.setVisibility((premiumUser != null && premiumUser.equals("yes")) ? View.VISIBLE : View.GONE);

		Integer nbNotes = JSON.getInt(item, "nb_notes");
		if (nbNotes != null)
		{
			// Uses French digit grouping when the device language is French and English grouping
			// otherwise, so in English 1234 is shown as "(1,234)".
			NumberFormat numberFormat = NumberFormat.getInstance((Locale.getDefault().getLanguage().equals("fr") ? Locale.FRENCH : Locale.ENGLISH));

			String nbNotesStr = numberFormat.format(nbNotes);
			holder.nbNotes.setText("(" + nbNotesStr + ")");
		}

		if (convertView != null)
			convertView.setTag(holder);

		return convertView;
	}

	public static class ViewHolder
	{
		public AdView ad;
		public MyImageView previewImage;
		public ImageView newImage;
		public ImageView premiumUser;
		public TextView name;
		public FrameLayout starsContainer;
		public FrameLayout starsLayout;
		public TextView description;
		public TextView nbNotes;

		/**
		 * Index of the item this row currently shows, rewritten on every getView call.
		 */
		public int position;
	}
}
