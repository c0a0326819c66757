/*
 * Follows MainActivity's first start: it asks for permissions, then offers a document-tree prompt
 * for each storage volume, then asks for the battery-optimisation exemption. Each prompt starts
 * only after the previous one is answered, so the tests pull started activities in that order. The
 * answer helper stands in for the system's permission dialog. Cancelled volume grants are recorded
 * in the default shared preferences, and a later start reads them to skip those prompts.
 */
package com.zenrotro.contactstask.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.ListView;

import com.zenrotro.contactstask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** The user answers the system's permission dialog, which hands the results back to the screen. */
	private static void answer(MainActivity main, boolean grant) {
		ShadowActivity screen = shadowOf(main);
		PermissionsRequest asked = screen.getLastRequestedPermission();
		// A fresh int array is all zeros, which is PERMISSION_GRANTED. A refusal fills it with -1,
		// which is PERMISSION_DENIED.
		int[] results = new int[asked.requestedPermissions.length];
		// Granting in the shadow as well keeps later permission checks in line with the results
		// sent back.
		if (grant) screen.grantPermissions(asked.requestedPermissions);
		else Arrays.fill(results, -1);
		Intent dialog = screen.getNextStartedActivity();
		// The permission request was started as an activity, so its answer goes back through
		// receiveResult. It carries the names and results extras the framework reads from the
		// permission dialog.
		screen.receiveResult(dialog, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}

	@Test
	public void firstStartWalksPermissionsStorageAndBatteryAndShowsSettings() {
		StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", new File("/storage/emulated/0"), "Internal",
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:1", new File("/storage/1234-5678"), "SD card",
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("1234-5678").build());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity screen = shadowOf(main);
		// The settings list has nine rows.
		assertEquals(9, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
		assertTrue(Arrays.asList(screen.getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)));
		// The reason for reading contacts is shown as a toast while asking.
		assertTrue(ShadowToast.showedToast(main.getString(R.string.reason_read_contacts)));

		answer(main, true);
		Intent primary = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, primary.getAction());
		// Cancelling the primary prompt moves on to the SD card prompt, and cancelling that moves
		// on to the battery request.
		screen.receiveResult(primary, Activity.RESULT_CANCELED, null);
		Intent sdcard = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, sdcard.getAction());
		assertTrue(sdcard.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString().contains("1234-5678"));
		screen.receiveResult(sdcard, Activity.RESULT_CANCELED, null);
		Intent battery = screen.getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
		// The battery request names the app through a package: data URI.
		assertEquals("package:com.zenrotro.contactstask", battery.getDataString());

		// The cancels are remembered: nothing is kept, and the next start goes straight to the battery prompt.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
		assertTrue(preferences.getBoolean("primary_no_grant", false));
		assertTrue(preferences.getBoolean("sdcard_no_grant", false));
		assertFalse(preferences.contains("defroot"));
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Permissions were granted and both volume prompts are marked as cancelled, so the battery
		// request is the first thing the second start launches.
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(again).getNextStartedActivity().getAction());
	}

	@Test
	public void refusalGoesToBatteryExemptionAndRecreationResumesThere() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// A refusal skips both storage prompts and goes straight to the battery request.
		answer(controller.get(), false);
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(controller.get()).getNextStartedActivity().getAction());

		controller.recreate();
		ShadowActivity again = shadowOf(controller.get());
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, again.getNextStartedActivity().getAction());
		// After recreation the battery request comes back but the permission request does not, so
		// the flow resumes where it stopped.
		assertNull("permissions are not asked again", again.getNextStartedActivity());
	}

	@Test
	public void exemptAppIsNotAskedForTheExemption() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
				.setIgnoringBatteryOptimizations("com.zenrotro.contactstask", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		answer(main, false);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
