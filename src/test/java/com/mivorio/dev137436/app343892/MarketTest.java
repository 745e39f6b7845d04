/*
 * Tests run Market42098 and Market63976 against the Robolectric application and read the data URI
 * of the next activity they start, or the latest toast when nothing starts. Each case changes one
 * input: whether started activities must resolve, the installer package recorded for the app, or
 * the custom_market_link string that a context returns.
 */
package com.mivorio.dev137436.app343892;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Market42098 and Market63976 open their sublinks in the store the app came from. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

	/**
	 * Removes the next started activity from the shadow application, so each call consumes one;
	 * null means nothing was started since the previous call.
	 */
	private String nextOpened() {
		Intent intent = shadowApp.getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void playOpensTheStoreAppElseTheWebPage() {
		// Robolectric does not require a resolving activity until checkActivities is turned on, so
		// the market URI is recorded as started here.
		new Market42098().runIntent(app);
		assertEquals("market://details?id=com.mivorio.dev137436.app343892", nextOpened());

		// No store app and no browser: nothing opens, a toast says so.
		shadowApp.checkActivities(true);
		// With activity checks on and nothing able to handle either URI, Market63976 starts
		// nothing and shows the unable_to_open_market_link toast.
		new Market63976().runIntent(app);
		assertNull(nextOpened());
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		// A component with a VIEW filter for the http scheme lets the web page URI resolve, so
		// that fallback is the one opened.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		new Market63976().runIntent(app);
		assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", nextOpened());
	}

	@Test
	public void amazonInstallOpensAmazonOrToastsWithoutAnItem() {
		// With this installer package Market42098 opens an amzn URI, while Market63976 has no link
		// there, opens nothing and toasts.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		new Market42098().runIntent(app);
		assertEquals("amzn://apps/android?p=com.mivorio.dev137436.app343892", nextOpened());

		new Market63976().runIntent(app);
		assertNull(nextOpened());
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void customStoreLinkIsOpened() {
		// A build whose custom_market_link names a store.
		final Resources base = app.getResources();
		// Only custom_market_link reads differently; every other string id falls through to the
		// real resources, and the expected URI is the developer query appended to the custom
		// prefix.
		Context customBuild = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.custom_market_link ? "customstore://apps/" : base.getString(id);
					}
				};
			}
		};
		new Market63976().runIntent(customBuild);
		assertEquals("customstore://apps/developer?id=Mivorio", nextOpened());
	}
}
