package com.pelveto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/**
 * Runs the API stand-in on a loopback port (one for the whole run) and points the app at it, plays
 * the host's part (background data on), and waits for the app's background work.
 */
public abstract class AppTestBase {

	static ApiServer server;

	protected Context app;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new ApiServer(0);
		}
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("configApiBase", server.base()).commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
	}

	@After
	public void resetSingletons() {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		BillingClient.clearPurchasesForTest();
	}

	/** Runs the main looper (and its clock) until the condition holds, for 30 s at most. */
	static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

}
