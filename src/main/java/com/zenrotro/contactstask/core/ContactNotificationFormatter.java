/*
 * Builds this app's notification text from the display value, the data and the device, joined by
 * single spaces; it ignores the other four arguments.
 */
package com.zenrotro.contactstask.core;

import android.content.Context;

import app.util.NotificationFormatter;

public class ContactNotificationFormatter extends NotificationFormatter {

	ContactNotificationFormatter(Context context) {
		super(context);
	}

	@Override
	public String format(String data, String address, String device, String display, String who, String origin, String time) {
		return display + " " + data + " " + device;
	}

}
