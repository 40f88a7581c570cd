// Stand-in for the monitoring host's metrics store: the series the host has created.
package com.valbevan.fusionreactor.host;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class HostMetro implements IMetro {
    private final Map<String, Series<?>> series = new ConcurrentHashMap<String, Series<?>>();

    public <T> Series<T> add(Series<T> newSeries) {
        series.put(newSeries.getId(), newSeries);
        return newSeries;
    }

    public Series<?> getSeries(String id) {
        return series.get(id);
    }

    public List<Series<?>> getSeries(Pattern idPattern) {
        List<Series<?>> matching = new ArrayList<Series<?>>();
        for (Series<?> s : series.values()) {
            if (idPattern.matcher(s.getId()).matches()) {
                matching.add(s);
            }
        }
        return matching;
    }
}
