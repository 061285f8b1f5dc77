package palio.connectors;

import java.util.HashSet;
import java.util.Set;

import palio.Logger;
import palio.PalioException;

/**
 * Class to manage transactions on {@link SQLConnectable}s. The class
 * keeps transactions on DB connectors via {@link DedicatedConnectionSupport}
 * and automatically handle multiple transactions. For correct using the class
 * is needed to use next steps after connectors instantiation:
 * <ul>
 * 	<li>prepare connectors</li>
 * 	<li>get/create transaction using {@link #start()}</li>
 * 	<li>execute code which needs transaction</li>
 * 	<li>rollback or commit transaction using {@link #commit()} or {@link #rollback()}</li>
 * 	<li>close transaction using {@link #stop()}</li> 
 * </ul>
 * The transactions can starts at any point and nests of transactions are
 * automatically handled internally by the class.
 */
public class SQLTransaction {
	/**
	 * One transaction per thread, so nesting is counted per thread and connectors started on one
	 * thread are never finished from another.
	 */
	private static ThreadLocal<SQLTransaction> sqlTransactions = new ThreadLocal<SQLTransaction>();
	
	/**
	 * Get transaction if exists or throw exception otherwise
	 * @return current transaction
	 * @throws PalioException if transaction does not exists
	 */
	public static SQLTransaction get() throws PalioException {
		final SQLTransaction transaction = sqlTransactions.get();
		if (transaction != null) return transaction;
		else throw new PalioException("Transaction hasn't been started.");
	}
	
	/**
	 * Start new transaction or/and increase nested level of existing transaction
	 * @return existing or new created transaction
	 */
	public static SQLTransaction start() {
		// A nested start only raises the level and does not begin a second database transaction.
		SQLTransaction transaction = sqlTransactions.get();
		if (transaction == null) {
			transaction = new SQLTransaction();
			// The constructor starts at level 1, so the first start needs no increaseLevel.
			sqlTransactions.set(transaction);
		} else transaction.increaseLevel();
		return transaction;
	}
	
	/**
	 * Start new transaction or/and increase nested level of existing transaction and 
	 * append connector to the transaction.
	 * 
	 * @param connector connector to add to the transaction
	 * @return existing or new created transaction
	 * @throws PalioException in case of problems during connector start
	 */
	public static SQLTransaction start(DedicatedConnectionSupport connector) throws PalioException {
		// When a transaction is already open the connector joins it; addConnector ignores a
		// connector that is already a member.
		final SQLTransaction transaction = start();
		transaction.addConnector(connector);
		return transaction;
	}

	/**
	 * @see #start(DedicatedConnectionSupport)
	 * 
	 * @param connector
	 * @return
	 * @throws PalioException
	 */
	public static SQLTransaction start(DedicatedConnectionSupport...connector) throws PalioException {
		final SQLTransaction transaction = start();
		transaction.addConnector(connector);
		return transaction;
	}

	/**
	 * Stop current transaction level; the transaction is finished when the outermost level is stopped.
	 * 
	 * @throws PalioException if transaction hasn't been started
	 */
	public static void stop() throws PalioException {
		SQLTransaction transaction = sqlTransactions.get();
		if (transaction != null) {
			// Each stop must match one start; finishing happens only when the level drops back to
			// zero.
			final int level = transaction.decreseLevel();
			if (level == 0) {
				transaction.finish();
				// Clearing the thread slot lets the next start create a fresh transaction instead
				// of reusing a finished one.
				sqlTransactions.set(null);
			}
		} else throw new PalioException("Transaction hasn't been started.");
	}
	
	/**
	 * Starts at 1 because creating the transaction counts as the outermost start.
	 */
	private int level = 1;
	/**
	 * A set, so a connector is started once however many nested levels add it.
	 */
	private final Set<DedicatedConnectionSupport> connectors = new HashSet<DedicatedConnectionSupport>();
	
	private SQLTransaction() {
		
	}
	
	/**
	 * Add connector to transaction. The method is using connector for 
	 * transaction supporting purpose.
	 * 
	 * @param connector connector to add
	 * @throws PalioException in case of problems during connection start
	 */
	public void addConnector(DedicatedConnectionSupport connector) throws PalioException {
		// dedicatedStart runs before the add; if it throws, the connector is not recorded and
		// finish will not stop it.
		if (!connectors.contains(connector)) {
			connector.dedicatedStart();
			connectors.add(connector);
		}
	}
	
	/**
	 * Add connectors to transaction. The method is using connectors for 
	 * transaction supporting purpose.
	 * 
	 * @param connector connectors to add
	 * @throws PalioException in case of problems during connection start
	 */
	public void addConnector(DedicatedConnectionSupport...connector) throws PalioException {
		// Same rule as the single-connector form, applied in array order; if one start fails, the
		// connectors already added stay in the set.
		for (DedicatedConnectionSupport c : connector) {
			if (!connectors.contains(c)) {
				c.dedicatedStart();
				connectors.add(c);
			}
			
		}
	}
	
	/**
	 * Close transaction and connectors used in this transaction.
	 * WARNING: all nested and current transactions will be abandoned!
	 */
	public void finish() {
		// close all
		for (DedicatedConnectionSupport connector : connectors) {
			// Each connector is stopped on its own, so one failure does not leave the remaining
			// connections open.
			try {
				connector.dedicatedStop();
			} catch (Throwable ex) {
				Logger.warn("Error during closing transaction on connector", ex);
			}
		}
	}
	
	/**
	 * Increase number of nested transactions on this transaction
	 */
	public void increaseLevel() {
		level++;
	}
	
	/**
	 * Decrease number of nested transactions on this transaction
	 */
	public int decreseLevel() {
		// Plain pre-decrement; calling it more often than increaseLevel drives the level to zero
		// and then below.
		return --level;
	}
	
	/**
	 * @return current number of nested transactions on this transaction
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Commit changes to DB. The method will commit changes only in
	 * case of opened transactions is only one opened transaction.
	 * 
	 * @throws PalioException in case of problems during commit
	 */
	public void commit() throws PalioException {
		// Inner levels skip the commit, so the outermost level decides the outcome for all
		// connectors.
		if (level == 1) { 
			for (DedicatedConnectionSupport connector : connectors) {
				connector.dedicatedCommit();
			}
		}
	}

	/**
	 * Rollback changes to DB from this level. The method will rollback changes only in
	 * case of opened transactions is only one opened transaction.
	 * 
	 * @throws PalioException in case of problems during rollback
	 */
	public void rollback() throws PalioException {
		// Nested rollbacks do nothing; an inner failure has to propagate so that the outermost
		// level can roll back.
		if (level == 1) { 
			for (DedicatedConnectionSupport connector : connectors) {
				connector.dedicatedRollback();
			}
		}
	}
}
