/*
 * Builds and checks the extras bundle that changes the call filter. The builder always writes all
 * eight keys: version code, operation, five booleans and the filter type. isValid requires the six
 * filter keys and then at least eight keys in all.
 */
package app.contacts.request;

import android.content.Context;
import android.os.Bundle;

import app.util.AppVersion;

public class CallFilterRequest implements ContactRequest {

    /**
     * The filter type is passed through unchecked, and every boolean is stored whatever its value,
     * so each key is always present.
     */
    public static Bundle createCallFilterBundle(Context context, int filterType, boolean allowCall, boolean skipNotification, boolean emulateHangup, boolean silenceCall, boolean skipLog) {
        Bundle b = new Bundle();
        b.putInt("com.zenrotro.contactstask.extra.INT_VERSION_CODE", AppVersion.getVersionCode(context));
        b.putInt("com.zenrotro.contactstask.extra.OPERATION", ContactOperation.CHANGE_CALL_FILTER.ordinal());
        b.putBoolean("com.zenrotro.contactstask.extra.ALLOW_CALL", allowCall);
        b.putBoolean("com.zenrotro.contactstask.extra.SKIP_NOTIFICATION", skipNotification);
        b.putBoolean("com.zenrotro.contactstask.extra.EMULATE_HANGUP", emulateHangup);
        b.putBoolean("com.zenrotro.contactstask.extra.SILENCE_CALL", silenceCall);
        b.putBoolean("com.zenrotro.contactstask.extra.SKIP_LOG", skipLog);
        b.putInt("com.zenrotro.contactstask.extra.FILTER_TYPE", filterType);
        return b;
    }


    @Override
    public boolean isValid(Bundle b) {
        if (b == null) {
            return false;
        }

        // SKIP_LOG appears twice, so this condition checks six distinct keys.
        if (b.containsKey("com.zenrotro.contactstask.extra.ALLOW_CALL")
                && b.containsKey("com.zenrotro.contactstask.extra.SILENCE_CALL")
                && b.containsKey("com.zenrotro.contactstask.extra.SKIP_NOTIFICATION")
                && b.containsKey("com.zenrotro.contactstask.extra.SKIP_LOG")
                && b.containsKey("com.zenrotro.contactstask.extra.EMULATE_HANGUP")
                && b.containsKey("com.zenrotro.contactstask.extra.SKIP_LOG")
                && b.containsKey("com.zenrotro.contactstask.extra.FILTER_TYPE")) {

            // Version code, operation and the six filter values.
            return b.keySet().size() >= 8;
        }
        // Reached when any of the filter keys is absent.
        return false;
    }

    @Override
    public ContactOperation getOperation() {
        return ContactOperation.CHANGE_CALL_FILTER;
    }
}
