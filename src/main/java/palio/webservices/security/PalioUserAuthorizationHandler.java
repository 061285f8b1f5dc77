/*
 * Authorizes a web-service login against the instance's users. It checks the password, reuses or
 * creates one session per user, makes that session current and, when privileges are required,
 * demands at least one of them. Session ids are cached per user in the WebServiceData, so later
 * requests from the same user reuse the session while it stays alive.
 */
package palio.webservices.security;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.pelements.PSession;
import palio.pelements.PUser;
import palio.webservices.WebServiceData;

public class PalioUserAuthorizationHandler extends UserAuthorizationHandler {
    
    public PalioUserAuthorizationHandler(Instance instance, WebServiceData webServiceData) {
        super(instance, webServiceData);
    }

    @Override
    public void authorize(String login, String password, String[] privs) {
        PUser user = null;
        try {
            user = instance.getUser(login);
        } catch (PalioException pe) {
            Logger.error(instance, "login/password authorization error: "
                    + "invalid user #" + login + "#", pe);
            // Unknown users and wrong passwords produce the same message, so the caller cannot
            // tell which check failed.
            throw new SecurityException("Invalid user name or password");
        }
        if (!user.checkPassword(password)) {
            Logger.error(instance, "login/password authorization error: "
                    + "invalid password for user #" + login + "#");
            throw new SecurityException("Invalid user name or password");
        }
        PSession session = getOrCreateSession(user);
        // The session is set on the Current that CurrentSetterInterceptor created for this
        // request.
        Instance.getCurrent().setSession(session);
        if (privs != null) {
            try {
                // Passes when the session holds any one of the names; e.g. ["read", "write"] is
                // satisfied by "read" alone.
                if (!session.hasOneOfPrivsNames(privs, (Long)null)) {
                    throw new SecurityException("Insufficient privileges");
                }
            } catch (PalioException pe) {
                throw new SecurityException("Error while checking privileges", pe);
            }
        }
    }
    
    private PSession getOrCreateSession(PUser user) {
        Long sessionId;
        try {
            // The first lookup runs without a lock. It is repeated under a lock on the service's
            // WebServiceData, so concurrent first requests from the same user create only one
            // session.
            PSession session = getActiveSession(user.getID());
            if (session == null) {
                synchronized (webServiceData) {
                    session = getActiveSession(user.getID());
                    if (session == null) {
                        sessionId = Instance.getCurrent().createSession(user);
                        session = instance.getSession(sessionId);
                        webServiceData.getSessions().put(user.getID(), sessionId);
                    }
                }
            }
            return session;
        } catch (PalioException pe) {
            throw new SecurityException("Unable to get/create session", pe);
        }
    }
    
    /**
     * Returns null when no session is stored or the stored one is gone or has expired.
     */
    private PSession getActiveSession(Long userId) throws PalioException {
        PSession session = null;
        Long sessionId = webServiceData.getSessions().get(userId);
        if (sessionId != null) {
            session = instance.getSession(sessionId);
            // A stored id whose session is missing or no longer alive counts as absent, so a new
            // session replaces that entry.
            if (session == null || !session.isAlive()) {
                session = null;
            }
        }
        return session;
    }
}
