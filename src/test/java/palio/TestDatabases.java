package palio;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Assume;

/**
 * The PostgreSQL and MariaDB tests need the servers that .ci/databases.sh starts. They run under
 * CI (CI set) or when PALIO_DB_TESTS is set, and are skipped otherwise.
 */
public class TestDatabases {

    public static final String POSTGRESQL_URL = "jdbc:postgresql://127.0.0.1/palio";

    private static boolean enabled() {
        // Either variable enables the tests, whatever its value.
        return System.getenv("CI") != null || System.getenv("PALIO_DB_TESTS") != null;
    }

    public static void assume() {
        Assume.assumeTrue("PostgreSQL/MariaDB tests: set CI or PALIO_DB_TESTS", enabled());
    }

    /** The instance "pg" whose palio database is PostgreSQL, emptied first; nothing when the tests are off. */
    static String postgreSQLInstance() {
        // When the tests are off, the empty string adds no instance to the configuration.
        if (!enabled())
            return "";
        try (Connection connection = DriverManager.getConnection(POSTGRESQL_URL, "palio", "palio"); Statement statement = connection.createStatement()) {
            // Dropping and recreating the public schema empties the database, so "pg" creates its
            // tables again on every run.
            statement.execute("drop schema public cascade");
            statement.execute("create schema public");
        } catch (Exception ex) {
            // A failure here stops the server configuration from being built, so no test runs
            // against a half-ready database.
            throw new IllegalStateException("PostgreSQL is not ready (bash .ci/databases.sh)", ex);
        }
        return "<instance name='pg' language='en' sessionCookies='false'><connector name='palio' url='" + POSTGRESQL_URL + "'>"
                + "<property name='user' value='palio'/><property name='password' value='palio'/></connector></instance>";
    }
}
