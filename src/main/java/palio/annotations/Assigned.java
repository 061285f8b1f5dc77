package palio.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Assigns a mapping class (a JPA-mapping object) to the Hibernate connectors that map it, by connector name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Assigned {

    /**
     * The names of the connectors; one class may be mapped by several.
     */
    String[] connector();
}
