/*
 * Marks a controller method as a request handler, carrying its privileges, view chains and default
 * flag, read at runtime.
 */
package evvotix.mvc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface RequestHandler {
    String[] privs() default {};
    
    String[] view();
    
    String[] finalView() default {};
    
    boolean defaultHandler() default false;
}
