/*
 * Builds and checks the extras bundle for adding a contact. The builder writes the version code,
 * the name, the operation id and only those optional fields that hold text. The validator's
 * ADD_CONTACT entry then calls isValid on such a bundle.
 */
package app.contacts.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.AppVersion;

public class AddContactRequest implements ContactRequest {

    /**
     * The name is put even when null or empty, so its key is always present. Each optional field
     * is written only when it is non-null and non-empty.
     */
    public static Bundle createAddContactBundle(Context context, String name, String phone, String email, String note, String account, String website, String address, String photo) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.contactstask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        b.putString("com.zenrotro.contactstask.extra.NAME", name);

        if (phone != null && !phone.isEmpty()) {
            b.putString("com.zenrotro.contactstask.extra.PHONE", phone);
        }

        if (email != null && !email.isEmpty()) {
            b.putString("com.zenrotro.contactstask.extra.EMAIL", email);
        }

        if (note != null && !note.isEmpty()) {
            b.putString("com.zenrotro.contactstask.extra.NOTE", note);
        }

        if (account != null && !account.isEmpty()) {
            b.putString("com.zenrotro.contactstask.extra.ACCOUNT", account);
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

        // The operation is stored as the enum ordinal, which ContactRequestValidator uses to pick
        // the handler.
        b.putInt("com.zenrotro.contactstask.extra.OPERATION", ContactOperation.ADD_CONTACT.ordinal());
        return b;
    }

    @Override
    public boolean isValid(Bundle b) {
        if (b == null) {
            return false;
        }
        // The size check counts any keys. The bundle built above has at least three: version code,
        // name and operation.
        if (!b.containsKey("com.zenrotro.contactstask.extra.NAME")) {
            return false;
        }
        // Version code, operation and name at least.
        return b.keySet().size() >= 3;
    }

    @Override
    public ContactOperation getOperation() {
        return ContactOperation.ADD_CONTACT;
    }
}
