package palio;

/** The instance reached a new life cycle state; for RUNNING the event type is INSTANCE_STARTED. */
public class InstanceLifeCycleStateChangeEvent extends InstanceEvent {

    private final InstanceLifeCycleState state;

    public InstanceLifeCycleStateChangeEvent(Instance instance, InstanceLifeCycleState state) {
        // RUNNING is reported as INSTANCE_STARTED, so listeners can react to a start without
        // checking the state.
        super(instance, state == InstanceLifeCycleState.RUNNING ? Type.INSTANCE_STARTED : Type.STATE_CHANGED);
        this.state = state;
    }

    public InstanceLifeCycleState getState() {
        return state;
    }
}
