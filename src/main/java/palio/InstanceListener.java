package palio;

/** Receives the events of an instance (see {@link Instance#addInstanceListener}). */
public interface InstanceListener {

    /**
     * May throw PalioException; the interface leaves handling of that failure to the caller.
     */
    void handleInstanceEvent(InstanceEvent event) throws PalioException;
}
