/*
 * States are created by FlowFactory and entered from PermissionFlow.start or FlowStep.trigger. The
 * handler set by whenEnter reacts to the entry and may trigger the next step with the result it
 * receives; a later whenEnter call replaces it.
 */
package app.flow;

/**
 * A named point of a flow. Entering it makes it the flow's current state and runs its handler,
 * if one is set.
 */
public class PermissionState {

    public interface EnterHandler {
        void onEnter(PermissionState state, FlowResult result);
    }

    final String name;
    private EnterHandler handler;

    PermissionState(String name) {
        this.name = name;
    }

    public void whenEnter(EnterHandler handler) {
        this.handler = handler;
    }

    void enter(FlowResult result) {
        // The current state is set before the handler runs, so a step the handler triggers is
        // checked against this state.
        result.current = this;
        if (handler != null) {
            handler.onEnter(this, result);
        }
    }
}
