/*
 * Copies the contact-field filter options into a request bundle; QueryContactsRequest calls it
 * after writing its own keys.
 */
package app.contacts.request;

import android.os.Bundle;
import android.text.TextUtils;

import app.filter.ContactOptions;

public abstract class ContactFieldsExtras implements ContactRequest {

    /**
     * Calls methods on options, so options must be non-null.
     */
    public static void putContactFields(Bundle b, ContactOptions options) {
        // Each of the four string options is added only when it is non-empty, so a blank filter
        // leaves its key out entirely.
        if (!TextUtils.isEmpty(options.getPhones())) {
            b.putString("com.zenrotro.contactstask.extra.PHONES", options.getPhones());
        }
        if (!TextUtils.isEmpty(options.getEvents())) {
            b.putString("com.zenrotro.contactstask.extra.EVENTS", options.getEvents());
        }
        if (!TextUtils.isEmpty(options.getFields())) {
            b.putString("com.zenrotro.contactstask.extra.FIELDS", options.getFields());
        }
        if (!TextUtils.isEmpty(options.getAccounts())) {
            b.putString("com.zenrotro.contactstask.extra.ACCOUNTS", options.getAccounts());
        }
        // Starred and DFT_PHONES are always written, even at their default values.
        b.putInt("com.zenrotro.contactstask.extra.STARRED", options.getStarred());
        b.putBoolean("com.zenrotro.contactstask.extra.DFT_PHONES", options.isDftPhones());
    }
}
