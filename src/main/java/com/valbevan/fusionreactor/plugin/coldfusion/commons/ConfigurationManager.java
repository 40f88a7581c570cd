/*
 * Holds the plugin's settings as a Dictionary of String keys to String values, builds the
 * settings-page elements from it, and merges or applies changes. One constructor wires in an
 * updater, which configure uses to persist the whole dictionary; the other constructor only wraps
 * a dictionary. configure needs both a dictionary and an updater. putAll works only on the
 * dictionaries passed to it, and the UI builder reads the held one.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import com.valbevan.fusionreactor.plugin.PluginException;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ConfigurationManager {

	private String UX_COLDFUSIONPLUGIN_HEADER = "ColdFusion Plugin Configuration";
	private String UX_COLDFUSIONPLUGIN_DESC = "This section controls the configuration of the FusionReactor ColdFusion Plugin.";

	/**
	 * These keys name the two switches built for the settings page and read back from the
	 * dictionary.
	 */
	public static final String KEY_COLDFUSION_LOGS_LOGGING = "log.coldfusionlogs";
	public static final String KEY_COLDFUSION_SERVERMONITOR_LOGGING = "log.coldfusionservermontior";

	/**
	 * Defaults stay strings because the dictionary holds only String values.
	 */
	public static final String DEFAULT_COLDFUSION_LOGS_LOGGING = "true";
	public static final String DEFAULT_COLDFUSION_SERVERMONITOR_LOGGING = "true";

	private IConfigurationUpdater configUpdater;

	private Dictionary pluginConfiguration;

	/**
	 * setConfiguration must be called before configure or building UI elements.
	 */
	public ConfigurationManager (IConfigurationUpdater configUpdater) throws PluginException {
		this.configUpdater = configUpdater;	        
	}

	/**
	 * Keeps the dictionary as given, null included; this constructor sets no updater.
	 */
	public ConfigurationManager (Dictionary dict) {
		setConfiguration(dict);	        
	}

	public List getUxPluginConfigurationElements (FusionReactorColdFusionPluginHelper helper) {
		return doGetUxPluginConfigurationElements(helper);
	}

	public void setConfiguration(Dictionary configurationElements) {
		this.pluginConfiguration = configurationElements;
	}

	public Dictionary getConfiguration() {
		return pluginConfiguration;
	}

	/**
	 * Keys and values must be Strings. Incoming entries overwrite existing keys, then the whole
	 * dictionary is pushed to the updater. Returns the entries whose value changed, or null when
	 * none changed.
	 */
	public Map<String, String> configure(Map incomingValues) {
		// A change is judged against the value already held, before it is overwritten. If the held
		// value is "true", an incoming "false" is recorded; an incoming "true" is not recorded but
		// is still written.
		Map<String, String> changes = new HashMap<String, String>();
		Iterator entries = incomingValues.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if (!value.equals(this.pluginConfiguration.get(key))) {
				changes.put(key, value);
			}
			this.pluginConfiguration.put(key, value);
		}
		// The updater gets the whole dictionary after all entries are written, even when nothing
		// changed.
		updateConfiguration();
		// An empty result becomes null, so callers test for null rather than emptiness.
		return changes.isEmpty() ? null : changes;
	}

	/**
	 * The defaults with every configured entry put over them; configured is null while nothing
	 * is stored.
	 */
	public Dictionary putAll(Dictionary configured, Dictionary defaults) {
		// A fresh Hashtable is built so neither argument is modified; defaults go in first so any
		// configured key overwrites them.
		Dictionary merged = new Hashtable();
		String[] keys = getKeys(defaults);
		for (int i = 0; i < keys.length; i++)
			merged.put(keys[i], defaults.get(keys[i]));
		if (configured != null) {
			keys = getKeys(configured);
			for (int i = 0; i < keys.length; i++)
				merged.put(keys[i], configured.get(keys[i]));
		}
		return merged;
	}

	/**
	 * Copies the keys into an array so the merge loops can index them; a non-String key fails the
	 * cast.
	 */
	@SuppressWarnings("unchecked")
	private String[] getKeys(Dictionary dict) {
		Vector v = new Vector();
		Enumeration e = dict.keys();
		while (e.hasMoreElements())
			v.add((String) e.nextElement());
		return (String[]) v.toArray(new String[v.size()]);
	}




	/**
	 * An IOException is rethrown unchecked, so the caller sees that the settings were not saved;
	 * the in-memory dictionary keeps the new values.
	 */
	private void updateConfiguration() {
		try {
			this.configUpdater.update(pluginConfiguration);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	private List doGetUxPluginConfigurationElements(FusionReactorColdFusionPluginHelper helper) {
		List configElements = new ArrayList();
		// The section header always comes first; each switch after it appears only when the helper
		// reports its capability.
		configElements.add(new ConfigurationSectionHeaderElement(UX_COLDFUSIONPLUGIN_HEADER, UX_COLDFUSIONPLUGIN_DESC));

		if (helper.isColdfusionLogCFLogger()) {
			String configuredValue =  (String)pluginConfiguration.get(KEY_COLDFUSION_LOGS_LOGGING);
			// An unset key shows as enabled. Otherwise Boolean.valueOf applies, so "TRUE" is on,
			// and any value other than "true" (ignoring case) is off.
			boolean coldfusionLogs = (configuredValue == null) ? true : Boolean.valueOf(configuredValue).booleanValue();
			configElements.add(new BooleanConfigurationElement("Create a copy of ColdFusion Log Entries", 
					KEY_COLDFUSION_LOGS_LOGGING,
					"When enabled, the ColdFusion Plugin will log the ColdFusion Log entries into its own log file which will be included in the FusionReactor Centralized Log Rotation when it occurs. These logs can also be used by FusionAnalytics to analyze the server. ",
					coldfusionLogs,"Enabled", "Disabled"));
		}	
		if (helper.isColdfusionMonitorMonitoringService()) {
			String configuredValue =  (String)pluginConfiguration.get(KEY_COLDFUSION_SERVERMONITOR_LOGGING);
			boolean coldFusionServerMonitorLog = (configuredValue == null) ? true : Boolean.valueOf(configuredValue).booleanValue();
			configElements.add(new BooleanConfigurationElement("Create a log of the ColdFusion Server Monitor Data", 
					KEY_COLDFUSION_SERVERMONITOR_LOGGING,
					"When enabled, the ColdFusion Plugin will log selected ColdFusion Server Monitor Data into its own log files which will be included in the FusionReactor Centralized Log Rotation when it occurs. These logs can also be used by FusionAnalytics to analyze the server.",
					coldFusionServerMonitorLog,"Enabled", "Disabled"));
		}

		// With neither capability detected, the list holds only the header.
		return configElements;
	}

}
