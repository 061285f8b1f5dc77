package palio.services.portal.agents;

/**
 * The metadata of the objects kept by the versioner (the designer's versioned objects); an
 * instance's versioner source context (Instance.getVersionerSource) holds objects of it.
 */
public final class VersionerMetaData {

    private static final VersionerMetaData INSTANCE = new VersionerMetaData();

    /**
     * The private constructor keeps INSTANCE the only object of this class; toString gives a fixed
     * name.
     */
    private VersionerMetaData() {
    }

    public static VersionerMetaData getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "VersionerMetaData";
    }
}
