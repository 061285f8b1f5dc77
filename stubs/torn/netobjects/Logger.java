// Stand-in for torn.netobjects.Logger of the torn netobjects library (no registry serves it).
package torn.netobjects;

/**
 * Receives the messages and errors of a netobjects client or server.
 */
public interface Logger {

    void log(Throwable e);

    void log(String msg);
}
