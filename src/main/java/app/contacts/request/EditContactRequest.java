/*
 * Builds and checks the extras bundle that edits a contact. The builder always writes the version
 * code, name, id, delete-blank flag and operation, and writes each optional field only when it has
 * text. isValid requires the id and name keys and at least four keys in all.
 */
package app.contacts.request;

import android.os.Bundle;
import android.text.TextUtils;

public class EditContactRequest implements ContactRequest {

    public static Bundle createEditContactBundle(String id, String name, String phone, String email, String note, String website, String address, String photo, boolean deleteBlank) {
        Bundle b = new Bundle();
        // The version code is the fixed value 60 and is not read from a Context, so this builder
        // takes no Context.
        b.putInt("com.zenrotro.contactstask.extra.INT_VERSION_CODE", 60);
        // Name and id are put even when null, so both keys are always present for isValid.
        b.putString("com.zenrotro.contactstask.extra.NAME", name);
        b.putString("com.zenrotro.contactstask.extra.ID", id);

        if (phone != null && !phone.isEmpty()) {
            b.putString("com.zenrotro.contactstask.extra.PHONE", phone);
        }

        if (email != null && !email.isEmpty()) {
            b.putString("com.zenrotro.contactstask.extra.EMAIL", email);
        }

        if (note != null && !note.isEmpty()) {
            b.putString("com.zenrotro.contactstask.extra.NOTE", note);
}

        // TextUtils.isEmpty makes the same null-or-empty check as the explicit tests above.
        if (!TextUtils.isEmpty(website)) {
            b.putString("com.zenrotro.contactstask.extra.WEB_SITE", website);
        }

        if (!TextUtils.isEmpty(address)) {
            b.putString("com.zenrotro.contactstask.extra.ADDRESS", address);
        }

        if (!TextUtils.isEmpty(photo)) {
            b.putString("com.zenrotro.contactstask.extra.PHOTO", photo);
        }

        // Always written, so a bundle from this builder has at least five keys.
        b.putBoolean("com.zenrotro.contactstask.extra.DELETE_BLANK", deleteBlank);
        b.putInt("com.zenrotro.contactstask.extra.OPERATION", ContactOperation.EDIT_CONTACT.ordinal());
        return b;

    }

    /**
     * Returns false on null or when either required key is absent.
     */
    @Override
    public boolean isValid(Bundle b) {
        if (b == null) {
            return false;
        }
        // Ensure we have ID and Name.
        if (b.containsKey("com.zenrotro.contactstask.extra.ID") && b.containsKey("com.zenrotro.contactstask.extra.NAME")) {
            // Version code, operation, id and name at least.
            return b.keySet().size() >= 4;
        }
        return false;
    }

    @Override
    public ContactOperation getOperation() {
        return ContactOperation.EDIT_CONTACT;
    }
}
