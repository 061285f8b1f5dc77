package palio.connectors.schema;

/** Kinds of table constraints that the generators add. */
public enum ConstraintType {
    /**
     * AutomaticScriptGenerator passes only PrimaryKey. Unique keys go through
     * alterTableAddUniqueKey.
     */
    PrimaryKey, ForeingKey, Unique
}
