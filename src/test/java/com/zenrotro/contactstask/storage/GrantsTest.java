package com.zenrotro.contactstask.storage;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.ListView;

import com.zenrotro.contactstask.R;
import com.zenrotro.contactstask.ui.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import documents.DocumentsProviderStandIn;

import storage.AccessGrant;
import storage.PermissionManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GrantsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void permissions() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The action of the screen the activity started last, or null. */
	private static String next(Activity activity) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		return started == null ? null : started.intent.getAction();
	}

	/** The user taps a settings item. */
	private static void tap(MainActivity main, String key) {
		PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.settings);
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListView list = settings.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == screen.findPreference(key)) list.performItemClick(null, i, i);
		}
	}

	private boolean granted(String tag) {
		AccessGrant grant = new PermissionManager(app).getGrant(tag);
		return grant != null && grant.isValid(app);
	}

	@Test
	public void walkThroughKeepsThePickedTreesWithTheirPermissions() {
		Phone.storage(folder.getRoot(), true);
		MainActivity main = start();
		Intent primaryPicker = Phone.pick(main, Phone.tree("primary:"));
		Intent sdPicker = Phone.pick(main, Phone.tree(Phone.SD + ":"));

		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, primaryPicker.getAction());
		assertEquals(DocumentsContract.buildRootUri(DocumentsProviderStandIn.AUTHORITY, Phone.SD),
				sdPicker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
		assertTrue(granted("defroot"));
		assertTrue(granted("defsdcard"));
		assertEquals(Phone.tree("primary:"), app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		assertEquals(Phone.primary.getPath(), new PermissionManager(app).getGrant("defroot").getPath());
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next(main));
	}

	@Test
	public void aValidGrantIsNotAskedAgainAndALostOneIs() {
		Phone.storage(folder.getRoot(), true);
		PermissionManager grants = new PermissionManager(app);
		grants.saveGrant(app, "defroot", new Intent().setData(Phone.tree("primary:")));
		grants.saveGrant(app, "defsdcard", new Intent().setData(Phone.tree(Phone.SD + ":")));
		MainActivity main = start();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next(main));

		tap(main, "grant_primary");
		assertEquals(app.getString(R.string.already_granted), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		tap(main, "grant_sdcard");
		assertEquals(app.getString(R.string.already_granted), ShadowToast.getTextOfLatestToast());
		assertNull(next(main));

		app.getContentResolver().releasePersistableUriPermission(Phone.tree("primary:"), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		tap(main, "grant_primary");
		Phone.pick(main, Phone.tree("primary:"));
		assertTrue(granted("defroot"));
	}

	@Test
	public void aCancelIsRememberedAndTheWalkThroughMovesOn() {
		Phone.storage(folder.getRoot(), true);
		MainActivity main = start();
		Phone.pick(main, null);
		Intent sdPicker = Phone.pick(main, null);

		assertNotNull(sdPicker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("primary_no_grant", false));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sdcard_no_grant", false));
		assertFalse(granted("defroot"));
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next(main));

		MainActivity again = start();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next(again));
	}

	@Test
	public void withoutAnSdCardTheSettingsItemSaysSo() {
		Phone.storage(folder.getRoot(), false);
		MainActivity main = start();
		Phone.pick(main, Phone.tree("primary:"));
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next(main));

		tap(main, "grant_sdcard");
		assertEquals(app.getString(R.string.sdcard_not_found), ShadowToast.getTextOfLatestToast());
		assertNull(next(main));
	}
}
