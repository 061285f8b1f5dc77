package pl.com.torn.evvotix.lang.modules.annotations;

/** The language a module parameter's text is written in. */
public enum PalioParamLanguage {
    /**
     * NONE marks text with no particular language.
     */
    NONE, HTML
}
