// Stand-in for the monitoring host's metrics store: one named series that the host posts values into.
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;

public class Series<T> {
    private final String id;
    private final String name;
    private final String shortName;
    private final String description;
    private final Number scaleMinimum;
    private final Number scaleMaximum;
    private volatile long postCount;
    private volatile Metric<T> latest;

    public Series(String id, String name, String shortName, String description, Number scaleMinimum, Number scaleMaximum) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.description = description;
        this.scaleMinimum = scaleMinimum;
        this.scaleMaximum = scaleMaximum;
    }

    public synchronized void post(T value) {
        latest = new Metric<T>(value);
        postCount++;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    public Number getScaleMinimum() {
        return scaleMinimum;
    }

    public Number getScaleMaximum() {
        return scaleMaximum;
    }

    public long getPostCount() {
        return postCount;
    }

    public Metric<T> getLatestDiscreteValue() {
        return latest;
    }
}
