/*
 * Reads controller classes by reflection. Each public method carrying @RequestHandler becomes a
 * RequestHandlerData. Each of its parameters becomes a RequestParamData built from the parameter's
 * @RequestParam annotation, or from null when it has none.
 */
package palio.mvc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import evvotix.mvc.Controller;
import evvotix.mvc.annotations.RequestHandler;
import evvotix.mvc.annotations.RequestParam;

public class MvcUtil {
    
    public static List<RequestHandlerData> getRequestHandlers(Class<? extends Controller> controllerClass) {
        List<RequestHandlerData> requestHandlers = new ArrayList<RequestHandlerData>();
        // getMethods covers public methods only, inherited ones included, in no guaranteed order.
        for (Method method : controllerClass.getMethods()) {
            if (method.isAnnotationPresent(RequestHandler.class)) {
                RequestHandlerData requestHandlerData = new RequestHandlerData(method, method.getAnnotation(RequestHandler.class), getRequestParams(method));
                
                requestHandlers.add(requestHandlerData);
            }
        }
        
        return requestHandlers;
    }
    
    public static List<RequestParamData> getRequestParams(Method method) {
        Class<?>[] paramTypes = method.getParameterTypes();
        List<RequestParamData> params = new ArrayList<RequestParamData>(paramTypes.length);
        for (int i = 0; i < paramTypes.length; i++) {
        	boolean requestParameterAnnotationFound = false;
            // getParameterAnnotations is indexed like getParameterTypes, so i pairs each parameter
            // type with its own annotations.
            for (Annotation annotation : method.getParameterAnnotations()[i]) {
                if (annotation instanceof RequestParam) {
                    params.add(new RequestParamData(paramTypes[i], (RequestParam) annotation));
                    requestParameterAnnotationFound = true;
                }
            }
            // Unannotated parameters still get an entry, keeping list positions equal to parameter
            // positions.
            if (!requestParameterAnnotationFound) params.add(new RequestParamData(paramTypes[i], null));
        }
    	
    	return params;
    }

}
