package com.valbevan.fusionreactor.plugin.coldfusion.configuration;

import com.valbevan.fusionreactor.plugin.PluginException;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;
import com.valbevan.fusionreactor.plugin.coldfusion.FusionReactorColdFusionPluginHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the plugin configuration dictionary and builds UI elements from it. The updater
 * constructor leaves the dictionary null, and the dictionary constructor leaves the updater null.
 */
public class ConfigurationManager {

	private String UX_COLDFUSIONPLUGIN_HEADER = "ColdFusion Plugin Configuration";
	private String UX_COLDFUSIONPLUGIN_DESC = "This section controls the configuration of the FusionReactor ColdFusion Plugin.";

	public static final String KEY_COLDFUSION_LOGS_LOGGING = "log.coldfusionlogs";
	/**
	 * This exact string is the dictionary key, so renaming it stops previously stored values from
	 * matching.
	 */
	public static final String KEY_COLDFUSION_SERVERMONITOR_LOGGING = "log.coldfusionservermontior";

	public static final String DEFAULT_COLDFUSION_LOGS_LOGGING = "true";
	public static final String DEFAULT_COLDFUSION_SERVERMONITOR_LOGGING = "true";

	private IConfigurationUpdater configUpdater;

	private Dictionary pluginConfiguration;

	/**
	 * setPluginConfiguration must be called before configure or building UI elements.
	 */
	public ConfigurationManager (IConfigurationUpdater coreSwitch) throws PluginException {
		this.configUpdater = coreSwitch;	        
	}

	/**
	 * configure needs the updater, so it is only usable on instances made with the other
	 * constructor.
	 */
	public ConfigurationManager (Dictionary dict) {
		setPluginConfiguration(dict);	        
	}

	public List getUxPluginConfigurationElements (FusionReactorColdFusionPluginHelper helper) {
		return doGetUxPluginConfigurationElements(helper);
	}

	public void setPluginConfiguration(Dictionary configurationElements) {
		this.pluginConfiguration = configurationElements;
	}

	public Dictionary getPluginConfiguration() {
		return pluginConfiguration;
	}

	/**
	 * Keys and values must be Strings. Incoming entries overwrite existing keys, then the whole
	 * dictionary is pushed to the updater. Always returns null.
	 */
	public List configure(Map incomingValues) {
		Iterator set = incomingValues.entrySet().iterator();
		while (set.hasNext()) {
			Map.Entry entry = (Map.Entry) set.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			this.pluginConfiguration.put(key, value);
		}
		updateConfiguration();
		return null;		
	}

	@SuppressWarnings("unchecked")
	private String[] getKeys(Dictionary dict) {
		Vector v = new Vector();
		Enumeration e = dict.keys();
		while (e.hasMoreElements())
			v.add((String) e.nextElement());
		return (String[]) v.toArray(new String[v.size()]);
	}




	/**
	 * An IOException is printed and swallowed; the in-memory dictionary keeps the new values.
	 */
	private void updateConfiguration() {
		try {
			this.configUpdater.update(pluginConfiguration);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * The header is always present; each toggle appears only when its ColdFusion capability was
	 * detected.
	 */
	private List doGetUxPluginConfigurationElements(FusionReactorColdFusionPluginHelper helper) {
		List configElements = new ArrayList();
		configElements.add(new ConfigurationSectionHeaderElement(UX_COLDFUSIONPLUGIN_HEADER, UX_COLDFUSIONPLUGIN_DESC));

		if (helper.isColdfusionLogCFLogger()) {
			String configuredValue =  (String)pluginConfiguration.get(KEY_COLDFUSION_LOGS_LOGGING);
			// A missing key means enabled. Any value other than "true" (case-insensitive) means
			// disabled, e.g. "yes" gives false.
			boolean coldfusionLogs = (configuredValue == null) ? true : Boolean.valueOf(configuredValue).booleanValue();
			configElements.add(new BooleanConfigurationElement("Create a copy of ColdFusion Log Entries", 
					KEY_COLDFUSION_LOGS_LOGGING,
					"When enabled, the ColdFusion Plugin will log the ColdFusion Log entries into its own log file which will be included in the FusionReactor Centralized Log Rotation when it occurs. These logs can also be used by FusionAnalytics to analyze the server. ",
					coldfusionLogs,"Enabled", "Disabled"));
		}	
		if (helper.isColdfusionMonitorMonitoringService()) {
			String configuredValue =  (String)pluginConfiguration.get(KEY_COLDFUSION_SERVERMONITOR_LOGGING);
			boolean coldFusionServerMontiorLog = (configuredValue == null) ? true : Boolean.valueOf(configuredValue).booleanValue();
			configElements.add(new BooleanConfigurationElement("Create a log of the ColdFusion Server Monitor Data", 
					KEY_COLDFUSION_SERVERMONITOR_LOGGING,
					"When enabled, the ColdFusion Plugin will log selected ColdFusion Server Monitor Data into its own log files which will be included in the FusionReactor Centralized Log Rotation when it occurs. These logs can also be used by FusionAnalytics to analyze the server.",
					coldFusionServerMontiorLog,"Enabled", "Disabled"));
		}

		return configElements;
	}

}
