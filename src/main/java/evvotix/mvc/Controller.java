/*
 * Routes a request to one annotated handler method of a subclass, calls it with values converted
 * from request parameters, then renders the chosen views. dispatchRequest ranks matching handlers
 * by their required-parameter count, falls back to the default handler, and hands the winner to
 * invokeRequestHandlerMethodAndGenerateView. That method checks privileges and seeds the view and
 * final-view chains from the annotation before the call, so the handler can change them. It then
 * renders every view in order. Both chains live in the current Instance's module data, not in
 * fields.
 */
package evvotix.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import evvotix.mvc.annotations.RequestHandler;

import palio.Groovy;
import palio.Instance;
import palio.PalioException;
import palio.modules.Palio;
import palio.modules.User;
import palio.mvc.MvcEngine;
import palio.mvc.MvcUtil;
import palio.mvc.RequestHandlerData;
import palio.mvc.RequestParamData;
import palio.security.InsufficientPrivilegesException;

public abstract class Controller {
    /**
     * When this parameter is present, only a handler whose method has this name can match.
     */
    public static final String REQUEST_HANDLER_PARAM = "requestHandler";

    /**
     * Filled once by getRequestHandlers; volatile so that its double-checked locking publishes the
     * finished list to other threads.
     */
    private volatile List<RequestHandlerData> requestHandlers = null;

    /**
     * Module-data keys for the regular view chain and for the final chain, which is rendered after
     * it.
     */
    private static final String PARAM_VIEW = "palio.mvc.Controller.view";
    private static final String PARAM_FINAL_VIEW = "palio.mvc.Controller.finalView";

    public static void run() throws PalioException {
        MvcEngine.getInstance().run();
    }

    /**
     * Arguments follow the handler's parameter order, and each one is converted by getParamValue
     * from its annotation's name and format.
     */
    private static Object[] prepareParamValues(RequestHandlerData requestHandler) {
        Object[] params = new Object[requestHandler.getParams().size()];
        int i = 0;
        for (RequestParamData param : requestHandler.getParams()) {
            if (param.getAnnotation() != null) {
                params[i] = getParamValue(param.getParamClass(), param.getAnnotation().name(), param.getAnnotation().format());
            } else {
                params[i] = null;  // parameters without annotation are passed as null
            }
            i++;
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    private static <T> T getParamValue(Class<T> paramType, String paramName, String format) {
        if (paramType == String.class) {
            Object value = Palio.getParam(paramName);
            return Palio.isNotNull(value).booleanValue() ? (T) value.toString() : null;
        } else if (paramType == Long.class) {
            return (T) Palio.getLongParam(paramName);
        } else if (paramType == Boolean.class) {
            return (T) Palio.getBooleanParam(paramName);
        } else if (paramType == Date.class) {
            return (T) Palio.getDateParam(paramName, format);
        } else if (paramType == Object.class) {
            return (T) Palio.getParam(paramName);
        } else if (paramType == Object[].class) {
            return (T) Palio.getParamTable(paramName);
        } else if (paramType == byte[].class) {
            return (T) Palio.getBinaryParam(paramName);
        } else {
            throw new IllegalArgumentException("param type: " + paramType.getName() + " is not supported");
        }
    }

    /**
     * Ambiguity or no match throws here rather than going to handleException.
     */
    public void dispatchRequest() {
        RequestHandlerData matchedRequestHandler = null;
        RequestHandlerData defaultRequestHandler = null;

        // Counts the handlers tied at the highest required-parameter count seen so far, and skips
        // a weaker one. Example: A needs 1, B needs 2, C needs 2, in that order. A gives 1, B
        // resets the count to 1, and C ties to make 2, so the request fails as ambiguous.
        int matchedRequestHandersNumber = 0;
        for (RequestHandlerData requestHandler : getRequestHandlers()) {
            // With several defaults the last one listed wins; defaults never take part in
            // matching.
            if (requestHandler.isDefaultHandler()) {
                defaultRequestHandler = requestHandler;
            } else if (isRequestHandlerMatched(requestHandler)) {
                if (matchedRequestHandler == null || requestHandler.getRequiredRequestParamsNumber() == matchedRequestHandler.getRequiredRequestParamsNumber()) {
                    matchedRequestHandler = requestHandler;
                    matchedRequestHandersNumber += 1;
                } else if (requestHandler.getRequiredRequestParamsNumber() > matchedRequestHandler.getRequiredRequestParamsNumber()) {
                    // a handler with more required params wins
                    matchedRequestHandler = requestHandler;
                    matchedRequestHandersNumber = 1;
                }
            }
        }

        if (matchedRequestHandersNumber > 1) {
            throw new RuntimeException("Many methods match to this request");
        } else if (matchedRequestHandler == null && defaultRequestHandler == null) {
            throw new RuntimeException("No default handler set or no method matches to this request");
        }

        // The default runs only if no non-default handler matched.
        invokeRequestHandlerMethodAndGenerateView(matchedRequestHandler != null ? matchedRequestHandler : defaultRequestHandler);
    }

    /**
     * Gets every exception raised after handler selection; exceptions thrown by the handler itself
     * arrive wrapped in InvocationTargetException by Method.invoke.
     */
    protected abstract void handleException(Exception ex);

    protected void invokeView(String view) throws PalioException {
        ((Palio) Groovy.module("palio")).object(view);
    }

    protected Object getParam(String name) {
        return Palio.getParam(name);
    }

    protected void setParam(String name, Object value) {
        Palio.setParam(name, value);
    }

    /**
     * Replaces the whole chain; calling it with no arguments leaves the chain empty.
     */
    protected final void setView(String... views) {
        List<String> chain = getViewChain();

        if (!chain.isEmpty()) {
            chain.clear();
        }

        for (String view : views) {
            chain.add(view);
        }
    }

    protected final void appendView(String view) {
        getViewChain().add(view);
    }

    protected final void setFinalView(String... views) {
        List<String> chain = getFinalViewChain();

        if (!chain.isEmpty()) {
            chain.clear();
        }

        for (String view : views) {
            chain.add(view);
        }
    }

    protected final void appendFinalView(String view) {
        getFinalViewChain().add(view);
    }

    /**
     * Returns the stored view list itself with the final views appended, so the stored chain keeps
     * them afterwards.
     */
    private List<String> getCompleteViewChain() {
        List<String> completeChain = getViewChain();
        completeChain.addAll(getFinalViewChain());
        return completeChain;
    }

    private void invokeCompleteViewChain() throws PalioException {
        for (String view : getCompleteViewChain()) {
            invokeView(view);
        }
    }

    /**
     * Creates and stores an empty list on first use, so later calls share the same list.
     */
    @SuppressWarnings("unchecked")
    private List<String> getOrCreateContextParamList(String name) {
        List<String> list = (List<String>) Instance.getCurrent().getModuleData(name);

        if (list == null) {
            list = new ArrayList<String>();
            Instance.getCurrent().setModuleData(name, list);
        }

        return list;
    }

    private List<String> getViewChain() {
        return getOrCreateContextParamList(PARAM_VIEW);
    }

    private List<String> getFinalViewChain() {
        return getOrCreateContextParamList(PARAM_FINAL_VIEW);
    }

    private List<RequestHandlerData> getRequestHandlers() {
        if (requestHandlers == null) {
            synchronized (this) {
                if (requestHandlers == null) {
                    requestHandlers = MvcUtil.getRequestHandlers(getClass());
                }
            }
        }
        return requestHandlers;
    }

    /**
     * Without a requestHandler parameter, a handler declaring no parameters never matches, so it
     * can only be reached by name or as the default.
     */
    private boolean isRequestHandlerMatched(RequestHandlerData requestHandler) {
        String requestHandlerName = (String) Palio.getParam(REQUEST_HANDLER_PARAM);
        if (Palio.isNotNull(requestHandlerName)) {
            if (!requestHandlerName.equals(requestHandler.getMethod().getName())) {
                return false;
            }
        } else if (requestHandler.getParams().isEmpty()) {
            return false;
        }

        for (RequestParamData param : requestHandler.getParams()) {
            if (!isRequestParamMatched(param)) {
                return false;
            }
        }

        return true;
    }

    private boolean isRequestParamMatched(RequestParamData param) {
        // A parameter without the annotation is not required and matches any request.
        if (param.getAnnotation() == null) {
            return true;
        }
        // The value is read through the overridable getParam, while getParamValue always reads
        // Palio directly.
        Object value = getParam(param.getAnnotation().name());

        if (param.isRequired() && Palio.isNull(value)) {
            return false;
        }

        // A non-empty annotation value needs an exact equals match; for example, value "save"
        // matches only the request value "save".
        if (!"".equals(param.getAnnotation().value()) && !param.getAnnotation().value().equals(value)) {
            return false;
        }

        return true;
    }

    private void invokeRequestHandlerMethodAndGenerateView(RequestHandlerData requestHandler) {
        try {
            RequestHandler requestHandlerAnnotation = requestHandler.getAnnotation();
            // Privileges are checked before the handler method or any view runs.
            if (!hasUserOneOfPrivs(requestHandlerAnnotation.privs())) {
                throw new InsufficientPrivilegesException(((User) Groovy.module("user")).userID(), Arrays.asList(requestHandlerAnnotation.privs()));
            }
            
            setView(requestHandlerAnnotation.view());
            setFinalView(requestHandlerAnnotation.finalView());
            requestHandler.getMethod().invoke(this, prepareParamValues(requestHandler));
            invokeCompleteViewChain();
        } catch (Exception ex) {
            handleException(ex);
        }
    }
    
    /**
     * Allows access when no privileges are listed or when the user holds any one of them in the
     * current region; a PalioException counts as denial.
     */
    private static boolean hasUserOneOfPrivs(String[] privs) {
        if (privs.length == 0) {
            return true;
        }
        
        User user = (User) Groovy.module("user");
        try {
            for (String priv : privs) {
                if (user.hasPriv(priv, user.getRegionID())) {
                    return true;
                }
            }
            return false;
        } catch (PalioException ex) {
            return false;
        }
    }
}
