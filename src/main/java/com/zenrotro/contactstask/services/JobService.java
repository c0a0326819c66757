/*
 * Deletes every contact as background work. enqueueDeleteAll queues an intent with the DELETE_ALL
 * action under job 2. onHandleWork validates the intent, checks the write-contacts permission, and
 * then removes each contact through its lookup URI. Invalid intents, other actions and a missing
 * permission all end without deleting anything.
 */
package com.zenrotro.contactstask.services;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.app.JobIntentService;

import com.zenrotro.contactstask.R;

import app.permission.PermissionCallbacks;

import app.receiver.IntentValidator;

public class JobService extends JobIntentService {

	/**
	 * Unique job ID for this service; ContactsUpdateService uses 1.
	 */
	private static final int JOB_ID = 2;

	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	public static void enqueueDeleteAll(Context context) {
		Intent work = new Intent(context, HelperService.class);
		work.setAction("com.zenrotro.contactstask.services.action.DELETE_ALL");
		// This action string is the only one onHandleWork acts on.
		JobIntentService.enqueueWork(context, JobService.class, JOB_ID, work);
	}

	// deleting all contact rows
	private void deleteAllContactRows() {
		ContentResolver cr = getContentResolver();
		// Every contact is deleted through its lookup URI. A failure on one row is printed and the
		// loop goes on to the next.
		try (Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
			while (contacts != null && contacts.moveToNext()) {
				try {
					String lookupKey = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
					cr.delete(uri, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private boolean hasWritePermission() {
		return PermissionCallbacks.ensurePermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, R.string.tap_here);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		try {
			IntentValidator.validate(intent);
			if ("com.zenrotro.contactstask.services.action.DELETE_ALL".equals(intent.getAction())) {
				// If the permission is missing, nothing is deleted; the permission helper is given
				// the tap-here string.
				if (!hasWritePermission()) return;

				deleteAllContactRows();
			}
		} catch (Exception ex) {
			// ignore invalid intents
		}
	}
}
