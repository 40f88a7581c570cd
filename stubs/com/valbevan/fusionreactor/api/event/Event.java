// Stand-in for the monitoring host's API: an event with a topic and a payload map.
package com.valbevan.fusionreactor.api.event;

import java.util.Map;

public class Event implements IEvent {
    private final String topic;
    private final Map payload;

    public Event(String topic, Map payload) {
        this.topic = topic;
        this.payload = payload;
    }

    public String getTopic() {
        return topic;
    }

    public Map getPayload() {
        return payload;
    }
}
