/*
 * Publishes an instance's Groovy service classes as CXF JAX-WS endpoints at
 * "/instanceName/serviceName". Each endpoint can have MTOM and WS-Security interceptors, built
 * from the maps in WebServiceData, and the endpoint is stored back there so it can be stopped or
 * replaced later. Every publishing path first makes the instance the current one. Each incoming
 * request is then bound to its instance by CurrentSetterInterceptor. UsernameToken logins go
 * through HandlerUsernameTokenValidator and then InSecurityHandler, which hands the name and
 * password to a pluggable UserAuthorizationHandler.
 */
package palio.webservices;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.ws.Endpoint;
import javax.xml.ws.soap.SOAPBinding;

import groovy.lang.GroovyObject;

import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.jaxws.support.JaxWsServiceFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.message.token.UsernameToken;
import org.apache.wss4j.dom.validate.UsernameTokenValidator;

import palio.Current;
import palio.Groovy;
import palio.Instance;
import palio.Logger;
import palio.webservices.security.UserAuthorizationHandler;

public class WebServicesEngine {
    
    /**
     * A null service list publishes nothing. The current context is set once, before the loop, so
     * every service is loaded with this instance current.
     */
    static void publishInstanceWebServices(Instance instance) {
        List<WebServiceData> webServicesData = instance.getWebServicesData();
        if (webServicesData != null) {
            setCurrent(instance);
            for (WebServiceData webServiceData : webServicesData) {
                publishInstanceWebService(instance, webServiceData);
            }
        }
    }

    static void republishInstanceWebServices(Instance instance) {
        List<WebServiceData> webServicesData = instance.getWebServicesData();
        if (webServicesData != null) {
            setCurrent(instance);
            for (WebServiceData webServiceData : webServicesData) {
                republishInstanceWebService(instance, webServiceData);
            }
        }
    }
    
    /**
     * Unpublishing first keeps the old endpoint from holding the same address when the new one is
     * published.
     */
    public static void republishInstanceWebService(Instance instance,
            WebServiceData webServiceData) {
        setCurrent(instance);
        unpublishInstanceWebService(webServiceData);
        publishInstanceWebService(instance, webServiceData);
    }
    
    public static void unpublishInstanceWebService(WebServiceData webServiceData) {
        Endpoint endpoint = webServiceData.getEndpoint();
        // Only a published endpoint is stopped and cleared. An endpoint that is not published
        // stays in the WebServiceData.
        if ((endpoint != null) && endpoint.isPublished()) {
            endpoint.stop();
            webServiceData.setEndpoint(null);
        }
    }
    
    /**
     * Any failure is recorded in the instance's user information and logged but not rethrown, so
     * one bad service does not stop the rest of a publish loop; the endpoint is then left unset.
     */
    public static void publishInstanceWebService(final Instance instance,
            WebServiceData webServiceData) {
        setCurrent(instance);
        try {
            Class<?> clazz = Groovy.getClass(webServiceData.getServiceClassName());
            
            WebService webServiceAnnotation = 
                clazz.getAnnotation(WebService.class);
            if (webServiceAnnotation == null) {
                String msg =  "Service cannot be published."
                    + " WebService annotation is required in a class: "
                    + clazz.getName();
                Logger.fatal(instance, msg);
                throw new RuntimeException("WebService annotation is required in a class "
                    + clazz.getName());
            }
            String serviceName = webServiceAnnotation.serviceName();
            // Example: class OrderApi with no serviceName in its annotation, in instance "shop",
            // gives "OrderApiService" and the address "/shop/OrderApiService".
            if ((serviceName == null) || serviceName.equals("")) {
                serviceName = clazz.getSimpleName() + "Service";
            }
            String endpointAddress = "/" + instance.getName() + "/" + serviceName;
            // The service class needs a public no-argument constructor; otherwise getConstructor
            // throws and the catch below reports the error.
            EndpointImpl endpoint = new EndpointImpl(clazz.getConstructor().newInstance());
            // The GroovyObject methods a Groovy class declares (getMetaClass...) are no operations.
            endpoint.setServiceFactory(new JaxWsServiceFactoryBean() {
                @Override
                protected boolean isValidMethod(Method method) {
                    try {
                        // Only classes that implement GroovyObject are checked. getMethod throws
                        // for any signature that GroovyObject lacks, so ordinary service methods
                        // fall through to the default test.
                        if (GroovyObject.class.isAssignableFrom(method.getDeclaringClass())) {
                            GroovyObject.class.getMethod(method.getName(), method.getParameterTypes());
                            return false;
                        }
                    } catch (NoSuchMethodException notGroovyObjects) {
                    }
                    return super.isValidMethod(method);
                }
            });
            endpoint.publish(endpointAddress);

            Map<String, String> params = webServiceData.getParams();
            if (params != null) {
                String paramValue = params.get("enableMTOM");
                // Boolean.valueOf gives false for null or any text other than "true" in any letter
                // case, so MTOM stays off unless it is set explicitly.
                if (Boolean.valueOf(paramValue)) {
                    SOAPBinding binding = (SOAPBinding)endpoint.getBinding();
                    binding.setMTOMEnabled(true);
                }
            }
            
            // Each request on this endpoint then runs with this instance as the current one.
            endpoint.getServer().getEndpoint().getInInterceptors().add(
                new CurrentSetterInterceptor(instance));
            
            Map<String, String> inSecurityParams = webServiceData.getSecurityInParams();
            // A missing or empty map adds no inbound security at all.
            if ((inSecurityParams != null) && (inSecurityParams.size() > 0)) {
                Map<String, Object> inProps = new HashMap<String, Object>();
                // Every configured entry is copied into the WSS4J properties unchanged, including
                // the handler's own keys such as "privs".
                for (Map.Entry<String, String> entry : inSecurityParams.entrySet()) {
                    inProps.put(entry.getKey(), entry.getValue());
                }
                String action = inSecurityParams.get("action");
                // A substring test, so an action list such as "Timestamp UsernameToken" also
                // selects the plaintext password type.
                if ((action != null) && action.contains("UsernameToken")) {
                    inProps.put("passwordType",
                        "http://docs.oasis-open.org/wss/2004/01/oasis-200401" +
                        "-wss-username-token-profile-1.0#PasswordText");
                }
                inProps.put("passwordCallbackRef", new InSecurityHandler(instance,
                    webServiceData));
                // Replaces the default username-token validator, so a plaintext password is
                // checked by the callback handler rather than compared with a stored one.
                inProps.put(WSS4JInInterceptor.VALIDATOR_MAP, Collections.singletonMap(
                    WSConstants.USERNAME_TOKEN, new HandlerUsernameTokenValidator()));
                endpoint.getServer().getEndpoint().getInInterceptors().add(
                    new WSS4JInInterceptor(inProps));
            }

            Map<String, String> outSecurityParams = webServiceData.getSecurityOutParams();
            // As on the inbound side, no outbound interceptor is added without parameters.
            if ((outSecurityParams != null) && (outSecurityParams.size() > 0)) {
                Map<String, Object> outProps = new HashMap<String, Object>();
                for (Map.Entry<String, String> entry : outSecurityParams.entrySet()) {
                    outProps.put(entry.getKey(), entry.getValue());
                }
                outProps.put("passwordCallbackRef", new OutSecurityHandler(
                    webServiceData));
                endpoint.getServer().getEndpoint().getOutInterceptors().add(
                    new WSS4JOutInterceptor(outProps));
            }
            // Reached only when every step above succeeded.
            webServiceData.setEndpoint(endpoint);
        } catch (Exception ex) {
            Instance.userInformation.get(instance.getName()).addError(
              "Error while publishing service: " + webServiceData.getServiceClassName(), ex);
            Logger.fatal(instance, "Error while publishing service: "
                 + webServiceData.getServiceClassName(), ex);
        }
    }
    
    /**
     * A new Current is created only when there is none or it belongs to another instance;
     * otherwise the existing one, and anything it holds, is kept.
     */
    private static void setCurrent(Instance instance) {
        Current current = Instance.getCurrent();
        if ((current == null) || (instance != current.getInstance())) {
            Instance.setCurrent(new Current(instance));
        }
    }

    private static class InSecurityHandler implements CallbackHandler {
        
        private final Instance instance;
        private final WebServiceData webServiceData;
        
        public InSecurityHandler(Instance instance, WebServiceData webServiceData) {
            this.instance = instance;
            this.webServiceData = webServiceData;
        }
        
        /**
         * Only the first callback is examined. With no inbound parameters, or with a usage not
         * listed below, no password is set.
         */
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            WSPasswordCallback pc = (WSPasswordCallback)callbacks[0];
            Map<String, String> securityInParams = webServiceData.getSecurityInParams(); 
            if (securityInParams == null) {
                return;
            }
            // usage 1: private key password; usage 5: username token to be verified
            switch (pc.getUsage()) {
                case WSPasswordCallback.DECRYPT:
                    pc.setPassword(securityInParams.get("privateKeyPassword"));
                    break;
                case 5:
                    // Privileges are separated by single spaces, so "read write" gives ["read",
                    // "write"]. A missing or blank value leaves the array null, which the handler
                    // treats as no privilege check.
                    String privs = securityInParams.get("privs");
                    String[] privsArray = null;
                    if ((privs != null) && !privs.trim().isEmpty()) {
                        privsArray = privs.split(" ");
                    }
                    String authorizationHandlerClassName = 
                        securityInParams.get("authorizationHandlerClass");
                    // Without a configured class, logins are checked against the instance's own
                    // users.
                    if (authorizationHandlerClassName == null) {
                        authorizationHandlerClassName =
                            "palio.webservices.security.PalioUserAuthorizationHandler";
                    }
                    try {
                        // The class must have a constructor taking (Instance, WebServiceData). Any
                        // failure, including a refusal by authorize, is rethrown as a
                        // SecurityException, which the validator turns into an authentication
                        // failure.
                        Class<? extends UserAuthorizationHandler> authorizationHandlerClass =
                            (Class<? extends UserAuthorizationHandler>)Class.forName(
                                authorizationHandlerClassName);
                        UserAuthorizationHandler authorizationHandler =
                            authorizationHandlerClass.getConstructor(Instance.class,
                                WebServiceData.class).newInstance(instance, webServiceData);
                        authorizationHandler.authorize(pc.getIdentifier(), pc.getPassword(),
                            privsArray);
                    } catch (Exception ex) {
                        throw new SecurityException(ex);
                    }
                    break;
            }
        }
    }

    /**
     * Hands a plaintext UsernameToken's name and password to the callback handler with usage 5
     * (WSS4J 2 would ask the handler for a stored password instead); its refusal fails the login.
     */
    private static class HandlerUsernameTokenValidator extends UsernameTokenValidator {

        /**
         * Any exception from the handler, such as the SecurityException from InSecurityHandler,
         * becomes FAILED_AUTHENTICATION.
         */
        @Override
        protected void verifyPlaintextPassword(UsernameToken token, RequestData data)
                throws WSSecurityException {
            try {
                data.getCallbackHandler().handle(new Callback[] {new WSPasswordCallback(
                    token.getName(), token.getPassword(), token.getPasswordType(), 5)});
            } catch (Exception ex) {
                throw new WSSecurityException(WSSecurityException.ErrorCode.FAILED_AUTHENTICATION, ex);
            }
        }
    }

    private static class OutSecurityHandler implements CallbackHandler {
        
        private final WebServiceData webServiceData;
        
        public OutSecurityHandler(WebServiceData webServiceData) {
            this.webServiceData = webServiceData;
        }
        
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            WSPasswordCallback pc = (WSPasswordCallback)callbacks[0];
            Map<String, String> securityOutParams = webServiceData.getSecurityOutParams(); 
            if (securityOutParams == null) {
                return;
            }
            String action = securityOutParams.get("action");
            // The action entry must be present whenever outbound parameters are set. Signing needs
            // the private key; encrypting uses the client's certificate.
            if (action.contains("Signature")) {
                pc.setPassword(securityOutParams.get("privateKeyPassword"));
            }
        }
    }

    /**
     * Runs in CXF's "receive" phase, the first inbound phase. The current instance is therefore
     * set before the WS-Security interceptor and the service method run, and authorization
     * handlers can store their session on it.
     */
    private static class CurrentSetterInterceptor extends
            AbstractPhaseInterceptor<Message> {
        
        private final Instance instance;
        
        public CurrentSetterInterceptor(Instance instance) {
            super("receive");
            this.instance = instance;
        }

        public void handleMessage(Message message) {
            // Each message gets a fresh Current, so nothing set while handling an earlier request
            // carries over.
            Instance.setCurrent(new Current(instance));
        }
    }
}
