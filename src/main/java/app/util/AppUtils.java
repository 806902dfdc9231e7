/*
 * Static Android helpers for app locale, version info, memory and network checks, keyboard hiding,
 * list item lookup, ID generation and press feedback. Total memory comes from /proc/meminfo
 * through a Handler task posted by getTotalMemory, and is cached behind memoryLock; until that
 * read completes, callers get 2 GiB. Network availability is cached for 5 seconds behind
 * networkLock, and checkNetworkOrToast uses the same lock to throttle its toast. All state is
 * static, so every caller shares the same caches and ID counter.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

import app.ResourceIds;

public abstract class AppUtils {
	
	/**
	 * Nothing changes unless the current language differs and some available locale has this
	 * language code. The new Locale carries only the language, with no country.
	 */
	public static void setAppLanguage(Activity activity, String languageCode) {
        if(!activity.getResources().getConfiguration().locale.getLanguage().equals(languageCode))
	    for(Locale locale : Locale.getAvailableLocales())
	        if(locale.getLanguage().equals(languageCode)) {
		        Resources resources = activity.getResources();
		        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		        Configuration configuration = resources.getConfiguration();
		        configuration.locale = new Locale(languageCode);
		        resources.updateConfiguration(configuration, displayMetrics);
                return;
	        }
	}
	
	/**
	 * -1 means no read has finished yet; getTotalMemory checks this under memoryLock.
	 */
	private static volatile long cachedTotalMemory = -1;
	/**
	 * True while a read is posted, so repeated getTotalMemory calls queue at most one read.
	 */
	private static volatile boolean memoryRefreshPending = false;
	private static final Object memoryLock = new Object();

	static void refreshTotalMemory() {
		readTotalMemory();
	}

	private static void readTotalMemory() {
		try {
			// The second whitespace-separated token is the kB count, so "MemTotal: 3906784 kB"
			// gives 3906784 * 1024 bytes.
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			// The first line holds the total memory in kB
			long memory = Integer.valueOf(reader.readLine().split("\\s+")[1]) * 1024L;
			reader.close();
			synchronized (memoryLock) {
				cachedTotalMemory = memory;
			}
		} catch (IOException e) {
			synchronized (memoryLock) {
				// The fallback replaces -1, so getTotalMemory posts no further read after a failed
				// one.
				cachedTotalMemory = 2 * 1024 * 1024 * 1024L;
			}
		}
	}

	private static volatile boolean cachedNetworkAvailable;
	/**
	 * Starts at 0, so the first isNetworkAvailable call always queries the platform.
	 */
	private static volatile long lastNetworkCheckTime;
	private static final Object networkLock = new Object();
	private static volatile long lastToastTime;
	private static final AtomicInteger idCounter = new AtomicInteger(1);

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Encodes with the platform default charset and prints the unsigned checksum as lowercase hex
	 * without leading zeros, so 0x00ABCDEF gives "abcdef", six characters.
	 */
	public static String crc32Hex(String string) {
		CRC32 crc32 = new CRC32();
		crc32.update(string.getBytes());
		return Long.toHexString(crc32.getValue());
	}

	public static interface TouchListener {
		// These are called synchronously in the touch event.
		void onPress();

		void onRelease();
	}

	/**
	 * The background must be a ColorDrawable: another drawable throws ClassCastException, and no
	 * background throws NullPointerException.
	 */
	public static int getBackgroundColor(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	public static String getJsonString(JSONObject json, String name) {
		try {
			return json.getString(name);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The first call posts a read to a Handler on the calling thread's Looper, so that thread
	 * needs a Looper. The cached value only changes after that task runs.
	 */
	public static long getTotalMemory() {
		synchronized (memoryLock) {
			if (cachedTotalMemory == -1) {
				if (!memoryRefreshPending) {
					memoryRefreshPending = true;
					new Handler().post(new Runnable() {
							@Override
							public void run() {
								try {
									refreshTotalMemory();
								} finally {
									// Cleared even if the read throws, so a later call can post
									// another read while the cache is still -1.
									synchronized (memoryLock) {
										memoryRefreshPending = false;
									}
								}
							}
						});
				}
				return 2 * 1024 * 1024 * 1024L;
			}
			return cachedTotalMemory;
		}
	}

	public static String randomAlphanumeric(int size) {
		return randomStringFrom(size, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	/**
	 * chars must not be empty, because Random.nextInt(0) throws. Size 0 gives an empty string.
	 */
	public static String randomStringFrom(int size, String chars) {
		Random random = new Random();
		StringBuilder stringBuilder = new StringBuilder(size);
		for (int i = 0; i < size; ++i) stringBuilder.append(chars.charAt(random.nextInt(chars.length())));
		return stringBuilder.toString();
	}

	public static int getUnixTimeSeconds() {
		return (int) (new Date().getTime() / 1000);
	}

	public static int getUnixTimeSecondsNow() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * A visible position maps to the attached child at its offset from the first visible one: with
	 * 10 first visible and 5 children, position 12 is child 2. Any other position gets a new,
	 * unattached view from the adapter.
	 */
	public static View getListItemView(final int itemPosition, ListView listView) {
		int firstItemPosition = listView.getFirstVisiblePosition();
		int lastItemPosition = firstItemPosition + listView.getChildCount() - 1;
		if (itemPosition < firstItemPosition || itemPosition > lastItemPosition)
			return listView.getAdapter().getView(itemPosition, null, listView);
		return listView.getChildAt(itemPosition - firstItemPosition);
	}

	public static void hideKeyboard(Activity activity) {
		View currentView = activity.getCurrentFocus();
		if (currentView != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null) imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
		}
	}

	public static void hideKeyboardIfFocused(Activity activity) {
		if (activity != null && activity.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null) imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * May reuse a cached result up to 5 seconds old. The toast appears at most once every 10
	 * seconds across all callers.
	 */
	public static boolean checkNetworkOrToast(Context context) {
		boolean available = isNetworkAvailable(context, false);
		if (!available) {
			synchronized (networkLock) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastToastTime > 10000) {
					Toast.makeText(context, context.getString(ResourceIds.networkUnavailableMessage), Toast.LENGTH_SHORT).show();
					lastToastTime = currentTime;
				}
			}
		}
		return available;
	}

	/**
	 * Each part except the last is kept, followed by the separator, unless it is empty or only
	 * spaces. The last part is always appended, trimmed. With ", " and ("a", "  ", "b "), the
	 * result is "a, b".
	 */
	public static String joinNonBlank(String separator, String... parts) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < parts.length - 1; ++i) {
			if (!parts[i].matches(" *")) stringBuilder.append(parts[i]).append(separator);
		}
		if (parts.length > 0) stringBuilder.append(parts[parts.length - 1].trim());
		return stringBuilder.toString();
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The platform is queried at most once per 5 seconds, and calls in between get the cached
	 * result, unless force is true. Only Wi-Fi, cellular or Ethernet transports count as
	 * available. Null capabilities count as unavailable.
	 */
	public static boolean isNetworkAvailable(Context context, boolean force) {
		synchronized (networkLock) {
			long currentTime = System.currentTimeMillis();
			if (force || currentTime - lastNetworkCheckTime >= 5000) {
				boolean networkAvailable = false;
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					Network network = connectivityManager.getActiveNetwork();
					NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
					networkAvailable = capabilities != null
						&& (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
						|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
						|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
				}
				// A forced check also restarts the 5-second window.
				lastNetworkCheckTime = currentTime;
				cachedNetworkAvailable = networkAvailable;
				return networkAvailable;
			} else {
				return cachedNetworkAvailable;
			}
		}
	}

	/**
	 * With MATCH_DEFAULT_ONLY, only activities that accept the default category are counted.
	 */
	public static boolean isIntentResolvable(Context context, Intent intent) {
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Uses the system display density and truncates: 10 dp at density 2.625 gives 26.25, returned
	 * as 26.
	 */
	public static int dpToPx(float dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Returns IDs 1 to 0xFFFFFF without locking; after 0xFFFFFF is returned the counter goes back
	 * to 1. A failed compareAndSet means another thread took the value first, so the loop reads
	 * again.
	 */
	public static int nextId() {
		int id;
		int next;
		do {
			id = idCounter.get();
			next = id + 1;
			if (next > 0xFFFFFF) {
				next = 1;
			}
		} while (!idCounter.compareAndSet(id, next));
		return id;
	}

	public static void setViewAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	/**
	 * A cancelled gesture gets onPress but never onRelease. Returning true consumes every event,
	 * so the view's own touch handling, including its click listener, does not run.
	 */
	public static void setPressFeedback(
		final View view,
		final TouchListener listener
	) {
		view.setOnTouchListener(
			new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							AppUtils.setViewAlpha(view, 0.5f);
							if (listener != null) {
								listener.onPress();
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							AppUtils.setViewAlpha(view, 1);
							if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
								listener.onRelease();
							}
							break;
						default:
					}
					return true;
				}
			}
		);
	}
}
