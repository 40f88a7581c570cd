// Stand-in for the monitoring host's metrics store: one posted value.
package com.valbevan.apm.metro.api.metrics;

public class Metric<T> {
    private final T value;

    public Metric(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
