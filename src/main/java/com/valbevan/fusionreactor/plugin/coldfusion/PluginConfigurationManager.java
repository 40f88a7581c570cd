/*
 * Builds the list of settings that the plugin's configuration UI shows, on top of the shared
 * ConfigurationManager storage. A section header always comes first. Each boolean setting is added
 * only when the helper reports that the servlet has seen the matching service, so the list may
 * hold just the header. Stored values are strings, and a missing value is shown as enabled.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.ConfigurationManager;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.IConfigurationUpdater;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

public class PluginConfigurationManager extends ConfigurationManager {

	public PluginConfigurationManager(Dictionary dictionary) {
		super(dictionary);
	}
	
	/**
	 * The plugin uses this constructor, so changes made through the manager are written to the
	 * persisted configuration.
	 */
	public PluginConfigurationManager(IConfigurationUpdater updater) {
		super(updater);
	}

	private String UX_COLDFUSIONPLUGIN_HEADER = "ColdFusion Plugin Configuration";
	private String UX_COLDFUSIONPLUGIN_DESC = "This section controls the configuration of the FusionReactor ColdFusion Plugin.";	
	
	/**
	 * The header comes first, then at most two boolean elements in fixed order: the log copy
	 * setting, then the server monitor setting.
	 */
	public List getUxPluginConfigurationElements(FusionReactorColdFusionPluginHelper helper) {
		List configElements = new ArrayList();
		configElements.add(new ConfigurationSectionHeaderElement(UX_COLDFUSIONPLUGIN_HEADER, UX_COLDFUSIONPLUGIN_DESC));
		String configuredValue;
		boolean coldfusionLogs;
		
		if (helper.isColdfusionLogCFLogger()) {
			configuredValue = (String) helper.getPluginConfigurationValue("log.coldfusionlogs");
			// An absent key defaults to true. Otherwise Boolean.valueOf gives true only for "true"
			// in any case, so a value such as "yes" shows as disabled.
			coldfusionLogs = (configuredValue == null) ? true : Boolean.valueOf(configuredValue).booleanValue();
			configElements.add(new BooleanConfigurationElement("Create a copy of ColdFusion Log Entries", "log.coldfusionlogs", "When enabled, the ColdFusion Plugin will log the ColdFusion Log entries into its own log file which will be included in the FusionReactor Centralized Log Rotation when it occurs. These logs can also be used by FusionAnalytics to analyze the server. ", coldfusionLogs, "Enabled", "Disabled"));
		}
		
		if (helper.isColdfusionMonitorMonitoringService()) {
			configuredValue = (String) helper.getPluginConfigurationValue("log.coldfusionservermontior");
			// Uses the same default rule for the server monitor key that poll reads to decide
			// whether to forward polls.
			boolean coldFusionServerMonitorLog = (configuredValue == null) ? true : Boolean.valueOf(configuredValue).booleanValue();
			configElements.add(new BooleanConfigurationElement("Create a log of the ColdFusion Server Monitor Data", "log.coldfusionservermontior", "When enabled, the ColdFusion Plugin will log selected ColdFusion Server Monitor Data into its own log files which will be included in the FusionReactor Centralized Log Rotation when it occurs. These logs can also be used by FusionAnalytics to analyze the server.", coldFusionServerMonitorLog, "Enabled", "Disabled"));
		}

		return configElements;
	}	
}
