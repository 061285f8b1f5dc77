/*
 * Pairs a handler parameter's type with its @RequestParam annotation, which is null for parameters
 * without one.
 */
package palio.mvc;

import evvotix.mvc.annotations.RequestParam;

public class RequestParamData {

    private final Class<?> paramClass;
    
    private final RequestParam annotation;

    public RequestParamData(Class<?> paramClass, RequestParam annotation) {
        this.paramClass = paramClass;
        this.annotation = annotation;
    }

    public Class<?> getParamClass() {
        return paramClass;
    }

    public RequestParam getAnnotation() {
        return annotation;
    }
    
    public boolean isRequired() {
    	// Unannotated parameters count as optional; otherwise the annotation's required attribute
    	// decides.
    	if (getAnnotation() != null) return getAnnotation().required();
    	else return false;
    }
    
}
