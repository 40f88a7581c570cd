// Stand-in for the monitoring host's API: a receiver of events from its OSGi event bus.
package com.valbevan.fusionreactor.api.event;

public interface IEventHandler {
    void handleEvent(IEvent event);
}
