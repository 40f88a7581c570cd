package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Servlet-side state for the ColdFusion plugin: capability flags, OSGi event topics and the
 * current configuration.
 */
public class FusionReactorColdFusionPluginHelper {

	static final int logFileVersion = 1;

	/**
	 * Both flags start false and are set only once the matching ColdFusion classes have been
	 * found.
	 */
	boolean coldfusionMonitorMonitoringService= false;
	boolean coldfusionLogCFLogger= false;

	/**
	 * Subscriptions use these wildcard patterns, so any new topic must keep one of these prefixes
	 * to be delivered.
	 */
	public static final String EVENT_TOPIC_PATTERN_SERVLET = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/*";
	public static final String EVENT_TOPIC_PATTERN_PLUGIN = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/*";

	// Topics sent by plugin servlet
	public static final String EVENT_SERVLET_REGISTER_PLUGIN = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/RegisterPlugin";
	public static final String EVENT_SERVLET_GET_CONFIGURATION = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/GetConfiguration";
	public static final String EVENT_SERVLET_COLDFUSION_LOGGER = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionLogger";	
	public static final String EVENT_SERVLET_MONITORING_SERVICE = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionMonitoringService";

	// Topics sent by plugin
	public static final String EVENT_PLUGIN_SET_CONFIGURATION = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/SetConfiguration";
	public static final String EVENT_PLUGIN_POLL = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Poll";
	public static final String EVENT_PLUGIN_DEACTIVATE = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Deactivate";
	public static final String EVENT_PLUGIN_ACTIVATE = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/Activate";
	public static final String EVENT_PLUGIN_PROCESS_CONFIG_CHANGES = "com/valbevan/fusionreactor/plugin/coldfusion/plugin/ProcessConfigChanges";

	/**
	 * Sent only as a probe to check that the FusionReactor API can be reached.
	 */
	public static final String EVENT_SERVLET_TEST = "com/valbevan/fusionreactor/plugin/coldfusion/servlet/Test";

	static public final String COLDFUSION_LOG_FILENAME = "fr-coldfusion-log";

	private ConfigurationManager configurationManager;

	/**
	 * @return the logFileVersion
	 */
	public static int getLogFileVersion() {
		return logFileVersion;
	}

	/**
	 * @return the coldfusionMonitorMonitoringService
	 */
	public boolean isColdfusionMonitorMonitoringService() {
		return this.coldfusionMonitorMonitoringService;
	}

	/**
	 * @return the coldfusionLogCFLogger
	 */
	public boolean isColdfusionLogCFLogger() {
		return coldfusionLogCFLogger;
	}

	/**
	 * @param coldfusionMonitorMonitoringService the coldfusionMonitorMonitoringService to set
	 */
	public void setColdFusionMonitorMonitoringService(boolean coldfusionMonitorMonitoringService) {
		this.coldfusionMonitorMonitoringService = coldfusionMonitorMonitoringService;
	}

	/**
	 * @param coldfusionLogCFLogger the coldfusionLogCFLogger to set
	 */
	public void setColdFusionLogCFLogger(boolean coldfusionLogCFLogger) {
		this.coldfusionLogCFLogger = coldfusionLogCFLogger;
	}

	/**
	 * Defaults are the String "true", not Boolean, because ConfigurationManager casts stored
	 * values to String.
	 */
	public Dictionary getDefaultPluginConfiguration() {
		Dictionary config = new Hashtable();
		config.put(ConfigurationManager.KEY_COLDFUSION_LOGS_LOGGING, ConfigurationManager.DEFAULT_COLDFUSION_LOGS_LOGGING);
		config.put(ConfigurationManager.KEY_COLDFUSION_SERVERMONITOR_LOGGING, ConfigurationManager.DEFAULT_COLDFUSION_SERVERMONITOR_LOGGING);
		return config;
	}

	/**
	 * @param configurationManager the configurationManager to set
	 */
	public void setConfigurationManager(ConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}

	/**
	 * @return the configurationManager
	 */
	public ConfigurationManager getConfigurationManager() {
		return configurationManager;
	}

	/**
	 * Gets the configured value from the plugins configuration or null if none.
	 * @param key
	 * @return the value
	 */
	public Object getPluginConfigurationValue(Object key) {
		// Catching NullPointerException covers two cases: no manager has been set yet, or the
		// manager holds a null dictionary (as after Deactivate). Either way the result is null
		// instead of an exception.
		try {
			return getConfigurationManager().getConfiguration().get(key);
		} catch (NullPointerException npe) {
			return null;
		}
	}

	/**
	 * "Graph the CF Server Monitor Metrics": unset counts as on, as the settings page shows it.
	 */
	public boolean isGraphingEnabled() {
		return isEnabled("metric.activesessioncount");
	}

	/**
	 * Per-application cached query monitoring needs cached query monitoring on too.
	 */
	public boolean isPerAppQueryMonitoringEnabled() {
		return isEnabled("monitor.query.app.enabled") && isEnabled("monitor.query.enabled");
	}

	private boolean isEnabled(String key) {
		String value = (String) getPluginConfigurationValue(key);
		return (value == null) ? true : Boolean.valueOf(value).booleanValue();
	}

}
