/*
 * Screens incoming calls. Calls from numbers found in the contacts, outgoing calls, and
 * non-telephone handles are let through with an empty response. Every other incoming call is
 * sorted into one category: not in contacts, unknown, payphone or restricted. The CallRule stored
 * for that category in the default preferences, under the keys FireReceiver writes, decides
 * whether the call is blocked, rejected, silenced or kept out of the log and notifications. Calls
 * with any other presentation and no handle also pass unchanged.
 */
package com.zenrotro.contactstask.services;

import android.Manifest;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.TelecomManager;

import app.filter.CallRule;

import com.zenrotro.contactstask.R;

import app.permission.PermissionCallbacks;

import app.util.AppUtils;

public class CallScreening extends CallScreeningService {

	private boolean isInContacts(String phoneNumber) {
		// If the read-contacts permission is missing, the number is treated as a contact. A
		// permission problem therefore never leads to a call being blocked.
		if (!PermissionCallbacks.ensurePermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, R.string.tap_here))
				return true;

		ContentResolver cr = getContentResolver();
		try (Cursor cursor = cr.query(
				ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.Data.CONTACT_ID},
				ContactsContract.Data.MIMETYPE + " = ? AND PHONE_NUMBERS_EQUAL(" +
						ContactsContract.Data.DATA1 + ", ?, 0)",
				new String[] {
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
						phoneNumber
				},
				null)) {

			// A null cursor, like the exception path below, counts as "in contacts", so a failed
			// lookup lets the call through.
			return cursor == null || cursor.getCount() > 0;
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public void onScreenCall(Call.Details callDetails) {
		// we are only interested in incoming calls
		if (callDetails.getCallDirection() != Call.Details.DIRECTION_INCOMING) {
			// An empty builder disallows nothing, so the call proceeds normally.
			respondToCall(callDetails, new CallScreeningService.CallResponse.Builder().build());
			return;
		}

		final CallRule filter;
		final Uri callerNumber = callDetails.getHandle();
		final int presentation = callDetails.getHandlePresentation();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (callerNumber != null) {
			// only telephone numbers can be looked up in the contacts
			if (!"tel".equals(callerNumber.getScheme())) {
				respondToCall(callDetails, new CallScreeningService.CallResponse.Builder().build());
				return;
			}

			// The scheme-specific part can hold percent escapes, such as %2B for a leading plus,
			// so it is decoded before the lookup.
			String number = Uri.decode(callerNumber.getSchemeSpecificPart());
			if (isInContacts(number)) {
				// just do nothing
				respondToCall(callDetails, new CallScreeningService.CallResponse.Builder().build());
				return;
			}

			AppUtils.log("ContactsTask", "number " + number + " is not in contact list");
			filter = CallRule.fromJson(prefs.getString("not_contact_filter", null));
		} else if (presentation == TelecomManager.PRESENTATION_UNKNOWN) {
			AppUtils.log("ContactsTask", "number is unknown");
			filter = CallRule.fromJson(prefs.getString("unknown_filter", null));
		} else if (presentation == TelecomManager.PRESENTATION_PAYPHONE) {
			AppUtils.log("ContactsTask", "number is a payphone");
			filter = CallRule.fromJson(prefs.getString("pay_filter", null));
		} else if (presentation == TelecomManager.PRESENTATION_RESTRICTED) {
			AppUtils.log("ContactsTask", "number is restricted");
			filter = CallRule.fromJson(prefs.getString("private_filter", null));
		} else {
			// Other presentations, such as an allowed number with a null handle, get no rule and
			// pass unchanged.
			respondToCall(callDetails, new CallScreeningService.CallResponse.Builder().build());
			return;
		}

		// apply the filter configured for this kind of caller
		CallScreeningService.CallResponse.Builder response = new CallScreeningService.CallResponse.Builder();
		if (!filter.isAllowCalls()) {
			AppUtils.log("ContactsTask", "call is not allowed");
			// A blocked call is rejected outright unless emulate-hangup is set. In that case it is
			// only disallowed, with reject left false. The skip-log and skip-notification flags
			// apply only on this branch.
			response
					.setDisallowCall(true)
					.setSkipCallLog(filter.isSkipCallLog())
					.setSkipNotification(filter.isSkipNotification())
					.setRejectCall(!filter.isEmulateHangup());
		} else {
			// For an allowed call, only the silence flag from the rule is used.
			response
					.setDisallowCall(false)
					.setSilenceCall(filter.isSilenceCall());
		}

		respondToCall(callDetails, response.build());
	}
}
