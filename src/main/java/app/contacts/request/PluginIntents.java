/*
 * Forces parcelled extras from the host to be unpacked inside a try, so an unreadable parcel fails
 * here instead of in a later read. Both methods make a harmless key lookup, which makes the
 * platform unparcel the container, and reset the container when that throws.
 */
package app.contacts.request;

import android.content.Intent;
import android.os.Bundle;

/**
 * Makes sure the extras the host sends can be read before anything reads them.
 */
public final class PluginIntents {

    private PluginIntents() {}

    /**
     * Unparcels the intent's extras; extras that cannot be read are dropped.
     */
    public static void validateIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // The result is ignored. The lookup is made only so that the extras get unparcelled.
            intent.hasExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        } catch (RuntimeException e) {
            // Dropping all extras makes later reads find nothing instead of throwing.
            intent.replaceExtras((Bundle) null);
        }
    }

    /**
     * Unparcels the bundle; a bundle that cannot be read is emptied.
     */
    public static void validateBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            bundle.containsKey("com.zenrotro.contactstask.extra.OPERATION");
        } catch (RuntimeException e) {
            bundle.clear();
        }
    }
}
