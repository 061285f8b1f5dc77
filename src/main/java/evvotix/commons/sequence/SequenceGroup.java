package evvotix.commons.sequence;

import java.util.HashMap;
import java.util.Map;

/**
 * The sequences of one owner by name, each made once by the factory on first request.
 */
public class SequenceGroup {

    private final SequenceFactory factory;
    private final Map<String, Sequence> sequences = new HashMap<String, Sequence>();

    public SequenceGroup(SequenceFactory factory) {
        this.factory = factory;
    }

    /**
     * This is synchronized so two first requests for one name cannot make two sequences.
     */
    public synchronized Sequence getSequence(String name) {
        Sequence sequence = sequences.get(name);
        // A null from the factory is stored but reads back as missing, so the factory is asked
        // again next time.
        if (sequence == null) sequences.put(name, sequence = factory.createSequence(name));
        return sequence;
    }
}
