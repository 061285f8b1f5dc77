package evvotix.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/** Describes a parameter of a module method: what its value means and the language it is written in. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PalioParam {
    /**
     * Both attributes default to NONE, so an unannotated parameter claims no meaning and no
     * language.
     */
    PalioParamMeaning meaning() default PalioParamMeaning.NONE;

    PalioParamLanguage language() default PalioParamLanguage.NONE;
}
