// Stand-in for the monitoring host's OSGi service that hands out its metrics store.
package com.valbevan.apm.metro.api.osgi;

import com.valbevan.apm.metro.api.IMetro;

public interface IMetroService {
    IMetro service();
}
