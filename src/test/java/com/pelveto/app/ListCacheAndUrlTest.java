/*
 * Checks ListCache's freshness and prefix clearing, and UrlBuilder's choice of API host by
 * language. A ListCache entry is a file named by its key under FileUtils.getCacheFile(app,
 * "lists"), and it counts as fresh while the file's modification time is within the given seconds.
 * The URL test walks three sources in turn: the configLanguageApi preference, then the device
 * locale, then the English fallback. It restores the JVM default locale afterwards.
 */
package com.pelveto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.UrlBuilder;
import app.util.FileUtils;
import util.ListCache;

@RunWith(RobolectricTestRunner.class)
public class ListCacheAndUrlTest extends AppTestBase {

	@Test
	public void cacheIsFreshForItsSecondsAndClearTakesOnlyThePrefix() {
		ListCache page1 = new ListCache(app, "pm_list_popular_1", 60);
		assertFalse(page1.isFresh());
		page1.save("{\"list_items\":[]}");
		assertTrue(page1.isFresh());
		assertEquals("{\"list_items\":[]}", page1.read());

		// Backdating the file by 61 s puts it past the 60-second window, so it is no longer fresh.
		new File(FileUtils.getCacheFile(app, "lists"), "pm_list_popular_1").setLastModified(System.currentTimeMillis() - 61000);
		assertFalse(page1.isFresh());

		new ListCache(app, "pm_list_popular_2", 60).save("2");
		new ListCache(app, "pm_list_new_1", 60).save("n");
		// clear removes only keys that start with the prefix: pm_list_popular_2 goes and
		// pm_list_new_1 stays fresh.
		ListCache.clear(app, "pm_list_popular_");
		assertFalse(new ListCache(app, "pm_list_popular_2", 60).isFresh());
		assertTrue(new ListCache(app, "pm_list_new_1", 60).isFresh());
	}

	@Test
	public void apiAddressTakesTheApiLanguageThenTheDeviceLanguageThenEnglish() {
		// With configApiBase removed, UrlBuilder builds the host from the language "de". The query
		// value is percent-encoded, with a space as %20 and & as %26.
		app.getSharedPreferences("default", 0).edit().remove("configApiBase").putString("configLanguageApi", "de").commit();
		assertEquals("https://de.photofilters.example/api/list?search=a%20b%26c",
				UrlBuilder.buildApiUrl(app, "list", Collections.singletonMap("search", "a b&c")));

		Locale device = Locale.getDefault();
		try {
			app.getSharedPreferences("default", 0).edit().remove("configLanguageApi").commit();
			// With no API language saved, the device language "es" picks the es host. "xx" gets no
			// host of its own and falls back to en.
			Locale.setDefault(new Locale("es"));
			assertEquals("https://es.photofilters.example/api/filter", UrlBuilder.buildApiUrl(app, "filter", Collections.emptyMap()));
			Locale.setDefault(new Locale("xx"));
			assertEquals("https://en.photofilters.example/api/filter", UrlBuilder.buildApiUrl(app, "filter", Collections.emptyMap()));
		} finally {
			// Locale.setDefault is JVM-wide, so the original is restored even when an assertion
			// fails.
			Locale.setDefault(device);
		}

		// each language is offered once, with one server
		Set<String> languages = new HashSet<>();
		for (LanguageInfo info : Config.languagesApi) {
			// A repeated key makes add return false, and the assertion message names that key.
			assertTrue(info.key, languages.add(info.key));
		}
	}

}
