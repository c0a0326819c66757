/*
 * At application start, sets up the shared utilities with this app's notification formatter and
 * info-level logging, creates the notification channels, and then schedules the job that reacts to
 * contact changes.
 */
package com.zenrotro.contactstask.core;

import android.app.Application;
import android.util.Log;

import app.filter.NotificationChannels;
import app.util.AppUtils;

import com.zenrotro.contactstask.services.ContactsUpdateService;

public class ContactsTask extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		AppUtils.init(this, new ContactNotificationFormatter(this));
		AppUtils.setLogLevel(Log.INFO);
		NotificationChannels.createChannels(this);
		ContactsUpdateService.scheduleUpdate(this);
	}
}
