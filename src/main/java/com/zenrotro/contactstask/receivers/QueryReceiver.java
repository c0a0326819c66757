/*
 * Answers plugin condition queries. It validates the request, then compares the contact-change
 * event carried in the pass-through data (put there by ContactsUpdateService) with the event the
 * condition monitors. The result code is 16 when they match and 17 for any mismatch, a wrong
 * action, missing pass-through data or invalid extras.
 */
package com.zenrotro.contactstask.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contacts.request.ContactOperation;
import app.contacts.request.PluginIntents;

import app.plugin.ConditionBundles;

import app.receiver.IntentValidator;

public class QueryReceiver extends IntentValidator {

	public QueryReceiver() {
		super(false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
			// 17 is the code that tells the host the condition is not satisfied; every rejected
			// request below uses the same code.
			setResultCode(17);
			return;
		}

		PluginIntents.validateIntent(intent);
		final Bundle extras = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		PluginIntents.validateBundle(extras);

		// Only queries from a host that passes the pass-through data on are evaluated.
		if (ConditionBundles.Condition.hostSupportsPassThrough(intent.getExtras())) {
			// This is the bundle ContactsUpdateService attached to its query request. Its EVENT
			// value is 0 for more contacts, 1 for the same count and 2 for fewer.
			final Bundle conditionBundle = ConditionBundles.Condition.getPassThroughData(intent);
			if (conditionBundle == null) {
				setResultCode(17);
				return;
			}

			PluginIntents.validateBundle(conditionBundle);

			final int event = conditionBundle.getInt("com.zenrotro.contactstask.extra.EVENT");

			if (extrasValidator.isValid(extras)) {
				// Operations other than MONITOR_CONTACTS fall through the switch and leave the
				// result code untouched.
				final ContactOperation operation = ContactOperation.values()[extras.getInt("com.zenrotro.contactstask.extra.OPERATION")];

				switch (operation) {
					case MONITOR_CONTACTS: {
						// satisfied only when the fired event is the monitored one
						int needEvent = extras.getInt("com.zenrotro.contactstask.extra.MONITOR_EVENT", -1);
						if (needEvent == event) setResultCode(16);
						else setResultCode(17);
					}
				}

			} else setResultCode(17);
		} else setResultCode(17);
	}


}
