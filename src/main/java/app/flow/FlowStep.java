/*
 * A step is an edge of the flow graph. to or finish sets where it leads, transit attaches the
 * steps that start from that target and sets their source, and trigger follows the edge only when
 * the flow is at its source.
 */
package app.flow;

/**
 * A transition from the state whose transit list holds it to its target state. Triggering it
 * while the flow is in any other state does nothing.
 */
public class FlowStep {

    PermissionState source;
    PermissionState target;
    FlowStep[] next = new FlowStep[0];

    FlowStep() {
    }

    /**
     * Ends the branch in the given state.
     */
    public FlowStep finish(PermissionState state) {
        target = state;
        return this;
    }

    /**
     * Leads into the given state; its onward steps follow with transit.
     */
    public FlowStep to(PermissionState state) {
        target = state;
        return this;
    }

    /**
     * Call transit after to or finish, because each child's source is copied from target at this
     * moment; a later to would leave the children tied to the old state.
     */
    public FlowStep transit(FlowStep... steps) {
        for (FlowStep step : steps) {
            step.source = target;
        }
        next = steps;
        return this;
    }

    public void trigger(FlowResult result) {
        // The guard compares state objects by identity, not by name.
        if (result.current == source) {
            target.enter(result);
        }
    }
}
