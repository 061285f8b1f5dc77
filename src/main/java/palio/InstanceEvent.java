package palio;

import palio.pelements.PElement;

/** Something that happened to an instance, passed to its {@link InstanceListener}s. */
public class InstanceEvent {

    /**
     * ElementByCodeCache clears its codes on REFRESH and ELEMENT_CHANGED only.
     */
    public enum Type {
        /** The caches were cleared (code may have changed). */
        REFRESH,
        /** One page or object changed; {@link InstanceEvent#getElement()} is it. */
        ELEMENT_CHANGED,
        /** The instance changed its life cycle state (other than to RUNNING). */
        STATE_CHANGED,
        /** The instance reached the RUNNING state. */
        INSTANCE_STARTED
    }

    private final Instance instance;

    private final Type type;

    /**
     * This is null for events made with the two-argument constructor.
     */
    private final PElement element;

    public InstanceEvent(Instance instance, Type type) {
        this(instance, type, null);
    }

    public InstanceEvent(Instance instance, Type type, PElement element) {
        this.instance = instance;
        this.type = type;
        this.element = element;
    }

    public Type getEventType() {
        return type;
    }

    public Instance getInstance() {
        return instance;
    }

    public PElement getElement() {
        return element;
    }
}
