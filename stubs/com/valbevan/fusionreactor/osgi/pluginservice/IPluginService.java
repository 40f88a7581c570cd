// Stand-in for the monitoring host's OSGi service through which it takes a plugin (newer name).
package com.valbevan.fusionreactor.osgi.pluginservice;

import com.valbevan.fusionreactor.plugin.IPlugin;

public interface IPluginService {
    IPlugin getPlugin();
}
