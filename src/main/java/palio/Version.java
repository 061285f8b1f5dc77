package palio;

/** Versions of the server and of the database layout it needs. */
public class Version {

    private static final String VERSION = "7.4.0";

    public static String getPublicVersion() {
        return VERSION;
    }

    public static String getSpecificationVersion() {
        return "7.4";
    }

    /**
     * Taken from the jar manifest; VERSION when the package has no implementation version.
     */
    public static String getImplementationVersion() {
        Package pkg = Version.class.getPackage();
        String implementation = pkg == null ? null : pkg.getImplementationVersion();
        return implementation == null ? VERSION : implementation;
    }

    /** The database version this server creates and upgrades to. */
    public static String getRequiredDatabaseVersion() {
        // Tied to VERSION, so changing the server version also changes the database version it
        // requires.
        return VERSION;
    }
}
