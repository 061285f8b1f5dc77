/*
 * Wraps an SNMP engine as a PalioListener configured from the properties listenerAddress,
 * defaultTimeout, defaultRetries and dispatcherThreads. Given an instance, the constructor creates
 * a SnmpSingleInstanceEngine. Without one, it creates a SnmpMultipleInstancesEngine, starts it and
 * records the listener in SNMP.globalListeners under its name. Any failure during creation is
 * logged and rethrown as SNMPException. getEngine exposes the engine, and close stops it while
 * ignoring errors from stop.
 */
package palio.modules.snmp.listeners;

import java.util.Properties;

import org.apache.log4j.Logger;

import palio.Instance;
import palio.listeners.PalioListener;
import palio.modules.Palio;
import palio.modules.SNMP;
import palio.modules.snmp.SNMPException;
import palio.modules.snmp.engine.SnmpCommonEngine;
import palio.modules.snmp.engine.SnmpMultipleInstancesEngine;
import palio.modules.snmp.engine.SnmpSingleInstanceEngine;

public class SnmpPalioListener extends PalioListener {
	private String name;
	private String address;
	private Long defaultTimeout;
	private Long defaultRetries;
	private Long dispatcherThreads;
	private Instance instance;
	private SnmpCommonEngine engine;

	public SnmpPalioListener(String name, Properties properties) throws SNMPException {
		this(name, null, properties);
	}
	
	public SnmpPalioListener(String name, Instance instance, Properties properties) throws SNMPException {
		super(name, instance, properties);
		
		this.instance = instance;
		this.name = name;
		address = properties.getProperty("listenerAddress");
		defaultTimeout = Palio.toLong(properties.getProperty("defaultTimeout"));
		defaultRetries = Palio.toLong(properties.getProperty("defaultRetries"));
		dispatcherThreads = Palio.toLong(properties.getProperty("dispatcherThreads"));

		try {
			if (engine != null) {
				try {
					engine.stop();
				} catch (Exception ex) {
				}
			}
			// dispatcherThreads goes only to the global engine, and the instance engine is created
			// here without being started.
			if (instance != null)
				engine = new SnmpSingleInstanceEngine(SnmpCommonEngine.EngineType.INSTANCE_LISTENER, address, defaultTimeout, defaultRetries);
			else {
				engine = new SnmpMultipleInstancesEngine(SnmpCommonEngine.EngineType.GLOBAL_LISTENER, address, defaultTimeout, defaultRetries, dispatcherThreads);
				if (!engine.start())
					throw new SNMPException("Engine couldn't start.");
				
		        // The global listener is registered only after start succeeds; a failure leaves it
		        // unregistered and is thrown to the caller.
		        SNMP.globalListeners.put(name, this);
			}
			
		} catch (Exception ex) {
			// Wraps every failure, including the SNMPException from a failed start, so callers see
			// a single exception type.
			getLogger().info("Creation of " + (this.instance == null? "global listener ":"instance listener ") + this.name + " failed.", ex);
			throw new SNMPException(ex);
		}
	}

	public void close() {
		if (engine != null) {
			try {
				engine.stop();
			} catch (Exception ex) {
			}
		}
	}

	public SnmpCommonEngine getEngine() {
		return engine;
	}

	/**
	 * Passes the listener's instance, which is null for a global listener, to palio.Logger along
	 * with "snmp".
	 */
	protected Logger getLogger(){
		return palio.Logger.getLogger(instance, "snmp");
	} 
}
