/*
 * Tests how a contact gets its photo. The photo can be picked through the edit screen's photo
 * button, or given as a path or document URI when a contact is added. The setup builds the phone
 * with an SD card and writes a 3 by 2 PNG to Pictures/me.png on the primary volume. photoOf reads
 * the stored photo back from the contacts provider and decodes it, so a width of 3 and a height of
 * 2 show the picture came through. Failed reads must still save the contact, and the answer to the
 * media permission request decides whether the picker opens.
 */
package com.zenrotro.contactstask.storage;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.DocumentsContract;
import android.widget.EditText;

import com.zenrotro.contactstask.R;
import com.zenrotro.contactstask.ui.FireEditContact;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import app.contacts.request.AddContactRequest;
import app.contacts.request.EditContactRequest;
import documents.DocumentsProviderStandIn;
import host.Host;

import static com.zenrotro.contactstask.storage.Phone.MEDIA;
import static com.zenrotro.contactstask.storage.Phone.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File picture;

	@Before
	public void phone() throws Exception {
		Phone.setUp(folder.getRoot(), true);
		picture = new File(Phone.primary, "Pictures/me.png");
		picture.getParentFile().mkdirs();
		// ImageIO writes a blank 3 by 2 image, and only its size is checked later.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", picture);
	}

	private Bitmap photoOf(String contactId) {
		try (Cursor c = app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{Photo.PHOTO},
				"contact_id = ? AND mimetype = ?", new String[]{contactId, Photo.CONTENT_ITEM_TYPE}, null)) {
			// Returns null when the contact has no photo row. Otherwise it decodes the whole blob.
			return c.moveToFirst() ? BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length) : null;
		}
	}

	private Host.Completion add(String name, String photo) {
		// Passes only the name and the photo; every other field is null.
		return Host.fire(app(), AddContactRequest.createAddContactBundle(app(), name, null, null, null, null, null, null, photo));
	}

	@Test
	public void thePhotoButtonsPickedPictureBecomesTheContactsPhoto() {
		String id = Phone.contact("Ann Lee");
		FireEditContact screen = Host.edit(FireEditContact.class, false,
				EditContactRequest.createEditContactBundle(id, "Ann Lee", null, null, null, null, null, null, false)).get();
		// The click leads to three pickers in turn, answered in this order below: the primary
		// tree, the SD tree, and then the document itself.
		screen.findViewById(R.id.imageButtonPhoto).performClick();
		Phone.pick(screen, Phone.tree("primary:"));
		Phone.pick(screen, Phone.tree(Phone.SD + ":"));
		Uri document = DocumentsContract.buildDocumentUri(DocumentsProviderStandIn.AUTHORITY, "primary:Pictures/me.png");
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, Phone.pick(screen, document).getAction());

		// The chosen document URI ends up as text in the photo field.
		assertEquals(document.toString(), ((EditText) screen.findViewById(R.id.editTextPhoto)).getText().toString());
		assertTrue(Phone.granted("defroot") && Phone.granted("defsdcard"));
		Bundle saved = Host.save(screen).getBundleExtra(Host.BUNDLE);
		// Firing the saved edit reads the picture and stores it on the contact.
		assertEquals(Integer.valueOf(-1), Host.fire(app(), saved).resultCode);
		Bitmap photo = photoOf(id);
		assertEquals(3, photo.getWidth());
		assertEquals(2, photo.getHeight());
	}

	@Test
	public void aPictureAtAGrantedPathBecomesTheNewContactsPhoto() {
		// The grant covers only the Pictures folder, and a plain file path under it is still
		// accepted.
		Phone.grant("defroot", "primary:Pictures");
		Host.Completion done = add("Bob Stone", picture.getPath());
		assertEquals(Integer.valueOf(-1), done.resultCode);
		assertEquals(3, photoOf(done.variables.getString("%ctid")).getWidth());
	}

	@Test
	public void anUnreadablePhotoLeavesTheContactSavedWithoutOne() throws Exception {
		Phone.grant("defroot", "primary:");
		Files.write(new File(Phone.primary, "Pictures/bad.png").toPath(), "not a picture".getBytes());
		File ungranted = new File(Phone.sdCard, "me.png");
		Files.copy(picture.toPath(), ungranted.toPath());
		// Covers three failures: undecodable bytes under a granted tree, a readable file on the SD
		// card with no SD grant, and a document URI for a file that does not exist.
		for (String photo : new String[]{Phone.primary + "/Pictures/bad.png", ungranted.getPath(),
				DocumentsContract.buildDocumentUri(DocumentsProviderStandIn.AUTHORITY, "primary:gone.png").toString()}) {
			Host.Completion done = add("Cy", photo);
			assertEquals(photo, Integer.valueOf(-1), done.resultCode);
			// Each add still completes with -1 and returns a %ctid, just with no photo row.
			assertNull(photo, photoOf(done.variables.getString("%ctid")));
		}
	}

	@Test
	public void theMediaPermissionsAnswerMovesThePhotoFlowOnOrEndsIt() {
		// The permissions are denied before the loop. The first round answers denied and the
		// second answers granted.
		shadowOf(app()).denyPermissions(MEDIA);
		for (boolean granted : new boolean[]{false, true}) {
			FireEditContact screen = Host.edit(FireEditContact.class, false, null).get();
			screen.findViewById(R.id.imageButtonPhoto).performClick();
			// The button asks for all three media permissions in one request.
			assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestedPermissions.length);
			shadowOf(screen).getNextStartedActivityForResult(); // the system's permission dialog
			int[] answer = new int[MEDIA.length];
			Arrays.fill(answer, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			// Granting in the shadow as well keeps later permission checks in line with the answer
			// passed below.
			if (granted) shadowOf(app()).grantPermissions(MEDIA);
			screen.onRequestPermissionsResult(2, MEDIA, answer);
			// Only a granted answer goes on to start a picker. A denied answer ends the flow with
			// nothing started.
			assertEquals(granted, shadowOf(screen).getNextStartedActivityForResult() != null);
		}
	}
}
