package evvotix.mvc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a parameter of a {@link RequestHandler} method to the request parameter of that name. A
 * required parameter must be present (not empty) for the handler to match; a non-empty value
 * must equal the request parameter. A Date parameter is read with format (the instance's date
 * format when empty).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface RequestParam {
    String name();

    // Empty means any value matches; otherwise the request parameter must equal it.
    String value() default "";

    boolean required() default true;

    // Empty uses the instance's date format; this is read only for Date parameters.
    String format() default "";
}
