/*
 * Builds and checks the extras bundle for a contact query. The builder writes the export flag,
 * version code, search text, search mode and operation, then adds the filter fields from
 * ContactOptions. isValid requires the search mode and text keys and at least four keys in all.
 */
package app.contacts.request;

import android.content.Context;
import android.os.Bundle;

import app.filter.ContactOptions;
import app.util.AppVersion;

public class QueryContactsRequest implements ContactRequest {

    /**
     * contactOptions must be non-null, because putContactFields reads it. The result holds at
     * least seven keys, since the starred value and the DFT_PHONES flag are always added.
     */
    public static Bundle createQueryContactsBundle(Context context, String searchText, int searchMode, boolean exportToFile, ContactOptions contactOptions) {
        Bundle b = new Bundle();
        b.putBoolean("com.zenrotro.contactstask.extra.EXPORT_SD", exportToFile);
        b.putInt("com.zenrotro.contactstask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        b.putString("com.zenrotro.contactstask.extra.SEARCH_TEXT", searchText);
        b.putInt("com.zenrotro.contactstask.extra.SEARCH_MODE", searchMode);
        b.putInt("com.zenrotro.contactstask.extra.OPERATION", ContactOperation.QUERY_CONTACTS.ordinal());
        // Runs last, so it only adds keys to those already written.
        ContactFieldsExtras.putContactFields(b, contactOptions);
        return b;
    }

    @Override
    public boolean isValid(Bundle b) {
        if (b == null) {
            return false;
        }
        // The search text key is present even when a null text was passed to the builder.
        if (b.containsKey("com.zenrotro.contactstask.extra.SEARCH_MODE") && b.containsKey("com.zenrotro.contactstask.extra.SEARCH_TEXT")) {
            // Version code, operation, search mode and search text at least.
            return b.keySet().size() >= 4;
        }
        return false;
    }

    @Override
    public ContactOperation getOperation() {
        return ContactOperation.QUERY_CONTACTS;
    }

}
