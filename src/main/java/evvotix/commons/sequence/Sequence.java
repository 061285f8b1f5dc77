package evvotix.commons.sequence;

import palio.PalioException;

/**
 * A number sequence kept in memory. It starts from getInitialValue() on first use (tried again on
 * the next call while that gives null) and hands out current+1, storing each value through
 * persistCurrentValue.
 */
public abstract class Sequence {

    private Long current;

    protected abstract Long getInitialValue();

    protected abstract void persistCurrentValue(Long value) throws PalioException;

    /**
     * The next value, or null when the initial value cannot be read.
     */
    public synchronized Long getNextValue() throws PalioException {
        // The assignment sits inside the test, so a null initial value is not kept and the next
        // call asks getInitialValue() again.
        if (current == null && (current = getInitialValue()) == null) return null;
        Long next = current + 1;
        // The value is stored before current moves on, so if persisting throws, current stays and
        // the same value is offered next time.
        persistCurrentValue(next);
        return current = next;
    }
}
