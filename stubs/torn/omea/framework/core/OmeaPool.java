// Stand-in for the pool type of the torn omea framework (no registry serves it).
package torn.omea.framework.core;

/**
 * A named group of designer objects of one kind (for example "globals").
 */
public interface OmeaPool {

    String getId();
}
