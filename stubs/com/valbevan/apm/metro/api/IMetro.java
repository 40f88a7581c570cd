// Stand-in for the monitoring host's metrics store: named series looked up by id or pattern.
package com.valbevan.apm.metro.api;

import java.util.List;
import java.util.regex.Pattern;

public interface IMetro {
    Series<?> getSeries(String id);

    /** A new list, which the caller may sort. */
    List<Series<?>> getSeries(Pattern idPattern);
}
