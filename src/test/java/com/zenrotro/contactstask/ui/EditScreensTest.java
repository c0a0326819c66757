/*
 * Each test makes a saved bundle with the app's own request factory, opens the matching screen
 * through Host.edit, and checks the fields it fills. It then blanks a required field and expects
 * the save to be refused with a toast. Finally it fills the field again and reads the bundle keys
 * and blurb from the result. All bundle keys share the EXTRA prefix, and expected texts come from
 * the same application resources the screens use.
 */
package com.zenrotro.contactstask.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenrotro.contactstask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import adapter.OptionItem;
import app.contacts.request.AddContactRequest;
import app.contacts.request.DeleteContactRequest;
import app.contacts.request.EditContactRequest;
import app.contacts.request.MonitorContactsRequest;
import app.contacts.request.QueryContactsRequest;
import app.filter.ContactOptions;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each plug-in edit screen as the host opens it: the saved values shown, the save answered with the
 * bundle and the blurb, an empty required field refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

	/**
	 * Prefix of every bundle key, so for example the name is read as EXTRA + "NAME".
	 */
	private static final String EXTRA = "com.zenrotro.contactstask.extra.";
	/**
	 * One application context both builds the bundles and resolves the expected strings, so both
	 * sides use the same resources.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * A refused save shows up as a null result from Host.save, and the latest toast must carry the
	 * given message.
	 */
	private void assertRefused(Activity activity, int toast) {
		assertNull(Host.save(activity));
		assertEquals(context.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchScreen() {
		ContactOptions options = new ContactOptions();
		options.setPhones("mobile");
		// Search mode 3 and export true go in here. The screen must show mode 3 in the spinner and
		// the export switch on.
		Bundle saved = QueryContactsRequest.createQueryContactsBundle(context, "Ann", 3, true, options);
		Activity screen = Host.edit(FireContacts.class, false, saved).get();

		assertEquals("Ann", text(screen, R.id.editSearchText));
		// The spinner's selection is matched by its OptionItem value, not by its position.
		assertEquals(3, ((OptionItem) ((Spinner) screen.findViewById(R.id.spinnerCriteria)).getSelectedItem()).getValue());
		assertTrue(((Switch) screen.findViewById(R.id.switchExport)).isChecked());

		type(screen, R.id.editSearchText, "");
		assertRefused(screen, R.string.text_empty);

		type(screen, R.id.editSearchText, "Bob");
		Intent result = Host.save(screen);
		Bundle bundle = result.getBundleExtra(Host.BUNDLE);
		assertEquals("Bob", bundle.getString(EXTRA + "SEARCH_TEXT"));
		// Only the text was changed, yet the mode and the phone filter from the loaded bundle
		// carry over into the new one.
		assertEquals(3, bundle.getInt(EXTRA + "SEARCH_MODE"));
		assertEquals("mobile", bundle.getString(EXTRA + "PHONES"));
		// The blurb is built from the search text and the export flag written as the string
		// "true".
		assertEquals(context.getString(R.string.search_blurb, "Bob", "true"), result.getStringExtra(Host.BLURB));
	}

	@Test
	public void deleteScreen() throws Exception {
		Activity screen = Host.edit(FireDelete.class, false, DeleteContactRequest.createDeleteContactBundle(context, "42")).get();
		assertEquals("42", text(screen, R.id.editTextId));

		type(screen, R.id.editTextId, "");
		// An empty id is refused with invalid_input rather than the search screen's text_empty
		// message.
		assertRefused(screen, R.string.invalid_input);

		// A variable name is accepted as the id and saved as typed.
		type(screen, R.id.editTextId, "%id");
		Intent result = Host.save(screen);
		assertEquals("%id", result.getBundleExtra(Host.BUNDLE).getString(EXTRA + "ID"));
		assertEquals(context.getString(R.string.blurb_delete_contact, "%id"), result.getStringExtra(Host.BLURB));

		// Under a theme without an action bar the screen still builds its menu for the host that opened it.
		ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, FireDelete.class), 0);
		// The theme is rewritten in the package manager before the second screen is built, so that
		// build picks up the theme without an action bar.
		info.theme = android.R.style.Theme_Material_Light_NoActionBar;
		shadowOf(context.getPackageManager()).addOrUpdateActivity(info);
		shadowOf(context.getPackageManager()).setApplicationIcon("host", new ColorDrawable());
		Activity bare = Host.edit(FireDelete.class, false, null).get();
		assertNull(bare.getActionBar());
		// The calling package gets an application icon registered and is set as caller before the
		// menu is built.
		shadowOf(bare).setCallingPackage("host");
		assertTrue(bare.onCreateOptionsMenu(new RoboMenu(bare)));
	}

	@Test
	public void deleteAllScreenAnswersAtOnce() {
		Activity screen = Host.edit(FireDeleteAll.class, false, null).get();
		// FireDeleteAll has nothing to edit. It finishes with RESULT_OK during setup, so its
		// result is read from the shadow and not through Host.save.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(1, result.getBundleExtra(Host.BUNDLE).getInt(EXTRA + "OPERATION"));
		assertEquals(context.getString(R.string.blurb_delete), result.getStringExtra(Host.BLURB));
	}

	@Test
	public void editScreen() {
		Bundle saved = EditContactRequest.createEditContactBundle("7", "Ann", "555,mobile", "a@b.c", "note",
				"w.example", "Main St", "", true);
		Activity screen = Host.edit(FireEditContact.class, false, saved).get();
		assertEquals("Ann", text(screen, R.id.editTextName));
		assertEquals("555,mobile", text(screen, R.id.editTextPhone));
		assertEquals("Main St", text(screen, R.id.editTextAddress));
		assertTrue(((Switch) screen.findViewById(R.id.switchBlank)).isChecked());

		type(screen, R.id.editTextName, "");
		assertRefused(screen, R.string.name_empty);
		type(screen, R.id.editTextId, "");
		type(screen, R.id.editTextName, "Bea");
		// With the name filled but the id empty the save is still refused, so the name and the id
		// are each required.
		assertRefused(screen, R.string.invalid_input);

		type(screen, R.id.editTextId, "7");
		Intent result = Host.save(screen);
		Bundle bundle = result.getBundleExtra(Host.BUNDLE);
		assertEquals("Bea", bundle.getString(EXTRA + "NAME"));
		assertEquals("a@b.c", bundle.getString(EXTRA + "EMAIL"));
		assertTrue(bundle.getBoolean(EXTRA + "DELETE_BLANK"));
		// The edit blurb names the contact by its id.
		assertEquals(context.getString(R.string.blurb_edit_contact, "7"), result.getStringExtra(Host.BLURB));
	}

	@Test
	public void addScreen() {
		// The unused fields are null. The account "work" goes in the fifth position and shows in
		// editTextAccount.
		Bundle saved = AddContactRequest.createAddContactBundle(context, "Ann", "555,mobile", null, null, "work", null, null, null);
		Activity screen = Host.edit(FireAddContact.class, false, saved).get();
		assertEquals("Ann", text(screen, R.id.editTextName));
		assertEquals("work", text(screen, R.id.editTextAccount));

		type(screen, R.id.editTextName, "");
		assertRefused(screen, R.string.name_empty);

		type(screen, R.id.editTextName, "Bea");
		Bundle bundle = Host.save(screen).getBundleExtra(Host.BUNDLE);
		assertEquals("Bea", bundle.getString(EXTRA + "NAME"));
		// The phone was never touched on screen, yet it comes back from the loaded bundle
		// unchanged.
		assertEquals("555,mobile", bundle.getString(EXTRA + "PHONE"));
	}

	@Test
	public void watchScreen() {
		Activity screen = Host.edit(QueryContacts.class, true, MonitorContactsRequest.createMonitorContactsBundle(context, 2)).get();
		Intent result = Host.save(screen);
		assertEquals(2, result.getBundleExtra(Host.BUNDLE).getInt(EXTRA + "MONITOR_EVENT"));
		// The blurb shows monitor event 2 as the deleted_contact label, not as the number.
		assertEquals(context.getString(R.string.blurb_monitor_contacts, context.getString(R.string.deleted_contact)),
				result.getStringExtra(Host.BLURB));
	}

	@Test
	public void aBundleOfAnotherActionIsNotShown() {
		// A bundle saved for the monitor action is not loaded into the delete screen, so its id
		// field stays empty.
		Activity screen = Host.edit(FireDelete.class, false, MonitorContactsRequest.createMonitorContactsBundle(context, 2)).get();
		assertEquals("", text(screen, R.id.editTextId));
	}
}
