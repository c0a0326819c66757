/*
 * Tests the CSV export of a fired contacts search into the "Contacts Task" folder on the primary
 * volume. The folder is reached through a persisted document tree grant stored under "defroot".
 * Each test starts from Phone.setUp on a fresh temporary folder with no SD card. The grants and
 * contacts added afterward decide whether the export succeeds or fails, and how it fails: no
 * grant, a granted folder that is gone, or a file that cannot be created. fileName rebuilds the
 * timestamped name the export is expected to use, so a test can bracket it or occupy it in
 * advance.
 */
package com.zenrotro.contactstask.storage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import org.robolectric.RobolectricTestRunner;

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
import host.Host;

import static com.zenrotro.contactstask.storage.Phone.app;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void phone() {
		Phone.setUp(folder.getRoot(), false);
	}

	/**
	 * The name has one-second resolution and uses the default locale and time zone, so two times
	 * within the same second give the same name. Its zero-padded fields run from year down to
	 * second, so string order matches time order.
	 */
	private static String fileName(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(new Date(time)) + "_export.csv";
	}

	/**
	 * Fires a search for "Ann*" straight from a request bundle, skipping the edit screen. It
	 * serves the tests that only look at the export's failure paths.
	 */
	private static Host.Completion fire() {
		return Host.fire(app(), QueryContactsRequest.createQueryContactsBundle(app(), "Ann*", 0, true, new ContactOptions()));
	}

	@Test
	public void anExportedSearchIsACsvInTheAppsFolderUnderTheGrant() throws Exception {
		// The grant covers the whole primary root, so the app's folder can be created under it.
		Phone.grant("defroot", "primary:");
		String ann = Phone.contact("Ann Lee"), anna = Phone.contact("Anna Bell");
		// "Bob Stone" does not match "Ann*", so the export should hold only two data lines.
		Phone.contact("Bob Stone");
		FireContacts screen = Host.edit(FireContacts.class, false, null).get();
		((EditText) screen.findViewById(R.id.editSearchText)).setText("Ann*");
		((Switch) screen.findViewById(R.id.switchExport)).setChecked(true);
		// Host.save returns the screen's result intent, and its bundle is what the host would
		// store and later fire.
		Bundle saved = Host.save(screen).getBundleExtra(Host.BUNDLE);
		// Taken before firing, so the exported name can be bracketed between this name and one
		// computed after completion.
		String before = fileName(System.currentTimeMillis());

		Host.Completion done = Host.fire(app(), saved);

		assertEquals(Integer.valueOf(-1), done.resultCode);
		String[] names = new File(Phone.primary, "Contacts Task").list();
		assertEquals(1, names.length);
		// Because string order matches time order, the two compareTo checks confirm the file was
		// named within the run.
		assertTrue(names[0], names[0].compareTo(before) >= 0 && names[0].compareTo(fileName(System.currentTimeMillis())) <= 0);
		// %ctfile holds the document URI of the export under the granted tree, not a file path.
		Uri file = Uri.parse(done.variables.getString("%ctfile"));
		assertEquals(DocumentsContract.buildDocumentUriUsingTree(Phone.tree("primary:"), "primary:Contacts Task/" + names[0]), file);
		List<String> lines;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(app().getContentResolver().openInputStream(file)))) {
			lines = in.lines().collect(Collectors.toList());
		}
		// Expects a header line, then one line per matching contact in the order Ann Lee, Anna
		// Bell. Each line starts with the contact id and the display name, separated by "||".
		assertEquals(3, lines.size());
		assertEquals(ContactFieldList.getColumnNames(), lines.get(0));
		assertTrue(lines.get(1), lines.get(1).startsWith(ann + "||Ann Lee||"));
		assertTrue(lines.get(2), lines.get(2).startsWith(anna + "||Anna Bell||"));
	}

	@Test
	public void withoutAValidGrantTheHostGetsNoGrant() {
		Phone.contact("Ann Lee");
		// Runs two rounds. The first has no grant at all. The second has a saved grant whose read
		// permission was released, so a grant without its persisted permission also counts as no
		// grant.
		for (int lost = 0; lost < 2; lost++) {
			Host.Completion done = fire();
			assertEquals(Integer.valueOf(2), done.resultCode);
			assertEquals(app().getString(R.string.storage_access_no_grant), done.variables.getString("%errmsg"));
			Phone.grant("defroot", "primary:");
			app().getContentResolver().releasePersistableUriPermission(Phone.tree("primary:"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	@Test
	public void aGrantedFolderThatIsGoneFailsTheExport() {
		// The grant names a document id that has no matching directory under the primary volume.
		Phone.grant("defroot", "primary:Gone");
		Phone.contact("Ann Lee");
		Host.Completion done = fire();
		assertEquals(Integer.valueOf(2), done.resultCode);
		// This failure completes with no variables at all, unlike the no-grant case, which sets
		// %errmsg.
		assertNull(done.variables);
	}

	@Test
	public void aFileThatCannotBeCreatedFailsTheExport() {
		Phone.grant("defroot", "primary:");
		Phone.contact("Ann Lee");
		// The documents provider refuses a name already taken: take the names of the next seconds.
		File export = new File(Phone.primary, "Contacts Task");
		// Ten seconds of names are taken as directories, so the export still fails if the clock
		// moves on a few seconds before it picks its name.
		long now = System.currentTimeMillis();
		for (int s = 0; s < 10; s++)
			assertTrue(new File(export, fileName(now + s * 1000L)).mkdirs());
		Host.Completion done = fire();
		assertEquals(Integer.valueOf(2), done.resultCode);
		assertEquals(app().getString(R.string.error_writing_file), done.variables.getString("%errmsg"));
	}
}
