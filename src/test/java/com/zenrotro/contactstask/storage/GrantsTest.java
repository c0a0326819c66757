/*
 * Tests how MainActivity asks for and keeps persisted access to the primary and SD card document
 * trees, stored under the tags "defroot" and "defsdcard". It also checks what the settings items
 * do afterward. Each test sets up the phone itself, because whether there is an SD card varies. It
 * then launches the activity, answers its tree pickers in the order they were started using
 * Phone.pick, and checks the next started activity. Once the grants are in place, that next
 * activity is the battery optimization request.
 */
package com.zenrotro.contactstask.storage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.provider.DocumentsContract;
import android.widget.ListView;

import com.zenrotro.contactstask.R;
import com.zenrotro.contactstask.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import documents.DocumentsProviderStandIn;

import static android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
import static com.zenrotro.contactstask.storage.Phone.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GrantsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The action of the screen the activity started last, or null. */
	private static String next(Activity activity) {
		// getNextStartedActivityForResult removes the entry it returns, so each call moves on to
		// the next started activity.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		return started == null ? null : started.intent.getAction();
	}

	/** The user taps a settings item; returns the toast shown. */
	private static String tap(MainActivity main, String key) {
		// Reset first, so a toast from an earlier tap cannot be returned for this one.
		ShadowToast.reset();
		PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.settings);
		ListView list = settings.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Finds the row whose adapter item is the very preference with this key, then clicks
			// it at that position.
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) list.performItemClick(null, i, i);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void walkThroughKeepsThePickedTreesWithTheirPermissions() {
		Phone.setUp(folder.getRoot(), true);
		MainActivity main = start();
		// The pickers are answered in the order they were started: primary first, then the SD
		// card.
		Intent primaryPicker = Phone.pick(main, Phone.tree("primary:"));
		Intent sdPicker = Phone.pick(main, Phone.tree(Phone.SD + ":"));

		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, primaryPicker.getAction());
		// The SD picker opens at the card's root through EXTRA_INITIAL_URI.
		assertEquals(DocumentsContract.buildRootUri(DocumentsProviderStandIn.AUTHORITY, Phone.SD),
				sdPicker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
		assertTrue(Phone.granted("defroot"));
		assertTrue(Phone.granted("defsdcard"));
		// Once both grants are stored, the activity moves on to asking for the battery exemption.
		assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next(main));
	}

	@Test
	public void aValidGrantIsNotAskedAgainAndALostOneIs() {
		Phone.setUp(folder.getRoot(), true);
		Phone.grant("defroot", "primary:");
		Phone.grant("defsdcard", Phone.SD + ":");
		MainActivity main = start();
		assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next(main));

		// Both grants are still valid, so each item only shows a toast and starts no picker.
		assertEquals(app().getString(R.string.already_granted), tap(main, "grant_primary"));
		assertEquals(app().getString(R.string.already_granted), tap(main, "grant_sdcard"));
		assertNull(next(main));

		// Releasing only the write permission makes the primary grant invalid, so the next tap
		// starts the picker again.
		app().getContentResolver().releasePersistableUriPermission(Phone.tree("primary:"), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		tap(main, "grant_primary");
		Phone.pick(main, Phone.tree("primary:"));
		assertTrue(Phone.granted("defroot"));
	}

	@Test
	public void withoutAnSdCardTheSettingsItemSaysSo() {
		Phone.setUp(folder.getRoot(), false);
		MainActivity main = start();
		// Without an SD card, only the primary picker is started before the battery request.
		Phone.pick(main, Phone.tree("primary:"));
		assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next(main));

		assertEquals(app().getString(R.string.sdcard_not_found), tap(main, "grant_sdcard"));
		assertNull(next(main));
	}
}
