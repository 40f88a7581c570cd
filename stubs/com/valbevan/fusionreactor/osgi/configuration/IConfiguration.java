// Stand-in for the monitoring host's own settings.
package com.valbevan.fusionreactor.osgi.configuration;

public interface IConfiguration {
    boolean getBooleanValueOrDefault(String key, boolean defaultValue);
}
