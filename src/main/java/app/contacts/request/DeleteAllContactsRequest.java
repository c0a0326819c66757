/*
 * Builds and checks the extras bundle that deletes every contact; that bundle holds only the
 * version code and operation id.
 */
package app.contacts.request;

import android.content.Context;
import android.os.Bundle;

import app.util.AppVersion;

public class DeleteAllContactsRequest implements ContactRequest {

    public static Bundle createDeleteAllContactsBundle(Context context) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.contactstask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        b.putInt("com.zenrotro.contactstask.extra.OPERATION", ContactOperation.DELETE_ALL_CONTACTS.ordinal());
        return b;
    }

    @Override
    public ContactOperation getOperation() {
        return ContactOperation.DELETE_ALL_CONTACTS;
    }


    /**
     * This check needs no operation-specific key. Any bundle of two or more keys passes, and the
     * validator has already checked those two.
     */
    @Override
    public boolean isValid(Bundle b) {
        if (b == null) {
            return false;
        }
        // Version code and operation at least.
        return b.keySet().size() >= 2;
    }
}
