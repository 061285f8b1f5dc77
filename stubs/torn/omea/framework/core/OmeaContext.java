// Stand-in for torn.omea.framework.core.OmeaContext of the torn omea framework (no registry serves it).
package torn.omea.framework.core;

/**
 * A source of designer objects; its listeners hear when it opens, closes and commits.
 */
public interface OmeaContext {

    void addContextListener(ContextListener listener);
}
