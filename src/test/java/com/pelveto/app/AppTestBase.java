package com.pelveto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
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

	/** Starts the app and waits for page 1 of the Popular list. */
	static MainActivity startOnPopular() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PagedListController popular = main.lists[0];
		waitFor("popular page 1", () -> popular.adapter != null && popular.adapter.getCount() == 10);
		return main;
	}

	/** Points the app at a loopback port where no server listens. */
	void serverDown() throws IOException {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("configApiBase", "http://127.0.0.1:" + closedPort).commit();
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
