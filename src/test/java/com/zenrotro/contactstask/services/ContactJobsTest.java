package com.zenrotro.contactstask.services;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;

import com.zenrotro.contactstask.R;
import com.zenrotro.contactstask.ui.FireAddContact;
import com.zenrotro.contactstask.ui.FireContacts;
import com.zenrotro.contactstask.ui.FireDelete;
import com.zenrotro.contactstask.ui.FireDeleteAll;
import com.zenrotro.contactstask.ui.FireEditContact;
import com.zenrotro.contactstask.ui.QueryContacts;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.SystemClock;
import android.widget.Switch;
import app.contacts.request.DeleteAllContactsRequest;
import app.contacts.request.MonitorContactsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import androidx.core.app.JobIntentService;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import contacts.ContactsProviderStandIn;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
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
		ContentValues v = new ContentValues();
		v.put(RawContacts.STARRED, starred);
		v.put(RawContacts.ACCOUNT_NAME, account);
		long raw = Long.parseLong(cr.insert(RawContacts.CONTENT_URI, v).getLastPathSegment());
		String[] all = new String[rows.length + 3];
		all[0] = StructuredName.CONTENT_ITEM_TYPE;
		all[1] = name;
		System.arraycopy(rows, 0, all, 3, rows.length);
		for (int i = 0; i < all.length; i += 3) {
			v = new ContentValues();
			v.put(Data.RAW_CONTACT_ID, raw);
			v.put(Data.MIMETYPE, all[i]);
			v.put("data1", all[i + 1]);
			v.put("data2", all[i + 2]);
			cr.insert(Data.CONTENT_URI, v);
		}
		try (Cursor c = cr.query(Uri.parse(RawContacts.CONTENT_URI + "/" + raw), new String[]{RawContacts.CONTACT_ID}, null, null, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	@Test
	public void searchFromTheScreen() {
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
		assertEquals(Arrays.asList("555 1234,mobile;"), done.variables.getStringArrayList("%ctphones"));
	}

	private static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Rows of one mimetype of a contact as "data1|data2" strings. */
	private List<String> rows(long contact, String mimetype) {
		List<String> out = new ArrayList<>();
		try (Cursor c = cr.query(Data.CONTENT_URI, new String[]{"data1", "data2"}, "contact_id = ? AND mimetype = ?",
				new String[]{"" + contact, mimetype}, "_id")) {
			while (c.moveToNext()) out.add(c.getString(0) + "|" + c.getString(1));
		}
		return out;
	}

	private int contactCount() {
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
		assertEquals("%ctid", saved.getStringArrayExtra(Host.RELEVANT_VARIABLES)[0].split("\n")[0]);
		Host.Completion done = Host.fire(app, saved.getBundleExtra(Host.BUNDLE));
		assertEquals(Integer.valueOf(-1), done.resultCode);
		long id = Long.parseLong(done.variables.getString("%ctid"));
		assertEquals(Arrays.asList("Ann Lee|null"), rows(id, StructuredName.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("555 1234|2"), rows(id, Phone.CONTENT_ITEM_TYPE));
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
		type(screen, R.id.editTextName, "John Smith");
		type(screen, R.id.editTextPhone, "999,work;888");
		((Switch) screen.findViewById(R.id.switchBlank)).setChecked(true);
		Host.Completion done = Host.fire(app, Host.save(screen).getBundleExtra(Host.BUNDLE));
		assertEquals(Integer.valueOf(-1), done.resultCode);
		assertEquals(Arrays.asList("John Smith|null"), rows(john, StructuredName.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("999|3", "888|7"), rows(john, Phone.CONTENT_ITEM_TYPE));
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
		assertEquals(1, contactCount());
		assertEquals(0, rows(john, StructuredName.CONTENT_ITEM_TYPE).size());
	}

	private static final Intent DELETE_ALL_WORK = new Intent().setAction("com.zenrotro.contactstask.services.action.DELETE_ALL");

	private JobInfo pending(Class<?> service) {
		for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs())
			if (job.getService().getClassName().equals(service.getName())) return job;
		return null;
	}

	@Test
	public void deleteAllFromTheScreen() {
		put("John Doe", 0, null);
		put("Mary Major", 0, null);
		Host.Completion done = Host.fire(app, Host.save(Host.edit(FireDeleteAll.class, false, null).get()).getBundleExtra(Host.BUNDLE));
		assertEquals(null, done.resultCode);
		assertTrue(pending(JobService.class) != null);
		Robolectric.buildService(JobService.class).create().get().onHandleWork(DELETE_ALL_WORK);
		assertEquals(0, contactCount());
	}

	/** Runs the watch job as the system does after a change in the contacts; returns the REQUEST_QUERY data. */
	private List<Bundle> runWatchJob() {
		List<Bundle> caught = Host.catchRequestQuery(app);
		Robolectric.buildService(ContactsUpdateService.class).create().get().onStartJob(null);
		for (long end = SystemClock.uptimeMillis() + 5000; caught.isEmpty() && SystemClock.uptimeMillis() < end; )
			ShadowLooper.idleMainLooper();
		return caught;
	}

	@Test
	public void watchFromTheScreen() {
		Bundle added = Host.save(Host.edit(QueryContacts.class, true, null).get()).getBundleExtra(Host.BUNDLE);
		assertEquals(1, pending(ContactsUpdateService.class).getTriggerContentUris().length);
		put("John Doe", 0, null);
		List<Bundle> caught = runWatchJob();
		assertEquals(16, Host.query(app, added, caught.get(0)));
		assertEquals(17, Host.query(app, MonitorContactsRequest.createMonitorContactsBundle(app, 2), caught.get(0)));
	}

	@Test
	public void watchAndDeleteAllShareTheScheduler() {
		put("John Doe", 0, null);
		Host.fire(app, DeleteAllContactsRequest.createDeleteAllContactsBundle(app));
		assertTrue("watch still scheduled", pending(ContactsUpdateService.class) != null);
		put("Mary Major", 0, null);
		assertEquals(1, runWatchJob().size());
		assertTrue("delete-all still pending", pending(JobService.class) != null);
		Robolectric.buildService(JobService.class).create().get().onHandleWork(DELETE_ALL_WORK);
		assertEquals(0, contactCount());
	}
}
