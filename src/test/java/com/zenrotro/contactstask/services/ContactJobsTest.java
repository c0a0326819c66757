/*
 * Drives the contact actions end to end. Configuration screens are filled in and saved through
 * Host, or request bundles are built directly. The bundles are then fired, and the results are
 * checked in a ContactsProviderStandIn registered for the contacts authority. Jobs are checked
 * through the JobScheduler's pending list and run by hand. The watch job is started directly and
 * the REQUEST_QUERY data it sends is caught. Contacts are identified by aggregated contact id
 * throughout.
 */
package com.zenrotro.contactstask.services;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.Switch;
import androidx.core.app.JobIntentService;

import com.zenrotro.contactstask.R;
import com.zenrotro.contactstask.ui.FireAddContact;
import com.zenrotro.contactstask.ui.FireContacts;
import com.zenrotro.contactstask.ui.FireDelete;
import com.zenrotro.contactstask.ui.FireDeleteAll;
import com.zenrotro.contactstask.ui.FireEditContact;
import com.zenrotro.contactstask.ui.QueryContacts;

import app.contacts.request.AddContactRequest;
import app.contacts.request.DeleteAllContactsRequest;
import app.contacts.request.DeleteContactRequest;
import app.contacts.request.EditContactRequest;
import app.contacts.request.MonitorContactsRequest;
import app.contacts.request.QueryContactsRequest;
import app.filter.ContactOptions;
import contacts.ContactsProviderStandIn;
import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
	/**
	 * Both are set again in setUp, so no test sees another test's provider.
	 */
	private Application app;
	private ContentResolver cr;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// JobIntentService caches its enqueuer (and the JobScheduler of the first test's app) statically
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
	}

	/** Puts a contact in: name, starred, account, then (mimetype, data1, data2) triples. */
	private long put(String name, int starred, String account, String... rows) {
		// Starred and the account live on the raw contact; the provider assigns the contact id.
		ContentValues v = new ContentValues();
		v.put(RawContacts.STARRED, starred);
		v.put(RawContacts.ACCOUNT_NAME, account);
		long raw = Long.parseLong(cr.insert(RawContacts.CONTENT_URI, v).getLastPathSegment());
		// The name row is placed first as a triple whose data2 stays null. rows must hold whole
		// triples, or all[i + 2] runs past the array.
		String[] all = new String[rows.length + 3];
		all[0] = StructuredName.CONTENT_ITEM_TYPE;
		all[1] = name;
		// The copy starts at index 3, leaving all[2], the name's data2, null.
		System.arraycopy(rows, 0, all, 3, rows.length);
		for (int i = 0; i < all.length; i += 3) {
			v = new ContentValues();
			v.put(Data.RAW_CONTACT_ID, raw);
			v.put(Data.MIMETYPE, all[i]);
			v.put("data1", all[i + 1]);
			v.put("data2", all[i + 2]);
			cr.insert(Data.CONTENT_URI, v);
		}
		// The raw contact's URI is queried only to get the aggregated contact id that the tests
		// compare against.
		try (Cursor c = cr.query(Uri.parse(RawContacts.CONTENT_URI + "/" + raw), new String[]{RawContacts.CONTACT_ID}, null, null, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	@Test
	public void searchFromTheScreen() {
		// Data2 "2" is Phone.TYPE_MOBILE, which is why the phone comes back labelled mobile.
		long john = put("John Doe", 0, null, Phone.CONTENT_ITEM_TYPE, "555 1234", "2");
		put("Mary Major", 0, null);
		FireContacts screen = Host.edit(FireContacts.class, false, null).get();
		((EditText) screen.findViewById(R.id.editSearchText)).setText("Jo*");
		Intent saved = Host.save(screen);
		Host.Completion done = Host.fire(app, saved.getBundleExtra(Host.BUNDLE));
		assertEquals(3, done.receiverCode);
		assertEquals(Integer.valueOf(-1), done.resultCode);
		assertEquals(Arrays.asList("" + john), done.variables.getStringArrayList("%ctids"));
		assertEquals(Arrays.asList("John Doe"), done.variables.getStringArrayList("%ctnames"));
		// Each phone is reported as "number,type;".
		assertEquals(Arrays.asList("555 1234,mobile;"), done.variables.getStringArrayList("%ctphones"));
	}

	private static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Rows of one mimetype of a contact as "data1|data2|data3" strings. */
	private List<String> rows(long contact, String mimetype) {
		List<String> out = new ArrayList<>();
		// Ordering by _id returns rows in insert order, which the list comparisons depend on.
		try (Cursor c = cr.query(Data.CONTENT_URI, new String[]{"data1", "data2", "data3"}, "contact_id = ? AND mimetype = ?",
				new String[]{"" + contact, mimetype}, "_id")) {
			while (c.moveToNext()) out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
		}
		return out;
	}

	private int contactCount() {
		// A null projection is enough because only the number of aggregated contacts is read.
		try (Cursor c = cr.query(Contacts.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void addFromTheScreen() {
		FireAddContact screen = Host.edit(FireAddContact.class, false, null, "%name").get();
		type(screen, R.id.editTextName, "Ann Lee");
		type(screen, R.id.editTextPhone, "555 1234,mobile");
		type(screen, R.id.editTextAccount, "ann@work");
		Intent saved = Host.save(screen);
		// Each relevant variable entry is the name followed by "\n" and more text; only the part
		// before the first newline is compared.
		assertEquals("%ctid", saved.getStringArrayExtra(Host.RELEVANT_VARIABLES)[0].split("\n")[0]);
		Host.Completion done = Host.fire(app, saved.getBundleExtra(Host.BUNDLE));
		assertEquals(Integer.valueOf(-1), done.resultCode);
		// The new contact's id arrives as the %ctid variable.
		long id = Long.parseLong(done.variables.getString("%ctid"));
		assertEquals(Arrays.asList("Ann Lee|null|null"), rows(id, StructuredName.CONTENT_ITEM_TYPE));
		// "555 1234,mobile" is stored as number 555 1234 with type 2 and no custom label in data3.
		assertEquals(Arrays.asList("555 1234|2|null"), rows(id, Phone.CONTENT_ITEM_TYPE));
		try (Cursor c = cr.query(RawContacts.CONTENT_URI, new String[]{RawContacts.ACCOUNT_NAME}, "contact_id = ?", new String[]{"" + id}, null)) {
			c.moveToFirst();
			assertEquals("ann@work", c.getString(0));
		}
	}

	@Test
	public void editFromTheScreen() {
		long john = put("John Doe", 0, null, Phone.CONTENT_ITEM_TYPE, "555 1234", "2", Email.CONTENT_ITEM_TYPE, "j@x.com", "1");
		FireEditContact screen = Host.edit(FireEditContact.class, false, null).get();
		type(screen, R.id.editTextId, "" + john);
		// "999,work;888" gives type 3 (work) for the first number, and the untyped "888" becomes 7
		// (other).
		type(screen, R.id.editTextName, "John Smith");
		type(screen, R.id.editTextPhone, "999,work;888");
		((Switch) screen.findViewById(R.id.switchBlank)).setChecked(true);
		Host.Completion done = Host.fire(app, Host.save(screen).getBundleExtra(Host.BUNDLE));
		assertEquals(Integer.valueOf(-1), done.resultCode);
		assertEquals(Arrays.asList("John Smith|null|null"), rows(john, StructuredName.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("999|3|null", "888|7|null"), rows(john, Phone.CONTENT_ITEM_TYPE));
		// With the blank switch on, the email that the edit left empty is removed.
		assertEquals(0, rows(john, Email.CONTENT_ITEM_TYPE).size());
	}

	@Test
	public void deleteFromTheScreen() {
		long john = put("John Doe", 0, null);
		put("Mary Major", 0, null);
		FireDelete screen = Host.edit(FireDelete.class, false, null).get();
		type(screen, R.id.editTextId, "" + john);
		Host.Completion done = Host.fire(app, Host.save(screen).getBundleExtra(Host.BUNDLE));
		assertEquals(Integer.valueOf(-1), done.resultCode);
		// Only Mary remains, and John's name row is gone.
		assertEquals(1, contactCount());
		assertEquals(0, rows(john, StructuredName.CONTENT_ITEM_TYPE).size());
	}

	/**
	 * The work item that JobService handles for delete-all.
	 */
	private static final Intent DELETE_ALL_WORK = new Intent().setAction("com.zenrotro.contactstask.services.action.DELETE_ALL");

	private JobInfo pending(Class<?> service) {
		// Pending jobs are matched by their service's class name.
		for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs())
			if (job.getService().getClassName().equals(service.getName())) return job;
		return null;
	}

	@Test
	public void deleteAllFromTheScreen() {
		put("John Doe", 0, null);
		put("Mary Major", 0, null);
		Host.Completion done = Host.fire(app, Host.save(Host.edit(FireDeleteAll.class, false, null).get()).getBundleExtra(Host.BUNDLE));
		// No result code is reported when the fire completes; the deletion is left to the queued
		// job.
		assertEquals(null, done.resultCode);
		assertTrue(pending(JobService.class) != null);
		// The test runs the queued work itself and then checks that it removed every contact.
		Robolectric.buildService(JobService.class).create().get().onHandleWork(DELETE_ALL_WORK);
		assertEquals(0, contactCount());
	}

	/** Runs the watch job as the system does after a change in the contacts; returns the REQUEST_QUERY data. */
	private List<Bundle> runWatchJob() {
		List<Bundle> caught = Host.catchRequestQuery(app);
		// The job is started with null parameters.
		Robolectric.buildService(ContactsUpdateService.class).create().get().onStartJob(null);
		// Idles the main looper until REQUEST_QUERY data arrives or 5 seconds of uptime pass, so a
		// missing query ends with an empty list.
		for (long end = SystemClock.uptimeMillis() + 5000; caught.isEmpty() && SystemClock.uptimeMillis() < end; )
			ShadowLooper.idleMainLooper();
		return caught;
	}

	@Test
	public void watchFromTheScreen() {
		// The condition comes from the QueryContacts screen, saved the same way as the action
		// screens.
		Bundle added = Host.save(Host.edit(QueryContacts.class, true, null).get()).getBundleExtra(Host.BUNDLE);
		put("John Doe", 0, null);
		List<Bundle> caught = runWatchJob();
		assertEquals(16, Host.query(app, added, caught.get(0)));
		assertEquals(17, Host.query(app, MonitorContactsRequest.createMonitorContactsBundle(app, 2), caught.get(0)));
	}

	@Test
	public void watchAndDeleteAllShareTheScheduler() {
		put("John Doe", 0, null);
		// Delete-all is fired while the watch job is scheduled, to show that queueing one does not
		// cancel the other.
		Host.fire(app, DeleteAllContactsRequest.createDeleteAllContactsBundle(app));
		assertTrue("watch still scheduled", pending(ContactsUpdateService.class) != null);
		put("Mary Major", 0, null);
		// A contact added after the fire still makes the watch job send exactly one query.
		assertEquals(1, runWatchJob().size());
		assertTrue("delete-all still pending", pending(JobService.class) != null);
		Robolectric.buildService(JobService.class).create().get().onHandleWork(DELETE_ALL_WORK);
		assertEquals(0, contactCount());
	}

	private Host.Completion search(String text, int mode, ContactOptions options) {
		// Searches skip the screens and build the request bundle directly.
		return Host.fire(app, QueryContactsRequest.createQueryContactsBundle(app, text, mode, false, options));
	}

	private List<String> found(String text, int mode, ContactOptions options) {
		return search(text, mode, options).variables.getStringArrayList("%ctids");
	}

	/**
	 * Bundles the filters a search takes: starred, requested fields, phone types, event types and
	 * accounts.
	 */
	private static ContactOptions options(int starred, String fields, String phones, String events, String accounts) {
		ContactOptions o = new ContactOptions();
		o.setStarred(starred);
		o.setFields(fields);
		o.setPhones(phones);
		o.setEvents(events);
		o.setAccounts(accounts);
		return o;
	}

	@Test
	public void searchModesAndFilters() {
		ContentValues group = new ContentValues();
		group.put(Groups.TITLE, "Friends");
		String friends = cr.insert(Groups.CONTENT_URI, group).getLastPathSegment();
		// John is starred, in account work@x, with a home and a mobile number, a work email, a
		// birthday event and a membership in the Friends group.
		String john = "" + put("John Doe", 1, "work@x", Phone.CONTENT_ITEM_TYPE, "+49 30 1234567", "1", Phone.CONTENT_ITEM_TYPE, "555 1234", "2",
				Email.CONTENT_ITEM_TYPE, "john@x.com", "2", Event.CONTENT_ITEM_TYPE, "1990-01-01", "3", GroupMembership.CONTENT_ITEM_TYPE, friends, null);
		// Mary is unstarred, in account home@x, with a mobile number and a home email.
		String mary = "" + put("Mary Major", 0, "home@x", Phone.CONTENT_ITEM_TYPE, "555 9999", "2", Email.CONTENT_ITEM_TYPE, "mary@y.org", "1");
		ContactOptions all = new ContactOptions();
		// "5551234" finds John's "555 1234", so spaces in stored numbers don't block the match.
		assertEquals(Arrays.asList(john), found("5551234", 2, all));
		assertEquals(Arrays.asList(john, mary), found("555*", 2, all));
		assertEquals(Arrays.asList(mary), found("*@y.org", 3, all));
		assertEquals(Arrays.asList(john), found("Fri*", 5, all));
		// With starred set to 2, only the unstarred Mary is found among all contacts listed at the
		// content URI.
		assertEquals(Arrays.asList(mary), found("content://com.android.contacts/contacts", 6, options(2, "", "", "", "")));
		assertEquals(Arrays.asList(john), found("*o*", 0, options(1, "", "", "", "")));
		// Account home@x keeps only Mary, only her mobile number is reported, and names are not
		// requested, so %ctnames is absent.
		Bundle vars = search("*", 0, options(0, "phone,event,account", "mobile", "birthday", "home@x")).variables;
		assertEquals(Arrays.asList(mary), vars.getStringArrayList("%ctids"));
		assertEquals(Arrays.asList("555 9999"), vars.getStringArrayList("%ctphones"));
		assertEquals(Arrays.asList("home@x"), vars.getStringArrayList("%ctaccounts"));
		assertNull(vars.getStringArrayList("%ctnames"));
		vars = search("John*", 0, options(0, "email,event,group", "", "birthday", "")).variables;
		// The email of type 2 is reported as work.
		assertEquals(Arrays.asList("john@x.com,work;"), vars.getStringArrayList("%ctemails"));
		assertEquals(Arrays.asList("1990-01-01"), vars.getStringArrayList("%ctevents"));
		assertEquals(Arrays.asList("Friends"), vars.getStringArrayList("%ctgroups"));
	}

	@Test
	public void nothingFoundAndMissingPermissions() {
		// A search with no match still ends with result -1 but sets no variables at all.
		Host.Completion none = search("Nobody", 0, new ContactOptions());
		assertEquals(Integer.valueOf(-1), none.resultCode);
		assertNull(none.variables);
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// Without permissions the add leaves no result code and no contact.
		Host.Completion add = Host.fire(app, AddContactRequest.createAddContactBundle(app, "Ann", null, null, null, null, null, null, null));
		assertNull(add.resultCode);
		assertEquals(0, contactCount());
	}

	@Test
	public void phoneAndEmailTypesOnAdd() {
		// An unknown label such as "boat" is stored as type 0 with the label. Numbers without a
		// type get one from the number: the +49 15 number becomes 2, the +49 30 number 1, and "12"
		// becomes 7.
		Bundle done = Host.fire(app, AddContactRequest.createAddContactBundle(app, "Ann", "111,mobile;222,boat;+4915123456789;+493012345678;12",
				"a@x.com,work;b@x.com,boat", null, null, null, null, null)).variables;
		long id = Long.parseLong(done.getString("%ctid"));
		assertEquals(Arrays.asList("111|2|null", "222|0|boat", "+4915123456789|2|null", "+493012345678|1|null", "12|7|null"),
				rows(id, Phone.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("a@x.com|2|null", "b@x.com,boat|null|null"), rows(id, Email.CONTENT_ITEM_TYPE));
	}

	@Test
	public void deleteBlankOffKeepsTheOtherFields() {
		long john = put("John Doe", 0, null, Email.CONTENT_ITEM_TYPE, "j@x.com", "1");
		// With the blank flag false, fields the edit leaves empty are kept, so the email survives.
		Host.fire(app, EditContactRequest.createEditContactBundle("" + john, "Johnny", null, null, null, null, null, null, false));
		assertEquals(Arrays.asList("Johnny|null|null"), rows(john, StructuredName.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("j@x.com|1|null"), rows(john, Email.CONTENT_ITEM_TYPE));
	}

	@Test
	public void refusedBundleAndUnknownId() {
		Bundle noVersion = AddContactRequest.createAddContactBundle(app, "Ann", null, null, null, null, null, null, null);
		// Without the version extra the receiver refuses the bundle: receiver code 0, no result
		// and no contact added.
		noVersion.remove("com.zenrotro.contactstask.extra.INT_VERSION_CODE");
		Host.Completion refused = Host.fire(app, noVersion);
		assertEquals(0, refused.receiverCode);
		assertNull(refused.resultCode);
		assertEquals(0, contactCount());
		// Deleting an id that doesn't exist gives result code 2.
		assertEquals(Integer.valueOf(2), Host.fire(app, DeleteContactRequest.createDeleteContactBundle(app, "999")).resultCode);
	}

	@Test
	public void watchTellsAddedChangedDeleted() {
		put("John Doe", 0, null);
		long mary = put("Mary Major", 0, null);
		// The first run's data is not used; the assertions use the data from later runs.
		runWatchJob();
		Bundle changed = runWatchJob().get(0);
		assertEquals(16, Host.query(app, MonitorContactsRequest.createMonitorContactsBundle(app, 1), changed));
		Host.fire(app, DeleteContactRequest.createDeleteContactBundle(app, "" + mary));
		Bundle deleted = runWatchJob().get(0);
		assertEquals(16, Host.query(app, MonitorContactsRequest.createMonitorContactsBundle(app, 2), deleted));
	}
}
