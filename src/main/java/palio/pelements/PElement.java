package palio.pelements;

import java.io.Serializable;

/**
 * An element of an instance's repository (page, object, media, role, privilege, user, ...): it is
 * cached by its ID and may travel between nodes, so it is serializable.
 */
public interface PElement extends Serializable {

    /** The element's ID (the ID column of its table). */
    Long getID();
}
