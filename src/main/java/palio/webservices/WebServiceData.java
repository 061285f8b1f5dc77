package palio.webservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.Endpoint;

/**
 * One web service of an instance, from its configuration: the service class (a Groovy or Java
 * class with @WebService), its parameters and its WS-Security in/out parameters (each map may be
 * null); once published, its endpoint, and the session opened for each user it authorized.
 */
public class WebServiceData {

    private final String serviceClassName;

    /**
     * The maps are kept as given, not copied; any of them may be null.
     */
    private final Map<String, String> params, securityInParams, securityOutParams;

    /**
     * Concurrent, since requests add and read sessions at once; ConcurrentHashMap rejects null
     * keys and values.
     */
    private final Map<Long, Long> sessions = new ConcurrentHashMap<Long, Long>();

    /**
     * Volatile, so an endpoint set on publishing is seen by other threads; it is null until then.
     */
    private volatile Endpoint endpoint;

    public WebServiceData(String serviceClassName, Map<String, String> params, Map<String, String> securityInParams, Map<String, String> securityOutParams) {
        this.serviceClassName = serviceClassName;
        this.params = params;
        this.securityInParams = securityInParams;
        this.securityOutParams = securityOutParams;
    }

    public String getServiceClassName() {
        return serviceClassName;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getSecurityInParams() {
        return securityInParams;
    }

    public Map<String, String> getSecurityOutParams() {
        return securityOutParams;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    /** User ID -> the ID of the session opened for that user. */
    public Map<Long, Long> getSessions() {
        return sessions;
    }
}
