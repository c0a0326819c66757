package app.contacts.request;

import android.os.Bundle;

/**
 * All contact requests must implement this interface!
 */
public interface ContactRequest {
    /**
     * The ordinal of this value is the key ContactRequestValidator dispatches on.
     */
    ContactOperation getOperation();

    boolean isValid(Bundle b);
}
