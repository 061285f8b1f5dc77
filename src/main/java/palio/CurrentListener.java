package palio;

import palio.pelements.PObject;

/** Follows the execution of one {@link Current}: its start, each object run and its end. */
public interface CurrentListener {

    /**
     * This is called once per Current, before any of its objects run.
     */
    void executionStarted();

    void willExecuteObject(PObject object);

    void executionFinished();
}
