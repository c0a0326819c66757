/*
 * Routes an extras bundle to the request type named by its operation id. In the full set the
 * validator registers six request types; otherwise it registers only the monitor request. isValid
 * first checks the shared keys: the operation and an int version code. It then looks up the
 * handler by operation ordinal and passes the bundle to that handler's own isValid.
 */
package app.contacts.request;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * Contains Extra handlers used to determine if the Bundle supplied is what we expect.
 */
public final class ContactRequestValidator {

    /**
     * Keyed by ContactOperation ordinal, matching the OPERATION value the bundle builders write.
     */
    private SparseArray<ContactRequest> handlers = new SparseArray<>();

    /**
     * With fullSet false, only MONITOR_CONTACTS bundles can pass, and with true, every operation
     * except MONITOR_CONTACTS and DELETE_CALL_LOG.
     */
    public ContactRequestValidator(boolean fullSet) {
        if (fullSet) {
            ContactRequest r = new QueryContactsRequest();
            handlers.put(r.getOperation().ordinal(), r);

            r = new DeleteAllContactsRequest();
            handlers.put(r.getOperation().ordinal(), r);

            r = new AddContactRequest();
            handlers.put(r.getOperation().ordinal(), r);

            r = new DeleteContactRequest();
            handlers.put(r.getOperation().ordinal(), r);

            r = new EditContactRequest();
            handlers.put(r.getOperation().ordinal(), r);

            r = new CallFilterRequest();
            handlers.put(r.getOperation().ordinal(), r);

            // Returning here keeps the monitor handler out of the full set.
            return;
        }
        ContactRequest r = new MonitorContactsRequest();
        handlers.put(r.getOperation().ordinal(), r);
    }

    public boolean isValid(Bundle extras) {
        if (extras == null) {
            return false;
        }

        if (!extras.containsKey("com.zenrotro.contactstask.extra.OPERATION")) {
            return false;
        }

        if (!extras.containsKey("com.zenrotro.contactstask.extra.INT_VERSION_CODE")) {
            return false;
        }

        // Different defaults: the values only match when the version code is stored as an int.
        int versionCode = extras.getInt("com.zenrotro.contactstask.extra.INT_VERSION_CODE", 0);
        int versionCodeOrOne = extras.getInt("com.zenrotro.contactstask.extra.INT_VERSION_CODE", 1);
        // For example, an int 60 reads as 60 both times and passes, while a missing or non-int
        // value gives 0 and 1 and fails.
        if (versionCode != versionCodeOrOne) {
            return false;
        }

        // An operation id of -1 also results when the value under that key is not an int.
        int operationId = extras.getInt("com.zenrotro.contactstask.extra.OPERATION", -1);
        if (operationId == -1) {
            // Does not contain an operation.
            return false;
        }

        // Check we have a validator.
        ContactRequest r = handlers.get(operationId);
        // Any ordinal without a registered handler ends here, such as DELETE_CALL_LOG at 6.
        if (r == null) {
            return false;
        }
        return r.isValid(extras);
    }
}
