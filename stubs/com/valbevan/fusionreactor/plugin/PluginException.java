// Stand-in for the monitoring host's plugin failure (unchecked).
package com.valbevan.fusionreactor.plugin;

public class PluginException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
