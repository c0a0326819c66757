/*
 * The Builder records the first state and its outgoing steps, and build walks the steps depth
 * first to index every reachable state by name. The flow, its states and its steps share one
 * FlowResult, and entering a state updates it. saveState stores the current state's name under the
 * flow's name, and restoreState looks that name up in the index. restoreState must therefore run
 * before start for the restored state to be the one entered.
 */
package app.flow;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A chain of states joined by steps. It starts in its first state and keeps the current one in
 * its context.
 */
public class PermissionFlow {

    private final String name;
    private final FlowResult context;
    private final Map<String, PermissionState> states;

    private PermissionFlow(String name, PermissionState first, Map<String, PermissionState> states) {
        this.name = name;
        // Each flow gets its own context, so two flows never share a current state.
        this.context = new FlowResult(first);
        this.states = states;
    }

    public FlowResult getContext() {
        return context;
    }

    /**
     * Enters the current state: the first one, or the one restored.
     */
    public void start() {
        context.current.enter(context);
    }

    public void saveState(Bundle outState) {
        outState.putString(name, context.current.name);
    }

    /**
     * A name that is missing or unknown to this flow leaves the current state as it is.
     */
    public void restoreState(Bundle inState) {
        PermissionState state = states.get(inState.getString(name));
        if (state != null) {
            context.current = state;
        }
    }

    public static class Builder {

        private final PermissionState first;
        private final String name;
        private FlowStep[] steps = new FlowStep[0];

        Builder(PermissionState first, String name) {
            this.first = first;
            this.name = name;
        }

        public Builder transit(FlowStep... steps) {
            for (FlowStep step : steps) {
                step.source = first;
            }
            // Replaces, rather than adds to, the steps from an earlier transit call.
            this.steps = steps;
            return this;
        }

        public PermissionFlow build() {
            Map<String, PermissionState> states = new HashMap<>();
            // The first state is indexed even when no step leads back to it.
            states.put(first.name, first);
            collect(steps, states);
            return new PermissionFlow(name, first, states);
        }

        private void collect(FlowStep[] steps, Map<String, PermissionState> states) {
            for (FlowStep step : steps) {
                // States with equal names overwrite each other, so the last one reached is the one
                // restoreState finds.
                states.put(step.target.name, step.target);
                // Recursion stops only at empty next arrays, so the steps must not lead back to
                // themselves through next.
                collect(step.next, states);
            }
        }
    }
}
