// Stand-in for the monitoring host's plugin interface: what the host calls on a plugin.
package com.valbevan.fusionreactor.plugin;

import java.util.List;
import java.util.Map;

public interface IPlugin {
    List configure(Map configuredElements);

    List getUxPluginConfigurationElements();

    boolean isConfigurable();

    void init(IPluginPlatform platform);

    void destroy();
}
