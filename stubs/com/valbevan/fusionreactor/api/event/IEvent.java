// Stand-in for the monitoring host's API: an event on its OSGi event bus.
package com.valbevan.fusionreactor.api.event;

import java.util.Map;

public interface IEvent {
    String getTopic();

    Map getPayload();
}
