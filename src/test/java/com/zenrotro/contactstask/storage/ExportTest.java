package com.zenrotro.contactstask.storage;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.Switch;

import com.zenrotro.contactstask.R;
import com.zenrotro.contactstask.ui.FireContacts;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import app.contacts.request.QueryContactsRequest;
import app.filter.ContactFieldList;
import app.filter.ContactOptions;
import contacts.ContactsProviderStandIn;
import host.Host;
import storage.PermissionManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void phone() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		Phone.storage(folder.getRoot(), false);
	}

	private String contact(String name) {
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(app.getContentResolver()
				.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment()));
		row.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		row.put(StructuredName.DISPLAY_NAME, name);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
		try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"contact_id"},
				StructuredName.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	private static String fileName() {
		return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(new Date()) + "_export.csv";
	}

	private Host.Completion fire() {
		return Host.fire(app, QueryContactsRequest.createQueryContactsBundle(app, "Ann*", 0, true, new ContactOptions()));
	}

	@Test
	public void anExportedSearchIsACsvInTheAppsFolderUnderTheGrant() throws Exception {
		new PermissionManager(app).saveGrant(app, "defroot", new Intent().setData(Phone.tree("primary:")));
		String ann = contact("Ann Lee"), anna = contact("Anna Bell");
		contact("Bob Stone");
		FireContacts screen = Host.edit(FireContacts.class, false, null).get();
		((EditText) screen.findViewById(R.id.editSearchText)).setText("Ann*");
		((Switch) screen.findViewById(R.id.switchExport)).setChecked(true);
		Bundle saved = Host.save(screen).getBundleExtra(Host.BUNDLE);
		String before = fileName();

		Host.Completion done = Host.fire(app, saved);

		assertEquals(Integer.valueOf(-1), done.resultCode);
		Uri file = Uri.parse(done.variables.getString("%ctfile"));
		String[] names = new File(Phone.primary, "Contacts Task").list();
		assertEquals(1, names.length);
		assertTrue(names[0], names[0].compareTo(before) >= 0 && names[0].compareTo(fileName()) <= 0);
		assertEquals(DocumentsContract.buildDocumentUriUsingTree(Phone.tree("primary:"), "primary:Contacts Task/" + names[0]), file);
		List<String> lines;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getContentResolver().openInputStream(file)))) {
			lines = in.lines().collect(Collectors.toList());
		}
		assertEquals(3, lines.size());
		assertEquals(ContactFieldList.getColumnNames(), lines.get(0));
		assertTrue(lines.get(1), lines.get(1).startsWith(ann + "||Ann Lee||"));
		assertTrue(lines.get(2), lines.get(2).startsWith(anna + "||Anna Bell||"));
	}

	@Test
	public void withoutAValidGrantTheHostGetsNoGrant() {
		contact("Ann Lee");
		Host.Completion done = fire();
		assertEquals(Integer.valueOf(2), done.resultCode);
		assertEquals(app.getString(R.string.storage_access_no_grant), done.variables.getString("%errmsg"));

		new PermissionManager(app).saveGrant(app, "defroot", new Intent().setData(Phone.tree("primary:")));
		app.getContentResolver().releasePersistableUriPermission(Phone.tree("primary:"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
		done = fire();
		assertEquals(Integer.valueOf(2), done.resultCode);
		assertEquals(app.getString(R.string.storage_access_no_grant), done.variables.getString("%errmsg"));
	}

	@Test
	public void aGrantedFolderThatIsGoneFailsTheExport() {
		new PermissionManager(app).saveGrant(app, "defroot", new Intent().setData(Phone.tree("primary:Gone")));
		contact("Ann Lee");
		Host.Completion done = fire();
		assertEquals(Integer.valueOf(2), done.resultCode);
		assertNull(done.variables);
	}
}
