/*
 * Checks that each row of the settings list starts the right intent, or shows a toast when nothing
 * can handle it. The tap helper finds the row by its preference key and clicks it through the list
 * as the user would. It clears earlier starts and toasts first, so each check sees only that tap.
 */
package com.zenrotro.contactstask.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.widget.ListView;

import com.zenrotro.contactstask.R;
import com.zenrotro.contactstask.ui.logs.LogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsItemsTest {

	/**
	 * A new MainActivity is set up before every test, so package-manager changes in one test do
	 * not reach another.
	 */
	private MainActivity main;

	@Before
	public void open() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps the settings row with the key, as the user does, and returns the activity it started. */
	private Intent tap(String key) {
		ListView list = main.findViewById(android.R.id.list);
		// Setup itself starts activities and can show toasts, so both are cleared before the row
		// is clicked.
		shadowOf(main).clearNextStartedActivities();
		ShadowToast.reset();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row is scanned, the click passes no view, and the row's position serves as its
			// id.
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) list.performItemClick(null, i, i);
		}
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void itemsOpenTheirScreens() {
		// Sharing goes through a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT.
		Intent share = tap("share").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.zenrotro.contactstask", share.getStringExtra(Intent.EXTRA_TEXT));
		Intent mail = tap("contact");
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals("mailto", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
		assertEquals("http://apps.example/policy.html", tap("privacy").getDataString());
		assertEquals(LogActivity.class.getName(), tap("logs").getComponent().getClassName());
		assertEquals(ListFilterRules.class.getName(), tap("call_filter").getComponent().getClassName());
	}

	@Test
	public void missingStoreOrHostShowsNoAppFound() {
		for (String key : new String[]{"other_apps", "tasker"}) {
			// Nothing is installed that handles the store search or launches the host, so no
			// activity starts and the no_app_found toast appears instead.
			assertNull(tap(key));
			assertEquals(main.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void installedStoreAndHostOpen() {
		ShadowPackageManager packages = shadowOf(main.getPackageManager());
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = packages.addActivityIfNotPresent(new ComponentName("com.store", "com.store.Search"));
		// Only an intent with exactly this action and URI resolves to the registered store
		// activity.
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("market://search?q=pub:Example Developer")), store);
		ComponentName host = new ComponentName("net.dinglisch.android.tasker", "net.dinglisch.android.tasker.Tasker");
		packages.addActivityIfNotPresent(host);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The host needs a MAIN/LAUNCHER filter so that a launch intent can be found for its
		// package.
		packages.addIntentFilterForActivity(host, launcher);

		assertEquals("market://search?q=pub:Example Developer", tap("other_apps").getDataString());
		Intent opened = tap("tasker");
		assertEquals(host, opened.getComponent());
		// The host is opened with FLAG_ACTIVITY_NEW_TASK set.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
