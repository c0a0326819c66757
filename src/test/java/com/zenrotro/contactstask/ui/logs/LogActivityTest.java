/*
 * Checks that the log screen shows the lines written by AppUtils.log and shares that same text. It
 * then checks that deleting empties the screen. The executor override in @Before makes the log
 * load during setup.
 */
package com.zenrotro.contactstask.ui.logs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zenrotro.contactstask.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

	@Before
	public void loadBeforeTheLooperIdles() {
		// Tasks run on the calling thread, so the load has finished before setup idles the looper
		// and the text is already there to assert on.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void showsSharesAndClearsTheLog() {
		AppUtils.log("ContactsTask", "number +123 is not in contact list");
		AppUtils.log("ContactsTask", "call is not allowed");
		LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
		TextView log = screen.findViewById(R.id.log);
		// Each entry is a yyyy-MM-dd HH:mm:ss stamp, the tag, a colon and the message, ending in a
		// newline, in the order written. (?s) lets .* cross the first line.
		assertTrue(log.getText().toString().matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ContactsTask: number \\+123 is not in contact list\n"
				+ ".* ContactsTask: call is not allowed\n"));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share_logs));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is exactly what the screen shows.
		assertEquals(log.getText().toString(), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertEquals("Log Contacts Task", share.getStringExtra(Intent.EXTRA_SUBJECT));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.delete_logs));
		// Clearing needs a turn of the main looper before the view empties.
		ShadowLooper.idleMainLooper();
		assertEquals("", log.getText().toString());
	}
}
