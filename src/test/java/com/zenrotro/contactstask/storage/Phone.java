/*
 * Builds the device state the storage tests share, held in static fields. That state covers
 * granted permissions, a contacts provider, a primary volume and an optional removable SD card.
 * Both volumes are backed by folders under the test's temporary directory and are mounted in the
 * documents provider. setUp must run first in every test, because grant, granted, pick and contact
 * rely on the providers it registers. Grants go through the app's own PermissionManager, so tests
 * create and inspect them the same way the app does.
 */
package com.zenrotro.contactstask.storage;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import contacts.ContactsProviderStandIn;
import documents.DocumentsProviderStandIn;
import storage.AccessGrant;
import storage.PermissionManager;

import static org.robolectric.Shadows.shadowOf;

/** The phone in these tests: the app's permissions, contacts, a primary volume and maybe an SD card in a test folder. */
final class Phone {
	/**
	 * Serves as the SD card's volume name, filesystem UUID and documents root id, so tree URIs for
	 * the card take the form SD + ":".
	 */
	static final String SD = "1A2B-3C4D";
	/**
	 * These are the media read permissions that PhotoTest denies and grants together.
	 */
	static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
			Manifest.permission.READ_MEDIA_AUDIO};
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Both fields are reassigned by setUp, but sdCard is only assigned when an SD card is
	 * requested.
	 */
	static File primary;
	static File sdCard;

	static void setUp(File folder, boolean withSdCard) {
		// Contacts and notification permissions are granted up front, so only the storage grants
		// vary between tests.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.POST_NOTIFICATIONS);
		shadowOf(app()).grantPermissions(MEDIA);
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		primary = new File(folder, "emulated");
		primary.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(primary.toPath());
		StorageManager storage = app().getSystemService(StorageManager.class);
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", primary, "Internal",
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
		// Mounting the folder under the root "primary" lets document ids such as
		// "primary:Pictures/me.png" reach files under the primary folder.
		DocumentsProviderStandIn provider = DocumentsProviderStandIn.register().mount("primary", primary);
		if (withSdCard) {
			sdCard = new File(folder, SD);
			sdCard.mkdirs();
			shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(SD, sdCard, "SD card",
					Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid(SD).build());
			provider.mount(SD, sdCard);
		}
	}

	/**
	 * For example, tree("primary:") names the whole primary volume, while tree("primary:Pictures")
	 * names only that folder.
	 */
	static Uri tree(String documentId) {
		return DocumentsContract.buildTreeDocumentUri(DocumentsProviderStandIn.AUTHORITY, documentId);
	}

	static void grant(String tag, String documentId) {
		// Passes an intent that carries only the tree URI as its data, the shape a picker result
		// has.
		new PermissionManager(app()).saveGrant(app(), tag, new Intent().setData(tree(documentId)));
	}

	static boolean granted(String tag) {
		AccessGrant grant = new PermissionManager(app()).getGrant(tag);
		// A grant counts only if it is both stored and still valid, so a released URI permission
		// makes this return false.
		return grant != null && grant.isValid(app());
	}

	/** The user answers the picker the activity started last (a null uri: cancelled); returns the picker's intent. */
	static Intent pick(Activity activity, Uri picked) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// A null uri answers RESULT_CANCELED with no data. Any other uri answers RESULT_OK with
		// read, write and persistable grant flags, so the receiving code can persist the
		// permission.
		shadowOf(activity).receiveResult(started.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				picked == null ? null : new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		return started.intent;
	}

	/** A contact with a name row, as the phone's contacts app adds it; returns its id. */
	static String contact(String name) {
		ContentResolver contacts = app().getContentResolver();
		ContentValues row = new ContentValues();
		// The raw contact is inserted first, and its id, taken from the returned URI's last
		// segment, links the name row to it.
		row.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(contacts
				.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment()));
		row.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		row.put(StructuredName.DISPLAY_NAME, name);
		contacts.insert(ContactsContract.Data.CONTENT_URI, row);
		// The contact id is found by display name, so with duplicate names this returns the first
		// row the cursor yields.
		try (Cursor c = contacts.query(ContactsContract.Data.CONTENT_URI, new String[]{"contact_id"},
				StructuredName.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}
}
