// Stand-in for the monitoring host's OSGi service through which it takes a plugin (older name).
package com.valbevan.fusionreactor.osgi;

import com.valbevan.fusionreactor.plugin.IPlugin;

public interface IPluginService {
    IPlugin getPlugin();
}
