/*
 * Declares start, stop, commit and rollback calls for a dedicated connection, each may throw
 * PalioException.
 */
package palio.connectors;

public interface DedicatedConnectionSupport {
    void dedicatedStart() throws palio.PalioException;
    void dedicatedStop() throws palio.PalioException;
    void dedicatedCommit() throws palio.PalioException;
    void dedicatedRollback() throws palio.PalioException;
}
