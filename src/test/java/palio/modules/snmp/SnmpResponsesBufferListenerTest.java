/*
 * Gives the listener one response more than a one-slot queue can hold, first with its flag false
 * and then with it true on another thread, and checks which response is left in the queue
 * afterwards.
 */
package palio.modules.snmp;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import palio.modules.snmp.model.SnmpResponse;
import palio.modules.snmp.responseProcessing.SnmpResponsesBufferListener;

/** A full buffer drops its oldest response, or makes the listener wait when it is told to. */
public class SnmpResponsesBufferListenerTest {

    @Test
    public void fullBufferDropsOldestOrWaits() throws Exception {
        LinkedBlockingQueue<SnmpResponse> buffer = new LinkedBlockingQueue<SnmpResponse>(1);
        SnmpResponse first = new SnmpResponse(), second = new SnmpResponse(), third = new SnmpResponse();
        buffer.add(first);
        new SnmpResponsesBufferListener(null, buffer, false).invoke(second);
        assertSame(second, buffer.peek());

        Thread waiting = new Thread(() -> new SnmpResponsesBufferListener(null, buffer, true).invoke(third));
        waiting.start();
        // After 300 ms the waiting listener must still be blocked; taking the second response
        // frees the slot, so its invoke can finish and put the third one.
        waiting.join(300);
        assertTrue(waiting.isAlive());
        assertSame(second, buffer.take());
        waiting.join(5000);
        assertSame(third, buffer.poll());
    }
}
