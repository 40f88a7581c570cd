/*
 * Builds a test host: an OSGi container whose bundle context backs an installed FRAPI instance,
 * plus an event handler that records every event into a shared list. Tests activate the plugin
 * component against it, send events, then poll the list or a condition for up to about five
 * seconds. FRAPI stays installed until close, which uninstalls it before stopping the container.
 */
package com.valbevan.fusionreactor.host;

import static org.junit.jupiter.api.Assertions.fail;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.plugin.internal.coldfusion.FusionReactorPluginComponent;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/** The host as the tests play it: the OSGi container with FRAPI installed and every event recorded. */
public class HostFixture implements AutoCloseable {
    public static final String PID = "com/valbevan/fusionreactor/plugin/coldfusion/FusionReactorColdFusionPlugin";
    public static final String SERVLET = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/";
    public static final String PLUGIN = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/";

    public final OsgiHost host;
    /**
     * Copy-on-write, so the polling loops can iterate while handlers append without a
     * ConcurrentModificationException.
     */
    public final List<Event> events = new CopyOnWriteArrayList<Event>();

    public HostFixture() throws Exception {
        host = new OsgiHost();
        FRAPI.install(new FRAPI(host.getBundleContext()));
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        // The topic "*" subscribes the handler to every topic, so the list holds the plugin's
        // posted events as well as the ones the tests send.
        properties.put(EventConstants.EVENT_TOPIC, "*");
        host.getBundleContext().registerService(EventHandler.class, (EventHandler) events::add, properties);
    }

    public FusionReactorPluginComponent activate(Dictionary<String, ?> stored) throws Exception {
        if (stored != null) {
            // Stored settings are written to ConfigurationAdmin under PID before activation, so
            // the component finds them as persisted configuration; null stores nothing.
            host.getService(ConfigurationAdmin.class).getConfiguration(PID, null).update(stored);
        }
        // The component is given both services; a test that passes only EventAdmin sees activation
        // fail.
        return host.activate(new FusionReactorPluginComponent(), host.getService(EventAdmin.class),
            host.getService(ConfigurationAdmin.class));
    }

    /** Delivered synchronously, as the servlet's own events are delivered on their way. */
    public void send(String topic, Map<String, ?> properties) {
        host.getService(EventAdmin.class).sendEvent(new Event(topic, properties));
    }

    public Event awaitEvent(String topic) {
        // Up to 100 rounds of 50 ms, about five seconds, each scanning the whole list, so an event
        // recorded before the call is found at once; the first match in arrival order wins.
        for (int i = 0; i < 100; i++) {
            for (Event event : events) {
                if (event.getTopic().equals(topic)) {
                    return event;
                }
            }
            pause();
        }
        // fail throws, so this return only satisfies the generic return type.
        return fail("no event " + topic);
    }

    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            pause();
        }
        // Checked once more after the loop, so a condition that turns true during the last pause
        // still passes.
        if (!condition.getAsBoolean()) {
            fail("condition not met");
        }
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, not swallowed; later sleeps then throw at once and
            // the loop runs out quickly.
            Thread.currentThread().interrupt();
        }
    }

    public void close() throws Exception {
        // Uninstalled first so no later test sees this host's FRAPI instance.
        FRAPI.install(null);
        host.stop();
    }
}
