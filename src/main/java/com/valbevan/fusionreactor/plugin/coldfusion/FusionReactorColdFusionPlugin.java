/*
 * Connects the plugin interfaces to the OSGi component that owns this object. Configuration
 * changes and polls are passed to that component, which sends them on as events. The helper holds
 * the configuration manager and the flags that the servlet side sets. setConfigurationUpdater must
 * run before configure or getUxPluginConfigurationElements, because it installs the manager those
 * methods use, and setOsgiComponent must run before configure or poll, which call the component.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.ISchedulable;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.IConfigurationUpdater;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class FusionReactorColdFusionPlugin implements IPlugin, ISchedulable  {
	
	private FusionReactorColdFusionPluginHelper helper =  new FusionReactorColdFusionPluginHelper();
	private IPluginPlatform platform;
	private FusionReactorPluginComponent fusionReactorPluginComponent;
	private IConfigurationUpdater updater;
	private IConfigurationUpdater configurationUpdater;

	/**
	 * Saves the submitted values through the configuration manager, then posts the resulting
	 * configuration so that event listeners pick up the change.
	 */
	public List configure(Map configuredElements) {
		helper.getConfigurationManager().configure(configuredElements);
		fusionReactorPluginComponent.sendConfiguration(helper.getConfigurationManager().getConfiguration());
		return null;
	}

	public long getPollIntervalMilliseconds() {
		// The scheduler calls poll every 5000 ms, which is every five seconds.
		return 5000;
	}

	public List getUxPluginConfigurationElements() {
		// The cast holds because setConfigurationUpdater always installs a
		// PluginConfigurationManager; a manager of any other type would throw ClassCastException
		// here.
		return ((PluginConfigurationManager)helper.getConfigurationManager()).getUxPluginConfigurationElements(this.helper);
	}

	public boolean isConfigurable() {
		return true;
	}

	public boolean poll(long serialNumber) {
		// A poll event goes out only when the servlet has reported the monitoring service and the
		// stored setting equals "true" in any case. The null check keeps the call from failing on
		// an unset key, so "TRUE" sends a poll, while "false" or an absent value does not.
		if ((helper.isColdfusionMonitorMonitoringService()) && (helper.getPluginConfigurationValue("log.coldfusionservermontior") != null) && (((String)helper.getPluginConfigurationValue("log.coldfusionservermontior")).equalsIgnoreCase("true"))){
			fusionReactorPluginComponent.sendPoll();
		}
		// Returns true whether or not a poll event was sent.
		return true;
	}

	public void init(IPluginPlatform platform) {		
		this.platform = platform;
		platform.log(Level.INFO, "Starting");
	}

	public void setConfigurationUpdater(IConfigurationUpdater updater) {
		this.updater = updater;
		// Each call replaces the helper's configuration manager with a new one that writes through
		// this updater.
		helper.setConfigurationManager(new PluginConfigurationManager(updater));
	}

	public FusionReactorColdFusionPluginHelper getHelper() {
		return helper;
	}
	
	public void setOsgiComponent(FusionReactorPluginComponent fusionReactorPluginComponent){
		this.fusionReactorPluginComponent = fusionReactorPluginComponent;
	}
	public void destroy() {
		// Guards against destroy being called before init has stored the platform.
		if (platform != null){
			platform.log(Level.INFO, "Stopping");
		}
		
	}

	public short getScheduleStrategy() {
		return 1;
	}
	
}
