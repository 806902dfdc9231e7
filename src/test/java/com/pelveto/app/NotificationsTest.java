/*
 * Tests NotificationService, which fetches the newest list items and posts one notification for
 * each item newer than the last one seen. State carries across runs in the "default" preferences:
 * lastNotificationsCheckTime in Unix seconds, and notificationLastItemDatePublish, the
 * date_publish of the newest item seen. check() runs one service start and waits until the service
 * stops itself. fiveHoursLater() moves the saved check time back so that a later check goes ahead.
 * serverAnswering() points configApiBase at a local HttpServer that gives fixed replies.
 */
package com.pelveto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTestBase {

	private SharedPreferences prefs() {
		return app.getSharedPreferences("default", 0);
	}

	private List<Notification> posted() {
		ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		return manager.getAllNotifications();
	}

	/** Runs one check to its end, as the alarm would start it. */
	private void check() {
		// startCommand(0, 1) delivers a single start with flags 0 and start id 1. The service
		// finishes asynchronously, so the wait is on stopSelf.
		NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
		waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
	}

	/** Makes the last check 5 hours old. */
	private void fiveHoursLater() {
		// Subtracts 5 * 3600 = 18000 seconds from the stored time. A missing time reads as 0.
		prefs().edit().putInt("lastNotificationsCheckTime", prefs().getInt("lastNotificationsCheckTime", 0) - 5 * 3600).commit();
	}

	private static JSONArray newestItems() throws Exception {
		// Fetches group 1 of the news list from server.base() to learn the items and their
		// date_publish values in the order returned.
		try (java.io.InputStream in = new java.net.URL(server.base() + "/api/list?type=news&group=1").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("list_items");
		}
	}

	/** Starts a server that answers every call with this status and body, and points the app at it. */
	private HttpServer serverAnswering(int status, String body) throws IOException {
		// Port 0 lets the OS choose a free loopback port, which is read back for configApiBase.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The declared length is the UTF-8 byte count, which matches what is written even for
			// multi-byte text.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		other.start();
		prefs().edit().putString("configApiBase", "http://127.0.0.1:" + other.getAddress().getPort()).commit();
		return other;
	}

	@Test
	public void laterCheckNotifiesTheItemsNewerThanTheLastOneSeenAndOpensThem() throws Exception {
		JSONArray newest = newestItems();
		long now = System.currentTimeMillis() / 1000;
		// The first check records the current time (within 2 s), posts nothing, and saves the
		// newest item's date as the one seen.
		check();
		assertEquals(now, prefs().getInt("lastNotificationsCheckTime", 0), 2.0);
		assertEquals(0, posted().size());
		assertEquals(newest.getJSONObject(0).getString("date_publish"), prefs().getString("notificationLastItemDatePublish", null));

		// two items came out since the last one seen
		prefs().edit().putString("notificationLastItemDatePublish", newest.getJSONObject(2).getString("date_publish")).commit();
		fiveHoursLater();
		check();
		List<Notification> notifications = posted();
		assertEquals(2, notifications.size());
		// Notification IDs follow item IDs: the newest item, id "101", is posted as notification
		// 101.
		Notification first = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
		assertEquals(newest.getJSONObject(0).getString("name"), first.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(first.getLargeIcon());
		assertEquals(newest.getJSONObject(0).getString("date_publish"), prefs().getString("notificationLastItemDatePublish", null));

		// The saved content intent is replayed into a new MainActivity, which starts PmActivity
		// with the item's JSON in itemInfoFromList.
		Intent tapped = shadowOf(first.contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PmActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("101", new JSONObject(opened.getStringExtra("itemInfoFromList")).getString("id"));
	}

	@Test
	public void withoutALastDateAtMostFourItemsAreNotified() {
		// The last check was six hours ago and no last-seen date is saved, so at most four items
		// are notified.
		prefs().edit().putInt("lastNotificationsCheckTime", AppUtils.getUnixTimeSecondsNow() - 6 * 3600).commit();
		check();
		assertEquals(4, posted().size());
	}

	@Test
	public void checkEndsOnAReplyThatIsNoListAndOnAnItemIdWithoutDigits() throws Exception {
		// A check time of 1 lies far in the past, so the run goes ahead and meets the 503
		// plain-text reply, which is not a list.
		prefs().edit().putInt("lastNotificationsCheckTime", 1).commit();
		HttpServer other = serverAnswering(503, "Service Unavailable");
		check();
		other.stop(0);

		// The item is dated now in the yyyy-MM-dd'T'HH:mm:ss pattern but has an ID with no digits,
		// and the run ends with nothing posted.
		JSONObject item = new JSONObject().put("id", "abc").put("name", "No digits").put("thumbnail", server.base() + "/thumbs/item/101.png")
				.put("date_publish", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE).format(new Date()));
		other = serverAnswering(200, new JSONObject().put("list_items", new JSONArray().put(item)).toString());
		fiveHoursLater();
		check();
		other.stop(0);
		assertEquals(0, posted().size());
	}

	@Test
	public void nothingIsPostedWhenNotificationsAreOffOrTheServerIsDown() throws Exception {
		prefs().edit().putBoolean("configShowNotifications", false).putInt("lastNotificationsCheckTime", 1).commit();
		check();
		// With notifications off, the check time stays at 1.
		assertEquals(1, prefs().getInt("lastNotificationsCheckTime", 0));

		prefs().edit().putBoolean("configShowNotifications", true).commit();
		serverDown();
		// With configShowNotifications back on but the server unreachable, nothing is posted and
		// no last-seen date is saved.
		check();
		assertEquals(0, posted().size());
		assertNull(prefs().getString("notificationLastItemDatePublish", null));
	}

}
