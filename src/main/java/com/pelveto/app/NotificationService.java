/*
 * Runs a background check for new news items, started by the repeating alarm that scheduleChecks
 * sets. fetchNotifications holds a wake lock, allows at most one check per five hours through
 * SharedPreferences and requests the item list. It queues up to four items newer than the stored
 * publish date and starts a thumbnail load for each. Every load callback records its bitmap, even
 * a null one, keyed by item id. It then calls postNotifications, which waits until every queued
 * item has an entry, posts the notifications, saves the newest date and stops the service.
 * onDestroy releases the wake lock.
 */
package com.pelveto.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.IntegerRes;
import app.UrlBuilder;
import app.util.AppUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

	private ImageLoader imageLoader;
	/**
	 * Items waiting for their thumbnails, in response order.
	 */
	private JSONArray pendingItems = new JSONArray();
	/**
	 * Item id to thumbnail, with null after a failed load. Its size compared with pendingItems
	 * tells when every load has finished.
	 */
	private HashMap<String, Bitmap> bitmaps = new HashMap<>();
	/**
	 * Held from the start of a check until onDestroy, which every stopSelf() path reaches.
	 */
	private PowerManager.WakeLock wakeLock;
	private boolean isFirstCheck = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		fetchNotifications(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		fetchNotifications(intent);
		// The system does not restart the service after killing it, and the next alarm starts a
		// new check.
		return START_NOT_STICKY;
	}

	private void fetchNotifications(Intent intent) {

		// keep device awake
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyLog");
		wakeLock.acquire();

		// background data setting
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!connectivityManager.getBackgroundDataSetting()) {
			stopSelf();
			return;
		}

		SharedPreferences sharedPreferences = getSharedPreferences("default", Context.MODE_PRIVATE);
		boolean showNotifications = sharedPreferences.getBoolean("configShowNotifications", true);
		// Unix seconds of the last check. The default 0 means no check has run yet.
		int lastCheckTime = sharedPreferences.getInt("lastNotificationsCheckTime", 0);
		String lastItemDatePublishStr = sharedPreferences.getString("notificationLastItemDatePublish", null);
		int now = AppUtils.getUnixTimeSecondsNow();

		// first check test
		isFirstCheck = lastCheckTime == 0;

		Debug.w("NotificationService!" + "\n" + "showNotifications: " + showNotifications + "\n" + "lastNotificationsCheckTime: " + lastCheckTime + "\n" + "lastItemDatePublishStr: " + lastItemDatePublishStr);

		// go to next step
		if (showNotifications && lastCheckTime <= now - (5 * 60 * 60)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The time is saved before the request, so a failed request still counts toward the
			// five-hour wait.
			editor.putInt("lastNotificationsCheckTime", now);
			editor.apply();

			// Params
			Map<String, String> params = new HashMap<>();

			params.put("type", "news");
			params.put("filter", "pelveto");
			params.put("group", "1");
			params.put("isNotificationService", "1");

			// Call Url
			String callUrl = UrlBuilder.buildApiUrl(getApplicationContext(), "list", params);

			Debug.w("Call URL: " + callUrl);

			// imageLoader
			imageLoader = ImageLoader.getInstance();
			// If MyImageView already set up the loader, its configuration is kept, and otherwise
			// the default is used.
			if (!imageLoader.isInited()) {
				ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getBaseContext());
				imageLoader.init(config);
			}

			// HTTP client
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(1 * 60 * 1000); // 1 * 60 seconds

			client.get(getApplicationContext(), callUrl, new JsonHttpResponseHandler() {

				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						if (response != null && response.has("list_items")) {
							JSONArray listItems = response.getJSONArray("list_items");

							if (listItems != null) {
								// display options
								DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
								.cacheInMemory(false)
								.cacheOnDisk(false)
								.considerExifParams(false)
								.build();

								// lastDatePublish notification
								Date lastDatePublish = null;
								// With no stored date, or one that won't parse, there is no date
								// filter and the first items are queued as they are.
								if (lastItemDatePublishStr != null) {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE);
									try {
										lastDatePublish = sdf.parse(lastItemDatePublishStr);

									} catch (ParseException e) {
										e.printStackTrace();
									}
								}

								// notifications
								for (int i = 0; i < listItems.length(); i++) {
									JSONObject item = listItems.getJSONObject(i);

									// check publish date
									if (lastDatePublish != null) {
										Date datePublish = null;
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE);
										try {
											datePublish = sdf.parse(item.getString("date_publish"));

										} catch (ParseException e) {
											e.printStackTrace();
										}
										// Only items strictly newer than the stored date are
										// queued. An item whose date won't parse is still queued,
										// and a missing "date_publish" throws JSONException and
										// ends the loop.
										if (datePublish != null && datePublish.getTime() <= lastDatePublish.getTime()) {
											continue;
										}
									}

									// item data
									final String thumbnailUrl = item.getString("thumbnail");

									final String id = item.getString("id");

									// Queued before its load starts, so postNotifications waits
									// for this item too.
									pendingItems.put(item);

									// imageLoader
									imageLoader.loadImage(thumbnailUrl, displayOptions, new SimpleImageLoadingListener() {

										@Override
										public void onLoadingFailed(String s, View view, FailReason failReason) {
											bitmaps.put(id, null);
											postNotifications();
										}

										@Override
										public void onLoadingComplete(String s, View view, Bitmap loadedBitmap) {
											super.onLoadingComplete(s, view, loadedBitmap);

											bitmaps.put(id, loadedBitmap);
											postNotifications();
										}
									});

									// stop after the item at index 3
									if (i == 3) {
										return;
									}

								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// nothing to wait for
					if (pendingItems.length() == 0) {
						stopSelf();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					stopSelf();
				}

				// A reply that is no JSON object ends the check too.
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					stopSelf();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					stopSelf();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					// A top-level JSON array instead of an object ends the check without
					// notifications.
					stopSelf();
				}

			});
		}
		else {
			stopSelf();
		}
	}

	private void postNotifications() {
		// For example, with three queued items and two map entries, nothing happens until the
		// third load reports.
		if (pendingItems != null && pendingItems.length() == bitmaps.size()) {
			// local vars
			String lastItemDatePublish = null;

			try {
				Date lastDatePublish = null;

				// Goes from the last queued item to the first, so later items are notified first.
				for (int i = pendingItems.length() - 1; i > -1; i--) {
					JSONObject item = pendingItems.getJSONObject(i);
					String id = item.getString("id");

					// notification
					if (!isFirstCheck) {
						// The notification id is the digits of the item id: "a12b3" gives 123. An
						// id with no digits, or one too large for an int, throws
						// NumberFormatException, which ends the batch as a JSONException does.
						int notificationId = Integer.parseInt(id.replaceAll("[\\D]", ""));
						Bitmap thumbnailBitmap = bitmaps.get(id);

						// PendingIntent
						Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
						resultIntent.putExtra("itemInfoFromList", item.toString());
						resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						PendingIntent resultPendingIntent;

						// The request code is the notification id, so each item gets its own
						// PendingIntent with its own extras.
						if (Build.VERSION.SDK_INT >= 31) {
							resultPendingIntent = PendingIntent.getActivity(
								getApplicationContext(),
								notificationId,
								resultIntent,
								PendingIntent.FLAG_MUTABLE
							);
						}
						else {
							resultPendingIntent = PendingIntent.getActivity(
								getApplicationContext(),
								notificationId,
								resultIntent,
								PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
							);
						}

						// notificationBuilder
						NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
						notificationBuilder.setContentIntent(resultPendingIntent);
						notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
						notificationBuilder.setAutoCancel(true);
						notificationBuilder.setSmallIcon(IntegerRes.notificationIcon);
						notificationBuilder.setContentTitle(item.getString("name"));
						notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

						if (thumbnailBitmap != null) {
							notificationBuilder.setLargeIcon(thumbnailBitmap);
						}

						// notification
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// Posting with an id already on screen replaces that notification.
						notificationManager.notify(notificationId, notificationBuilder.build());

						Debug.w("NotificationManager!" + "\n" + "itemName: " + item.getString("name") + "\n" + "notificationId: " + notificationId);
					}

					// save datePublish
					Date datePublish = null;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE);
					try {
						datePublish = sdf.parse(item.getString("date_publish"));

					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Keeps the original string of the newest date seen, so the next check
					// compares against the same text format.
					if (datePublish != null && (lastDatePublish == null || datePublish.getTime() > lastDatePublish.getTime())) {
						lastDatePublish = datePublish;
						lastItemDatePublish = item.getString("date_publish");
					}

				}
			}
			catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}

			// save last publish date
			SharedPreferences.Editor editor = getSharedPreferences("default", Context.MODE_PRIVATE).edit();
			// If no date parsed, null is stored, which removes the key, and the next check runs
			// without a date filter.
			editor.putString("notificationLastItemDatePublish", lastItemDatePublish);
			editor.apply();

			// stopSelf
			stopSelf();
		}
	}

	/**
	 * An equal intent and request code 0 match the PendingIntent from earlier calls, so cancel()
	 * drops the old alarm before the new one is set. The first alarm fires after five hours
	 * (18,000,000 ms), then repeats about every five hours and wakes the device.
	 */
	public static void scheduleChecks(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, NotificationService.class);
		PendingIntent operation = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

		alarmManager.cancel(operation);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (5  * 60 * 60 * 1000), 5 * 60 * 60 * 1000, operation);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// release the WakeLock
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

}
