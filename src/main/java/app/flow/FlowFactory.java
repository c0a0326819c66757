/*
 * Static entry points for building a flow. States and steps are created here and wired with
 * FlowStep.to and transit, then passed to from. The Builder from returns gathers every reachable
 * state into a PermissionFlow.
 */
package app.flow;

/**
 * Creates the states and steps of a permission flow and starts building a flow from its first
 * state.
 */
public class FlowFactory {

    public static PermissionState state(String name) {
        return new PermissionState(name);
    }

    public static FlowStep event() {
        return new FlowStep();
    }

    /**
     * The name is the key the flow's current state is saved under.
     */
    public static PermissionFlow.Builder from(PermissionState first, String name) {
        return new PermissionFlow.Builder(first, name);
    }
}
