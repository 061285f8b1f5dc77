package evvotix.commons.sequence;

/**
 * Makes the sequence of a given name for a SequenceGroup.
 */
public interface SequenceFactory {

    /**
     * Each SequenceGroup calls this under its lock when a name is first asked for.
     */
    Sequence createSequence(String name);
}
