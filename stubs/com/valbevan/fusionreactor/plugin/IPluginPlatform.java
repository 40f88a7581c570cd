// Stand-in for the monitoring host's plugin platform: the host's log for a plugin.
package com.valbevan.fusionreactor.plugin;

import java.util.logging.Level;

public interface IPluginPlatform {
    void log(Level level, String message);
}
