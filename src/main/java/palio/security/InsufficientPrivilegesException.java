package palio.security;

import java.util.List;

import palio.PalioException;

/** The session's user (null without a session) holds none of the privileges an action needs (code 403). */
public class InsufficientPrivilegesException extends PalioException {

    private static final long serialVersionUID = 1L;

    public InsufficientPrivilegesException(Long userID, List<String> privs) {
        // A null user ID (no session) appears as "null" in the message.
        super(403, "Insufficient privileges: user " + userID + " has none of " + privs);
    }
}
