// Stand-in for torn.omea.framework.core.OmeaObjectId of the torn omea framework (no registry serves it).
package torn.omea.framework.core;

/**
 * The identity of a designer object: the pool it belongs to, and a key within it.
 */
public interface OmeaObjectId {

    OmeaPool getPool();
}
