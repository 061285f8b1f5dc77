package palio.webservices.security;

import palio.Instance;
import palio.webservices.WebServiceData;

/**
 * Subclasses need a public (Instance, WebServiceData) constructor, because the security handler
 * creates them by reflection.
 */
public abstract class UserAuthorizationHandler {

    protected final Instance instance;
    protected final WebServiceData webServiceData;

    public UserAuthorizationHandler(Instance instance, WebServiceData webServiceData) {
        this.instance = instance;
        this.webServiceData = webServiceData;
    }

    /**
     * Authorizes the given user. The implementation must throw SecurityException if
     * authorization fails.
     *
     * @param login user login
     * @param password user password
     * @param privs required privileges, may be null
     */
    public abstract void authorize(String login, String password, String[] privs);
}
