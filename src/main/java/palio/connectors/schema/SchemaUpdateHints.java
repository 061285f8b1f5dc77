package palio.connectors.schema;

/**
 * Hints a script factory may give for an update from an older version. No hints are defined:
 * every factory returns null, and updates add only what is missing.
 */
public class SchemaUpdateHints {
}
