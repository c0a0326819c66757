/*
 * Checks the extras the contact search edit screen trades with the host. Host.edit opens
 * FireContacts with one announced variable whose first line, %who, is the text that gets inserted.
 * The filter button starts FiltersActivity, and the test builds that screen from the intent that
 * was really started. Its result intent is handed back to the edit screen, and Host.save then
 * collects the bundle, the replace keys and the returned variables.
 */
package com.zenrotro.contactstask.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenrotro.contactstask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class EditScreenExtrasTest {

	private static final String EXTRA = "com.zenrotro.contactstask.extra.";

	/**
	 * Runs whatever the click posted to the main looper, so the dialog it opens is showing before
	 * the latest dialog is read.
	 */
	private static AlertDialog open(Activity screen, int button) {
		screen.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void variablePickLandsAtTheCursor() {
		FireContacts screen = Host.edit(FireContacts.class, false, null, "%who\nWho\nThe caller").get();
		EditText search = screen.findViewById(R.id.editSearchText);
		search.setText("ab");
		// The cursor sits between "a" and "b", so an insert here turns "ab" into "a%whob".
		search.setSelection(1);
		AlertDialog dialog = open(screen, R.id.imageButtonInputVar);
		ListAdapter items = dialog.getListView().getAdapter();
		// Four entries are listed. The host's %who is at index 0, as the click on item 0 inserting
		// %who shows, and %DATE is at index 1.
		assertEquals(4, items.getCount());
		assertEquals("%DATE", items.getItem(1).toString());
		shadowOf(dialog).clickOnItem(0);
		assertEquals("a%whob", search.getText().toString());
	}

	@Test
	public void filtersComeBackIntoTheSavedBundleWithTheHostsExtras() {
		FireContacts screen = Host.edit(FireContacts.class, false, null, "%who\nWho\nThe caller").get();
		((EditText) screen.findViewById(R.id.editSearchText)).setText("Ann");
		screen.findViewById(R.id.textView7).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		// The filter screen is built from the very intent the edit screen started, so it opens
		// with the settings that screen passed along.
		FiltersActivity filters = Robolectric.buildActivity(FiltersActivity.class, started).setup().get();
		((Spinner) filters.findViewById(R.id.spinnerStarred)).setSelection(1);
		AlertDialog types = open(filters, R.id.buttonPhoneTypes);
		// The label of the first phone type is read before clicking, so the saved PHONES value can
		// be compared without a fixed string.
		String type = types.getListView().getAdapter().getItem(0).toString();
		shadowOf(types).clickOnItem(0);
		AlertDialog fields = open(filters, R.id.buttonFields);
		shadowOf(fields).clickOnItem(0);
		// Picking items 0 and 2 and confirming saves "name,phone": the checked fields are joined
		// with commas in list order.
		shadowOf(fields).clickOnItem(2);
		fields.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(open(filters, R.id.imageButtonEventsVar)).clickOnItem(0);
		// Accounts is not a key the host replaces, so only the other three fields offer variables.
		ArrayList<View> variableButtons = new ArrayList<>();
		filters.getWindow().getDecorView().findViewsWithText(variableButtons, filters.getString(R.string.filters_insert_variable), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(3, variableButtons.size());
		((EditText) filters.findViewById(R.id.editTextAccounts)).setText("me@example.org");
		((Switch) filters.findViewById(R.id.switchDftPhones)).setChecked(true);
		filters.findViewById(R.id.buttonOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(filters).getResultCode());
		// The filter screen's result is delivered to the edit screen as the system would deliver
		// it; without this the filters never reach the saved bundle.
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, shadowOf(filters).getResultIntent());

		Intent result = Host.save(screen);
		Bundle saved = result.getBundleExtra(Host.BUNDLE);
		assertEquals(1, saved.getInt(EXTRA + "STARRED"));
		assertEquals(type, saved.getString(EXTRA + "PHONES"));
		assertEquals("name,phone", saved.getString(EXTRA + "FIELDS"));
		assertEquals("%who", saved.getString(EXTRA + "EVENTS"));
		assertEquals("me@example.org", saved.getString(EXTRA + "ACCOUNTS"));
		assertTrue(saved.getBoolean(EXTRA + "DFT_PHONES"));
		// REPLACE_KEYS is one space-separated string in this order. ACCOUNTS is absent, which
		// matches the three variable buttons counted above plus the search text.
		assertEquals(Arrays.asList(EXTRA + "SEARCH_TEXT", EXTRA + "EVENTS", EXTRA + "FIELDS", EXTRA + "PHONES"),
				Arrays.asList(saved.getString(Host.REPLACE_KEYS).split(" ")));
		String[] returned = result.getStringArrayExtra(Host.RELEVANT_VARIABLES);
		assertEquals(3, returned.length);
		// Returned variables use the same newline layout as the host's: the name first, then more
		// lines.
		assertTrue(returned[1].startsWith("%ctnames()\n") && returned[2].startsWith("%ctphones()\n"));
	}

	@Test
	public void hostAnnouncingNothingGetsNoVariablesOrReplaceKeys() {
		// Built by hand with no variables extra, so the host announces nothing. The save must then
		// leave out both the variables array and REPLACE_KEYS.
		Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
				.setClassName("com.zenrotro.contactstask", FireContacts.class.getName());
		FireContacts screen = Robolectric.buildActivity(FireContacts.class, edit).setup().get();
		((EditText) screen.findViewById(R.id.editSearchText)).setText("Ann");
		Intent result = Host.save(screen);
		assertNull(result.getStringArrayExtra(Host.RELEVANT_VARIABLES));
		assertFalse(result.getBundleExtra(Host.BUNDLE).containsKey(Host.REPLACE_KEYS));
	}
}
