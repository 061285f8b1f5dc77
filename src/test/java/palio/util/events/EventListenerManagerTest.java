/*
 * Adds the same listener twice, counts it once, delivers one event, removes it and checks that a
 * later event is not delivered and no listener is left.
 */
package palio.util.events;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventListenerManagerTest {

    @Test
    public void listenersAreAddedOnceAndRemoved() {
        EventListenerManager<String> manager = new EventListenerManager<String>();
        List<String> received = new ArrayList<String>();
        // The same reference is added twice, so the second add must be seen as a duplicate.
        EventListener<String> listener = received::add;
        manager.addEventListener(listener);
        manager.addEventListener(listener);
        assertEquals(1, manager.getEventListenersNumber());
        manager.invokeEventListeners("first");
        manager.removeEventListener(listener);
        manager.invokeEventListeners("second");
        assertEquals(List.of("first"), received);
        assertEquals(0, manager.getEventListenersNumber());
    }
}
