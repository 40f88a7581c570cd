package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

/**
 * Hooks into ColdFusion's logging so that its entries are copied into the plugin's own log file.
 * Adding the same appender again is harmless.
 */
public interface IAppenderManager {

	public abstract void addAppender(FusionReactorColdFusionPluginHelper helper);

	public abstract void removeAppender();

}
