/*
 * Builds and checks the extras bundle for a contact-monitor request, which carries one int event
 * code; only a validator built with fullSet false accepts it.
 */
package app.contacts.request;

import android.content.Context;
import android.os.Bundle;

import app.util.AppVersion;

public class MonitorContactsRequest implements ContactRequest {

    /**
     * The event value is stored as given, without a range check.
     */
    public static Bundle createMonitorContactsBundle(Context context, int event) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.contactstask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        b.putInt("com.zenrotro.contactstask.extra.MONITOR_EVENT", event);
        b.putInt("com.zenrotro.contactstask.extra.OPERATION", ContactOperation.MONITOR_CONTACTS.ordinal());
        return b;
    }

    @Override
    public boolean isValid(Bundle b) {
        if (b == null) {
            return false;
        }
        // Only the presence of the event key is required, not its type.
        if (!b.containsKey("com.zenrotro.contactstask.extra.MONITOR_EVENT")) {
            return false;
        }

        // Version code, operation and monitor event at least.
        return b.keySet().size() >= 3;
    }

    @Override
    public ContactOperation getOperation() {
        return ContactOperation.MONITOR_CONTACTS;
    }
}
