/*
 * Handles plugin "fire setting" broadcasts. It validates the intent and its bundle, reads an
 * operation ordinal, and acts on it. Add, edit, delete and search requests are handed to
 * HelperService as service intents. A delete-all request is enqueued on JobService. A call-filter
 * change rewrites the stored CallRule for one caller category in the default preferences. For
 * ordered broadcasts, the result code reports the outcome: 3 once work is dispatched, and 2 when
 * building or dispatching the service intent throws. Any other exception, such as an out-of-range
 * ordinal, ends in reportFailure(false).
 */
package com.zenrotro.contactstask.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.contacts.request.ContactOperation;
import app.contacts.request.PluginIntents;
import app.filter.CallRule;
import app.filter.ContactOptions;

import com.zenrotro.contactstask.services.HelperService;
import com.zenrotro.contactstask.services.JobService;

import app.receiver.IntentValidator;

public class FireReceiver extends IntentValidator {

	public FireReceiver() {
		super(true);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored silently, with no result code set.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
			return;

		// Validation runs before any extra is read, so a malformed intent or bundle fails before
		// it is interpreted.
		PluginIntents.validateIntent(intent);
		final Bundle extras = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		PluginIntents.validateBundle(extras);

		if (extrasValidator.isValid(extras)) {
			try {
				// An ordinal outside the enum range throws ArrayIndexOutOfBoundsException, which
				// the outer catch turns into reportFailure(false).
				final ContactOperation operation = ContactOperation.values()[extras.getInt("com.zenrotro.contactstask.extra.OPERATION")];
				final Intent svcIntent;

				switch (operation) {
					case ADD_CONTACT: {

						// Code 3 is set before dispatch so that a successful dispatch leaves it in
						// place; the catch below overwrites it with 2.
						if (isOrderedBroadcast())
							setResultCode(3);

						try {
							svcIntent = HelperService.createAddIntent(context, extras, intent);
							IntentValidator.dispatch(context, svcIntent);
						} catch (RuntimeException re) {
							setResultCode(2);
							return;
						}
						break;
					}
					case EDIT_CONTACT: {
						if (isOrderedBroadcast())
							setResultCode(3);

						try {
							svcIntent = HelperService.createModifyIntent(context, extras, intent);
							IntentValidator.dispatch(context, svcIntent);
						} catch (RuntimeException re) {
							setResultCode(2);
							return;
						}
						break;
					}
					case DELETE_CONTACT: {
						// A missing id becomes the empty string, which is passed on to
						// createDeleteIntent as it is.
						String id = extras.getString("com.zenrotro.contactstask.extra.ID", "");

						if (isOrderedBroadcast())
							setResultCode(3);
						try {
							svcIntent = HelperService.createDeleteIntent(context, id, intent);
							IntentValidator.dispatch(context, svcIntent);
						} catch (RuntimeException re) {
							setResultCode(2);
							return;
						}
						break;
					}
					case DELETE_ALL_CONTACTS: {
						// This branch sets no result code; the deletion runs later as job 2 in
						// JobService.
						JobService.enqueueDeleteAll(context);
						break;
					}
					case QUERY_CONTACTS: {
						// A search reports back only through the result code, so it runs only for
						// ordered broadcasts.
						if (!isOrderedBroadcast())
							return;

						final ContactOptions options = new ContactOptions();
						options.readFromBundle(extras);

						final String query = extras.getString("com.zenrotro.contactstask.extra.SEARCH_TEXT");
						final int queryMode = extras.getInt("com.zenrotro.contactstask.extra.SEARCH_MODE");
						final boolean exportSD = extras.getBoolean("com.zenrotro.contactstask.extra.EXPORT_SD", false);

						try {
							svcIntent = HelperService.createSearchIntent(context, intent, query, queryMode, exportSD, options);
							IntentValidator.dispatch(context, svcIntent);
						} catch (RuntimeException re) {
							setResultCode(2);
							return;
						}
						// Set only after a successful dispatch, unlike the other operations, which
						// set 3 before dispatching.
						setResultCode(3);
						break;
					}
					case CHANGE_CALL_FILTER: {
						// Another ordinal lookup. A bad FILTER_TYPE value throws here, before any
						// preference is read or written.
						CallRule.FilterType type = CallRule.FilterType.values()[extras.getInt("com.zenrotro.contactstask.extra.FILTER_TYPE")];
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						CallRule filter;

						switch (type) {
							case PAY:
								// Each category keeps its own preference key, and these keys are
								// the same ones CallScreening reads when it screens a call. Any
								// type not listed falls to the not-in-contacts key.
								filter = CallRule.fromJson(prefs.getString("pay_filter", null));
								break;
							case PRIVATE:
								filter = CallRule.fromJson(prefs.getString("private_filter", null));
								break;
							case UNKNOWN:
								filter = CallRule.fromJson(prefs.getString("unknown_filter", null));
								break;
							default:
								filter = CallRule.fromJson(prefs.getString("not_contact_filter", null));
						}
						// A rule never stored reads as a not-in-contacts rule: start from this type's own.
						if (filter.getFilterType() != type)
							filter = new CallRule(type);

						// All five flags are overwritten from the extras. An absent boolean extra
						// reads as false, so a request that omits ALLOW_CALL stores a rule that
						// blocks calls.
						filter.setSkipNotification(extras.getBoolean("com.zenrotro.contactstask.extra.SKIP_NOTIFICATION"));
						filter.setEmulateHangup(extras.getBoolean("com.zenrotro.contactstask.extra.EMULATE_HANGUP"));
						filter.setSilenceCall(extras.getBoolean("com.zenrotro.contactstask.extra.SILENCE_CALL"));
						filter.setSkipCallLog(extras.getBoolean("com.zenrotro.contactstask.extra.SKIP_LOG"));
						filter.setAllowCalls(extras.getBoolean("com.zenrotro.contactstask.extra.ALLOW_CALL"));

						// The rule is written back under the same key it was read from, chosen by
						// the same type switch.
						switch (type) {
							case PAY:
								prefs.edit().putString("pay_filter", filter.toString()).apply();
								break;
							case PRIVATE:
								prefs.edit().putString("private_filter", filter.toString()).apply();
								break;
							case UNKNOWN:
								prefs.edit().putString("unknown_filter", filter.toString()).apply();
								break;
							default:
								prefs.edit().putString("not_contact_filter", filter.toString()).apply();
						}
					}
				}

			} catch (Exception e) {
				// This catches every failure not handled above, including a bad ordinal and a
				// preference or JSON error.
				reportFailure(false);
			}
		}
	}
}
