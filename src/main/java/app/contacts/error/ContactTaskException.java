/*
 * Checked exception that carries a permission state, the flow step being handled and a flow result
 * alongside its message and cause; the constructor is the only place these three values are set,
 * and the getters read them back.
 */
package app.contacts.error;

import app.flow.FlowResult;
import app.flow.FlowStep;
import app.flow.PermissionState;

public class ContactTaskException extends Exception {

    private PermissionState kind;
    private FlowStep request;
    private FlowResult reason;

    public ContactTaskException(PermissionState kind, FlowStep request, Exception e, String errorMessage, FlowResult reason) {
        super(errorMessage, e);
        this.kind = kind;
        this.request = request;
        this.reason = reason;
    }

    public FlowResult getReason() {
        return reason;
    }

    public FlowStep getRequest() {
        return request;
    }

    public PermissionState getKind() {
        return kind;
    }
}
