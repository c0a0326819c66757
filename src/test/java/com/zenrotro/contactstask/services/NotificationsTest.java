/*
 * Checks the notifications the app posts. A contacts search fired without the contacts permission
 * fails and leaves a permission notification, and tapping it opens MainActivity. HelperService
 * keeps a foreground notification while it works, unless the app is exempt from battery
 * optimization. search() builds the service from one search intent for both service tests. Each of
 * those tests drives the service through create, handleIntent and destroy in that order, reading
 * the shadow's foreground state between the steps.
 */
package com.zenrotro.contactstask.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import com.zenrotro.contactstask.R;
import com.zenrotro.contactstask.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowService;

import app.contacts.request.QueryContactsRequest;
import app.filter.ContactOptions;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	/**
	 * Fields are built per test instance, so each test reads the notification manager of that
	 * test's fresh application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	/** HelperService with a search it ends early: the contacts permission is missing. */
	private IntentServiceController<HelperService> search() {
		return Robolectric.buildIntentService(HelperService.class,
				HelperService.createSearchIntent(app, new Intent(), "Ann", 0, false, new ContactOptions()));
	}

	@Test
	public void workLackingPermissionPostsTapHereThatOpensTheApp() {
		// Both channels are checked before anything is fired, so they must already be registered
		// when the application starts.
		assertNotNull(notifications.getNotificationChannel("permission_channel"));
		assertNotNull(notifications.getNotificationChannel("ongoing_channel"));

		// This test never grants READ_CONTACTS, so the fired search has to fail.
		Host.Completion denied = Host.fire(app, QueryContactsRequest.createQueryContactsBundle(app, "Ann", 0, false, new ContactOptions()));
		// The failure completes with result code 2 and puts the localized permission error in
		// %errmsg.
		assertEquals(Integer.valueOf(2), denied.resultCode);
		assertEquals(app.getString(R.string.permission_error), denied.variables.getString("%errmsg"));

		Notification posted = null;
		for (Notification n : shadowOf(notifications).getAllNotifications())
			if ("permission_channel".equals(n.getChannelId())) posted = n;
		assertEquals(app.getString(R.string.tap_here), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getSavedIntent reads the Intent the PendingIntent was built from, so this checks which
		// activity a tap launches.
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void helperServiceRunsInForegroundUntilDone() {
		// create() only runs onCreate, so the foreground notification must be started there,
		// before any intent is handled.
		IntentServiceController<HelperService> service = search().create();
		ShadowService shadow = shadowOf(service.get());
		Notification ongoing = shadow.getLastForegroundNotification();
		assertEquals("ongoing_channel", ongoing.getChannelId());
		assertEquals(app.getString(R.string.running), ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertFalse(shadow.isForegroundStopped());

		// Handling the intent and then destroying the service must stop the foreground state and
		// ask for its notification to be removed.
		service.handleIntent().destroy();
		assertTrue(shadow.isForegroundStopped());
		assertTrue(shadow.getNotificationShouldRemoved());
	}

	@Test
	public void batteryExemptHelperServiceStaysInBackground() {
		// Marking the package as ignoring battery optimizations before create() means the service
		// never calls startForeground, so there is no notification and nothing to stop.
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		IntentServiceController<HelperService> service = search().create();
		assertNull(shadowOf(service.get()).getLastForegroundNotification());
		service.handleIntent().destroy();
		assertFalse(shadowOf(service.get()).isForegroundStopped());
	}
}
