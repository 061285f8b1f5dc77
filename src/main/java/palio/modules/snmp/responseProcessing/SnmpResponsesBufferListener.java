package palio.modules.snmp.responseProcessing;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import palio.modules.snmp.model.SnmpResponse;
import palio.util.events.EventListener;

/**
 * Listener umieszczajacy pakiet w buforze pakietow.
 * @see SnmpResponse
 * @see EventListener
 */
public class SnmpResponsesBufferListener implements EventListener<SnmpResponse> {

	/**
	 * Logger parenta.
	 */
	private Logger moduleLogger;
	
	/**
	 * Bufer pakietow.
	 */
	private LinkedBlockingQueue<SnmpResponse> responsesBuffer;
	
	/**
	 * Obiekt blokady buforu pakietow. 
	 */
	private Object bufferLock;
	
	/**
	 * Wartosc mowiaca czy listener ma czekac na miejsce w buforze pakietow, w przypadku 
	 * gdy bufor jest pelny.
	 */
	private boolean bufferWait;
	
	/**
	 * Konstruktor.
	 * @param moduleLogger logger parenta.
	 * @param bufor bufer pakietow
	 * @param bufferWait wartosci mowiaca czy w przypadku gdy bufer pakietow jest pelny proces ma 
	 * czekac czy usunac najstarszy pakiet.
	 */
	public SnmpResponsesBufferListener(Logger moduleLogger, LinkedBlockingQueue<SnmpResponse> bufor, boolean bufferWait) {
		// The listener locks on itself, so only invoke calls on this same listener are serialised,
		// not every producer of the queue.
		this.bufferLock = this;
		this.moduleLogger = moduleLogger;
		this.responsesBuffer = bufor;
		this.bufferWait = bufferWait;
	}
	
	
	public void invoke(SnmpResponse response) {
		// The fast path adds the packet without locking and leaves invoke as soon as there is
		// room.
		if (!responsesBuffer.offer(response)) {
			synchronized (bufferLock) {
				try {
					// With bufferWait the packet waits for room; otherwise the oldest packet is
					// dropped so the new one fits.
					if (bufferWait) {
						responsesBuffer.put(response);
					} else {
						responsesBuffer.poll();
						// Another producer can refill the freed slot between poll and put, and
						// then put blocks.
						responsesBuffer.put(response);
					}
				} catch (InterruptedException e) {
					if (moduleLogger != null) {
						moduleLogger.error(e);
					}
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
