package palio;

/** The states an instance goes through, in this order. */
public enum InstanceLifeCycleState {
    CREATING, CONFIGURED, DATABASE, READY, RUNNING;

    /**
     * Compares by declaration order, so reordering the constants changes every comparison.
     */
    public boolean isEqualOrHigherThan(InstanceLifeCycleState state) {
        return ordinal() >= state.ordinal();
    }
}
