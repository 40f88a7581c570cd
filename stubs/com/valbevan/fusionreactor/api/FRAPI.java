// Stand-in for the monitoring host's API entry point: the bridge to the host's OSGi event bus,
// installed by the host; without a host there is none.
package com.valbevan.fusionreactor.api;

import com.valbevan.fusionreactor.api.event.Event;
import com.valbevan.fusionreactor.api.event.IEvent;
import com.valbevan.fusionreactor.api.event.IEventHandler;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class FRAPI {
    private static volatile FRAPI instance;
    private final BundleContext context;

    public FRAPI(BundleContext context) {
        this.context = context;
    }

    public static FRAPI getInstance() {
        return instance;
    }

    /** The host installs its bridge; null removes it. */
    public static void install(FRAPI frapi) {
        instance = frapi;
    }

    public void subscribeOsgiEvent(String topicPattern, final IEventHandler handler) {
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put(EventConstants.EVENT_TOPIC, topicPattern);
        context.registerService(EventHandler.class, new EventHandler() {
            public void handleEvent(org.osgi.service.event.Event event) {
                Map<String, Object> payload = new HashMap<String, Object>();
                for (String name : event.getPropertyNames()) {
                    payload.put(name, event.getProperty(name));
                }
                handler.handleEvent(new Event(event.getTopic(), payload));
            }
        }, properties);
    }

    public void sendOsgiEventAsync(IEvent event) {
        EventAdmin eventAdmin = context.getService(context.getServiceReference(EventAdmin.class));
        eventAdmin.postEvent(new org.osgi.service.event.Event(event.getTopic(), event.getPayload()));
    }
}
