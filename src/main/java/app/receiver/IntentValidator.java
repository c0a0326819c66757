/*
 * Abstract base for the plug-in's broadcast receivers. Each instance builds a
 * ContactRequestValidator from the constructor's flag, which subclasses use to check request
 * bundles. validate rejects intents whose extras cannot be unparcelled, dispatch starts the helper
 * service that does the work, and reportFailure sets the result of an ordered broadcast.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import app.contacts.request.ContactRequestValidator;

/**
 * Base of the plug-in receivers: checks their bundles and hands work to the helper service.
 */
public abstract class IntentValidator extends BroadcastReceiver {

	protected final ContactRequestValidator extrasValidator;

	public IntentValidator(boolean fullSet) {
		extrasValidator = new ContactRequestValidator(fullSet);
	}

	/**
	 * Starts the service, in the foreground from API 26 unless the app is exempt from battery
	 * optimizations (then ForegroundNotifier does not promote it). Throws when it cannot be started.
	 */
	public static void dispatch(Context context, Intent intent) {
		// startForegroundService exists only from API 26. Both calls return null when no matching
		// service is found.
		final ComponentName service = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& !context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName())
				? context.startForegroundService(intent) : context.startService(intent);
		if (service == null)
			throw new IllegalStateException("service not found: " + intent);
	}

	/**
	 * Throws when the intent's extras cannot be read.
	 */
	public static void validate(Intent intent) {
		try {
			final Bundle extras = intent.getExtras();
			// isEmpty forces the lazily parcelled extras to unpack, and that is where an
			// unreadable parcel throws.
			if (extras != null)
				extras.isEmpty();
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("unreadable intent extras", e);
		}
	}

	/**
	 * Answers an ordered broadcast with 18 (unknown) for a condition, else 2 (failed).
	 */
	protected void reportFailure(boolean condition) {
		// Only an ordered broadcast carries a result code back to its sender.
		if (isOrderedBroadcast())
			setResultCode(condition ? 18 : 2);
	}
}
