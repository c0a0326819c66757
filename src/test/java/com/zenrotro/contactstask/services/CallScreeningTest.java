package com.zenrotro.contactstask.services;

import static android.telecom.Call.Details.DIRECTION_INCOMING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;
import android.telecom.TelecomManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.util.ReflectionHelpers;

import app.filter.CallRule;
import contacts.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class CallScreeningTest {
	/**
	 * A response with no flags set; comparing against it shows a call was passed through
	 * untouched.
	 */
	private static final CallResponse LEFT_ALONE = new CallResponse.Builder().build();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance per test, so each test gets a fresh service.
	 */
	private final CallScreening service = Robolectric.setupService(CallScreening.class);

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		ContentValues phone = new ContentValues();
		// The raw contact is inserted first so its id, taken from the returned URI, can link the
		// phone row.
		phone.put("raw_contact_id", ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues())));
		phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
		// The stored number has spaces, and the tests call it as tel:%2B15550100 and still expect
		// it to count as a contact.
		phone.put(Phone.NUMBER, "+1 555 0100");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
		// every kind of caller is refused unless a test says otherwise
		for (CallRule.FilterType type : CallRule.FilterType.values()) store(type, false, false, false);
	}

	private void store(CallRule.FilterType type, boolean allow, boolean hangUp, boolean silence) {
		// Every stored rule has skip call log set.
		CallRule rule = new CallRule(type);
		rule.setAllowCalls(allow);
		rule.setEmulateHangup(hangUp);
		rule.setSilenceCall(silence);
		rule.setSkipCallLog(true);
		// Keys follow type names, such as "unknown_filter" for UNKNOWN, except NOT_CONTACT_LIST,
		// which uses "not_contact_filter".
		String key = type == CallRule.FilterType.NOT_CONTACT_LIST ? "not_contact_filter" : type.name().toLowerCase() + "_filter";
		// commit writes synchronously, so the next onScreenCall sees the rule.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, rule.toString()).commit();
	}

	private CallResponse screen(int direction, String handle, int presentation) {
		Call.Details details = CallDetailsBuilder.newBuilder().setCallDirection(direction)
				.setHandle(handle == null ? null : Uri.parse(handle)).build();
		// The presentation is set on the private field through reflection; the builder is not used
		// for it.
		ReflectionHelpers.setField(details, "mHandlePresentation", presentation);
		service.onScreenCall(details);
		// get() throws if the service did not respond to the call.
		return shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
	}

	private CallResponse incoming(String handle) {
		return screen(DIRECTION_INCOMING, handle, TelecomManager.PRESENTATION_ALLOWED);
	}

	@Test
	public void aStrangersCallGetsTheNotInContactsRule() {
		// "%2B" decodes to "+", so +15550199 is not a contact and the refusing not-in-contacts
		// rule from setUp applies.
		CallResponse response = incoming("tel:%2B15550199");
		assertTrue(response.getDisallowCall());
		assertTrue(response.getRejectCall());
		assertTrue(response.getSkipCallLog());
	}

	@Test
	public void hiddenCallersGetTheirOwnRules() {
		// With emulate hang-up set, the call is still disallowed but no longer rejected.
		store(CallRule.FilterType.UNKNOWN, false, true, false);
		CallResponse unknown = screen(DIRECTION_INCOMING, null, TelecomManager.PRESENTATION_UNKNOWN);
		assertTrue(unknown.getDisallowCall());
		assertFalse(unknown.getRejectCall());
		// An allowed, silenced payphone call is not flagged to skip the call log, even though the
		// stored rule sets skip call log.
		store(CallRule.FilterType.PAY, true, false, true);
		CallResponse pay = screen(DIRECTION_INCOMING, null, TelecomManager.PRESENTATION_PAYPHONE);
		assertFalse(pay.getDisallowCall());
		assertTrue(pay.getSilenceCall());
		assertFalse(pay.getSkipCallLog());
		// Restricted callers still have the refusing rule from setUp.
		assertTrue(screen(DIRECTION_INCOMING, null, TelecomManager.PRESENTATION_RESTRICTED).getRejectCall());
		// A hidden handle with allowed presentation matches no rule.
		assertEquals(LEFT_ALONE, screen(DIRECTION_INCOMING, null, TelecomManager.PRESENTATION_ALLOWED));
	}

	@Test
	public void contactsOutgoingCallsAndOtherAddressesAreLeftAlone() {
		assertEquals(LEFT_ALONE, incoming("tel:%2B15550100"));
		// Outgoing calls are not screened, even to a stranger.
		assertEquals(LEFT_ALONE, screen(Call.Details.DIRECTION_OUTGOING, "tel:%2B15550199", TelecomManager.PRESENTATION_ALLOWED));
		// A SIP address is not treated as a stranger's number.
		assertEquals(LEFT_ALONE, incoming("sip:stranger@example.org"));
		// Without READ_CONTACTS a stranger can't be told from a contact, so the call is left
		// alone.
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
		assertEquals(LEFT_ALONE, incoming("tel:%2B15550199"));
	}
}
