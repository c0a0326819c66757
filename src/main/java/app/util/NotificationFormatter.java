/*
 * Subclasses supply format, which turns the seven string parts of an event into notification text.
 * The context is kept for them, for example to read string resources.
 */
package app.util;

import android.content.Context;

/**
 * Builds the text of a notification from the parts of an event.
 */
public abstract class NotificationFormatter {

	protected final Context context;

	public NotificationFormatter(Context context) {
		this.context = context;
	}

	public abstract String format(String data, String address, String device, String display, String who, String origin, String time);
}
