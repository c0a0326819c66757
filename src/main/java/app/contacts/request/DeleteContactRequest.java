/*
 * Builds and checks the extras bundle that deletes one contact by id, holding the version code, id
 * and operation.
 */
package app.contacts.request;

import android.content.Context;
import android.os.Bundle;

import app.util.AppVersion;

public class DeleteContactRequest implements ContactRequest {

    public static Bundle createDeleteContactBundle(Context context, String contactId) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.contactstask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        // The id is put even when null, so its key is present whatever was passed.
        b.putString("com.zenrotro.contactstask.extra.ID", contactId);
        b.putInt("com.zenrotro.contactstask.extra.OPERATION", ContactOperation.DELETE_CONTACT.ordinal());
        return b;
    }

    @Override
    public boolean isValid(Bundle b) {
        if (b == null) {
            return false;
        }
        // Only the presence of the id key is checked here; its value is not read.
        if (!b.containsKey("com.zenrotro.contactstask.extra.ID")) {
            return false;
        }
        // Version code, operation and id at least.
        return b.keySet().size() >= 3;
    }

    @Override
    public ContactOperation getOperation() {
        return ContactOperation.DELETE_CONTACT;
    }
}
