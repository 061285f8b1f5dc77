/*
 * Holds one handler method together with its @RequestHandler annotation and its parameter
 * descriptions. At construction it counts how many of those parameters are marked required.
 */
package palio.mvc;

import java.lang.reflect.Method;
import java.util.List;

import evvotix.mvc.annotations.RequestHandler;

public class RequestHandlerData {

    private final Method method;
    private final RequestHandler annotation;
    private final List<RequestParamData> params;
    private final int numberOfRequiredRequestParams;

    public RequestHandlerData(Method method,
                      RequestHandler annotation,
                      List<RequestParamData> params) {
        this.method = method;
        this.annotation = annotation;
        this.params = params;
        // Counted once, so changes made later to the params list are not reflected in the count.
        int i = 0;
        for (RequestParamData requestParam : params) {
            if (requestParam.isRequired()) i++;
        }
        this.numberOfRequiredRequestParams = i;
    }

    public Method getMethod() {
        return method;
    }

    public RequestHandler getAnnotation() {
        return annotation;
    }

    public List<RequestParamData> getParams() {
        return params;
    }
    
    public boolean isDefaultHandler() {
    	// Requires a non-null annotation; returns its defaultHandler attribute.
    	return getAnnotation().defaultHandler();
    }
    
    public int getRequiredRequestParamsNumber() {
    	return numberOfRequiredRequestParams;
    }
}
