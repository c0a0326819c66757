/*
 * Keeps the key strings of the host's plug-in protocol in one place. Capability checks read one
 * int the host sends under HOST_CAPABILITIES and test a single bit in it. The other helpers each
 * put or get one extra under a fixed key. ResultSender reports a setting's outcome by broadcasting
 * the intent the host supplied, and Condition carries data from a query request to the query.
 */
package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.URISyntaxException;

/**
 * The host's plug-in extensions: capabilities it announces, variables, completion and pass-through
 * data.
 */
public final class ConditionBundles {

	private static final String HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
	private static final String RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
	private static final String VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
	private static final String REQUESTED_TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";
	private static final String COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
	private static final String RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";
	private static final String VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";
	private static final String PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

	private ConditionBundles() {}

	private static boolean hasCapability(Bundle extras, int bit) {
		// A null bundle or a missing key gives 0, so every capability reads as absent. For
		// example, capabilities 24 contain bits 8 and 16, which means variable replacement and
		// relevant variables are supported but bit 32 is not.
		return extras != null && (extras.getInt(HOST_CAPABILITIES, 0) & bit) != 0;
	}

	/**
	 * The host wants the plug-in's relevant variables (bit 16).
	 */
	public static boolean hostSupportsRelevantVariables(Bundle extras) {
		return hasCapability(extras, 16);
	}

	/**
	 * The host's variables, each "%name\nTitle\nDescription".
	 */
	public static String[] getRelevantVariables(Bundle extras) {
		// Null when extras are null or hold no such array.
		return extras == null ? null : extras.getStringArray(RELEVANT_VARIABLES);
	}

	/**
	 * The variables the plug-in will return, on the edit result.
	 */
	public static void putRelevantVariables(Intent intent, String[] names) {
		intent.putExtra(RELEVANT_VARIABLES, names);
	}

	public static final class ResultSender {

		private ResultSender() {}

		/**
		 * Broadcasts the completion intent that the host put in the fire intent, with the result
		 * code and the variables. Nothing is sent when there is no completion intent.
		 */
		public static void send(Context context, Intent host, int code, Bundle vars) {
			// The host sends the completion intent as a URI string, not as a parcelled Intent.
			final String uri = host == null ? null : host.getStringExtra(COMPLETION_INTENT);
			if (uri == null)
				return;

			final Intent completion;
			try {
				// URI_INTENT_SCHEME parses the intent: form that Intent.toUri produces with the
				// same flag, which restores the action, component and extras.
				completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException e) {
				// A malformed URI is dropped without a broadcast, the same as a missing one.
				return;
			}
			completion.putExtra(RESULT_CODE, code);
			if (vars != null)
				completion.putExtra(VARIABLES, vars);
			context.sendBroadcast(completion);
		}

		/**
		 * The host replaces variables in the keys the plug-in names (bit 8 in the activity's intent).
		 */
		public static boolean hostSupportsVariableReplacement(Context context) {
			// Only an activity has a launching intent to read, so any other context answers false.
			// getExtras may return null, which hasCapability treats as having no capabilities.
			return context instanceof Activity && hasCapability(((Activity) context).getIntent().getExtras(), 8);
		}

		/**
		 * Names the bundle keys whose values may hold variables.
		 */
		public static void setVariableReplaceKeys(Bundle bundle, String[] keys) {
			// Keys are joined with single spaces, so a key must not contain a space. For example,
			// {"a", "b"} becomes "a b".
			bundle.putString(VARIABLE_REPLACE_KEYS, TextUtils.join(" ", keys));
		}

		/**
		 * The host waits for a setting to finish (bit 32).
		 */
		public static boolean hostSupportsSynchronousExecution(Bundle extras) {
			return hasCapability(extras, 32);
		}

		/**
		 * How long, in ms, the host waits for the result.
		 */
		public static void putRequestedTimeout(Intent intent, int timeout) {
			// Stored as an int; FireAddContact, for example, asks for 30000.
			intent.putExtra(REQUESTED_TIMEOUT, timeout);
		}
	}

	public static final class Condition {

		private Condition() {}

		/**
		 * The host passes REQUEST_QUERY data through to the query (bit 64).
		 */
		public static boolean hostSupportsPassThrough(Bundle extras) {
			return hasCapability(extras, 64);
		}

		public static Bundle getPassThroughData(Intent intent) {
			// Null when the extra is absent.
			return intent.getBundleExtra(PASS_THROUGH_DATA);
		}

		public static void putPassThroughData(Intent intent, Bundle bundle) {
			intent.putExtra(PASS_THROUGH_DATA, bundle);
		}
	}
}
