package palio.connectors;

import java.util.Properties;

import palio.PalioException;

/**
 * The connector named "palio" of an instance: the repository of pages, objects, media, users and
 * sessions (BasicPalioConnectable) reached with plain SQL as well (SQLConnectable), which also
 * creates and upgrades its own tables.
 */
public interface PalioConnectable extends BasicPalioConnectable, SQLConnectable {

    /**
     * Creates the repository tables on an empty database, or upgrades them to the version this
     * program needs. The properties are those read by loadConfig().
     */
    void updateDatabase(Properties configProperties) throws PalioException;
}
