/*
 * Runs CXF over a servlet without Spring and, when its bus loads, publishes the web services of
 * the server's instances. For each instance it publishes the services once and registers a
 * listener that republishes them after the instance is refreshed.
 */
package palio.webservices;

import javax.servlet.ServletConfig;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceListener;
import palio.PalioException;
import palio.PalioServer;

public class WebServicesServlet extends CXFNonSpringServlet {
    
    private static final long serialVersionUID = -749456189020792577L;

    @Override
    public void loadBus(ServletConfig sc) {
        super.loadBus(sc);
        
        Bus bus = getBus();
        // Making this servlet's bus the default lets endpoints created without an explicit bus
        // join it, so their addresses are served by this servlet.
        BusFactory.setDefaultBus(bus);
        
        for (String instanceName : PalioServer.getInstanceNames(true)) {
            Instance instance = PalioServer.getInstance(instanceName);
            WebServicesEngine.publishInstanceWebServices(instance);
            instance.addInstanceListener(new InstanceListener() {
                public void handleInstanceEvent(InstanceEvent event) throws PalioException {
                    switch (event.getEventType()) {
                        // Only REFRESH events are handled; other event types are ignored.
                        case REFRESH:
                            WebServicesEngine.republishInstanceWebServices(event.getInstance());
                            break;
                    }
                }
            });
        }
    }
}
