/*
 * Watches the contacts provider through a content-triggered job. When contacts change, it counts
 * them with an asynchronous query and compares the count with the one stored under "contacts". It
 * then broadcasts a condition-query request whose pass-through EVENT is 0 (more contacts), 2
 * (fewer) or 1 (same count). After each run it reschedules itself, because a content-triggered job
 * fires only once per schedule.
 */
package com.zenrotro.contactstask.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.zenrotro.contactstask.ui.QueryContacts;

import app.plugin.ConditionBundles;

@TargetApi(Build.VERSION_CODES.N)
public class ContactsUpdateService extends android.app.job.JobService {
	/**
	 * Kept so that onStopJob can cancel the query it started, which uses token 1.
	 */
	private ContactsQueryHandler queryHandler;

	private static class ContactsQueryHandler extends AsyncQueryHandler {

		/**
		 * The parameters of the run that started the query; they are needed later to call
		 * jobFinished.
		 */
		private JobParameters jobParams;

		public ContactsQueryHandler(ContentResolver cr, JobParameters jobParams) {
			super(cr);
			this.jobParams = jobParams;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, final Cursor cursor) {
			// The cookie is the service passed to startQuery. Without it there is nothing to
			// report to, so only the cursor is closed.
			if (cookie == null) {
				if (cursor != null) cursor.close();
				return;
			}
			// Exceptions from the comparison are swallowed so the cursor is still closed in
			// finally.
			try {
				((ContactsUpdateService) cookie).onContactsQueried(cursor, jobParams);
			} catch (Exception e) {
				// the cursor is closed below
			} finally {
				if (cursor != null) cursor.close();
			}
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		queryHandler = new ContactsQueryHandler(getContentResolver(), params);
		queryHandler.startQuery(1, this, ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		// Returning true tells the scheduler the work continues asynchronously, so jobFinished
		// must be called later; onContactsQueried does that.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		if (queryHandler != null)
			queryHandler.cancelOperation(1);
		// The stopped run is not retried; a fresh content-triggered job is scheduled instead.
		scheduleUpdate(this);
		// no need to reschedule the same job, it is rescheduled already
		return false;
	}

	public static Intent newQueryIntent() {
		return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
				.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryContacts.class.getName());
	}

	public static void scheduleUpdate(Context context) {
		// With the descendants flag, changes to child URIs under the contacts URI also trigger the
		// job.
		JobInfo.TriggerContentUri trigger = new JobInfo.TriggerContentUri(
				ContactsContract.Contacts.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
		JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(context, ContactsUpdateService.class))
				.addTriggerContentUri(trigger);
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Only job 1 is cancelled, so JobService's pending delete-all work (job 2) stays.
		scheduler.cancel(1); // replace the previously scheduled job
		scheduler.schedule(builder.build());
	}

	public void onContactsQueried(Cursor cursor, JobParameters jobParams) {
		if (cursor != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final int newCount = cursor.getCount();
			// The stored count starts at 0, so the first run with any contacts reports event 0.
			// For example, a stored 10 and a new 12 give event 0; 12 then 9 gives event 2.
			final int prevCount = prefs.getInt("contacts", 0);
			final Bundle bundle = new Bundle();
			Intent intent = newQueryIntent();

			if (newCount > prevCount)
				bundle.putInt("com.zenrotro.contactstask.extra.EVENT", 0);
			else  if (newCount < prevCount)
				bundle.putInt("com.zenrotro.contactstask.extra.EVENT", 2);
			else
				bundle.putInt("com.zenrotro.contactstask.extra.EVENT", 1);

			prefs.edit().putInt("contacts", newCount).apply();
			// The event travels as pass-through data, which QueryReceiver reads back and compares
			// with the monitored event.
			ConditionBundles.Condition.putPassThroughData(intent, bundle);

			sendBroadcast(intent);
		}

		// False means no retry. The next trigger must be registered again by rescheduling, since
		// content-trigger jobs run once.
		jobFinished(jobParams, false);
		scheduleUpdate(this);
	}
}
