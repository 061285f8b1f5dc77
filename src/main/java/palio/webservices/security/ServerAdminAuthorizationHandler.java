/*
 * Accepts a web-service login only when the server accepts the username and password as an
 * administrator. The requested privileges and the instance are not consulted, and a refusal or a
 * server error becomes a SecurityException.
 */
package palio.webservices.security;

import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.webservices.WebServiceData;

public class ServerAdminAuthorizationHandler extends UserAuthorizationHandler {
    
    public ServerAdminAuthorizationHandler(Instance instance, WebServiceData webServiceData) {
        super(instance, webServiceData);
    }

    @Override
    public void authorize(String username, String password, String[] privs) {
        try {
            if (!PalioServer.authorizeAdmin(username, password)) {
                throw new SecurityException("Invalid user name or password");
            }
        } catch (PalioException pe) {
            throw new SecurityException(pe);
        }
    }
}
