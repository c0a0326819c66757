/*
 * Mutable holder of the current state, shared by one flow, its states' enter calls and its steps'
 * guards.
 */
package app.flow;

/**
 * The running context of a flow, handed to enter handlers and passed back to FlowStep.trigger.
 * It holds the flow's current state.
 */
public class FlowResult {

    PermissionState current;

    FlowResult(PermissionState current) {
        this.current = current;
    }
}
