package evvotix.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/** Describes a module method: what its result means, and whether the same arguments always give the same result. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PalioMethod {
    /**
     * Defaults to NONE when the result is left undescribed.
     */
    PalioParamMeaning meaning() default PalioParamMeaning.NONE;

    /**
     * Defaults to false: a method counts as unpredictable unless marked.
     */
    boolean predictable() default false;
}
