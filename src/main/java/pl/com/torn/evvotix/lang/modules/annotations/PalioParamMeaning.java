package pl.com.torn.evvotix.lang.modules.annotations;

/** What the value of a module parameter or result stands for. */
public enum PalioParamMeaning {
    /**
     * NONE marks a value with no specific meaning.
     */
    NONE, CONNECTOR_NAME, MEDIA_CODE, MEDIA_ID, MIME_TYPE, OBJECT_ID, PAGE_CODE, PAGE_ID, PRIV_CODE, PRIV_ID, ROLE_ID, ROLE_NAME
}
