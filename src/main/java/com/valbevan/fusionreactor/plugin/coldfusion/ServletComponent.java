/*
 * Bridges ColdFusion to the FusionReactor plugin through asynchronous OSGi events. The constructor
 * detects which ColdFusion logging and server monitor classes load and records those capabilities
 * in the shared helper. It then subscribes to plugin topics, asks for configuration and announces
 * its capabilities. handleEvent reacts to plugin topics: it polls the monitor, replaces or merges
 * the configuration, and attaches or detaches the log appender on activate and deactivate.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.event.Event;
import com.valbevan.fusionreactor.api.event.IEvent;
import com.valbevan.fusionreactor.api.event.IEventHandler;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.ConfigurationManager;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.core.Service;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger.CF7AppenderManager;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger.CF89AppenderManager;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger.IAppenderManager;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe.ColdFusionServerMonitorProbe;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

public class ServletComponent implements IEventHandler {

	private FusionReactorColdFusionPluginHelper helper = new FusionReactorColdFusionPluginHelper();
	IAppenderManager appenderManager;

	ServletComponent() {
		try {
			try {
				// The newer appender manager is tried first, and the older one only if it or
				// addAppender throws. The logger flag is set only after an appender is attached,
				// so when both fail the flag stays false and the event handlers never touch
				// appenderManager.
				appenderManager = new CF89AppenderManager();
				appenderManager.addAppender(helper);
				helper.setColdFusionLogCFLogger(true);
			} catch (Throwable t) {
				try {
					appenderManager = new CF7AppenderManager();
					appenderManager.addAppender(helper);
					helper.setColdFusionLogCFLogger(true);
				} catch (Throwable t2) {
					// I guess we do not have the ColdFusion Classes
				}
			}
			try {
				// Throwable is caught because a missing ColdFusion class can surface as an Error
				// rather than an Exception.
				helper.setColdFusionMonitorMonitoringService(ColdFusionServerMonitorProbe.isMonitoringAvailable());
			} catch (Throwable t) {
				// I guess we do not have the ColdFusion Classes
			}
			// Subscribing comes before the configuration request so the SetConfiguration reply can
			// reach handleEvent.
			FRAPI.getInstance().subscribeOsgiEvent(FusionReactorColdFusionPluginHelper.EVENT_TOPIC_PATTERN_PLUGIN, this);

			// Request the Plugin's Configuration
			FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_GET_CONFIGURATION, null));
			// Capabilities are announced before registration, and both depend on the flags set
			// above.
			sendCapabilities();
			sendRegisterPlugin();
		} catch (Exception e) {
		}
	}

	public void handleEvent(IEvent event) {
		if (event.getTopic().equals(FusionReactorColdFusionPluginHelper.EVENT_PLUGIN_POLL)) {
			if (helper.isColdfusionMonitorMonitoringService()) {
				Service.probe();
			}
		} else if (event.getTopic().equals(FusionReactorColdFusionPluginHelper.EVENT_PLUGIN_SET_CONFIGURATION)) {
			// The payload's Configuration entry is wrapped in a new ConfigurationManager built
			// without an updater, so it holds the dictionary only.
			helper.setConfigurationManager(new ConfigurationManager((Dictionary)event.getPayload().get("Configuration")));
		} else if (event.getTopic().equals(FusionReactorColdFusionPluginHelper.EVENT_PLUGIN_ACTIVATE)) {
			helper.setConfigurationManager(new ConfigurationManager((Dictionary)event.getPayload().get("Configuration")));
			if (helper.isColdfusionLogCFLogger()) {
				appenderManager.addAppender(helper);
			}
			sendCapabilities();
			sendRegisterPlugin();
		} else if (event.getTopic().equals(FusionReactorColdFusionPluginHelper.EVENT_PLUGIN_DEACTIVATE)) {
			// Deactivation leaves a manager whose dictionary is null rather than removing the
			// manager.
			helper.setConfigurationManager(new ConfigurationManager((Dictionary)null));
			if (helper.isColdfusionLogCFLogger()) {
				appenderManager.removeAppender();
			}
		} else if (event.getTopic().equals(FusionReactorColdFusionPluginHelper.EVENT_PLUGIN_PROCESS_CONFIG_CHANGES)) {
			// The changed entries go over the current configuration, so a switch takes effect at once.
			ConfigurationManager configurationManager = helper.getConfigurationManager();
			// Example: current {log.coldfusionlogs=true, log.coldfusionservermontior=true} with
			// changes {log.coldfusionlogs=false} yields {log.coldfusionlogs=false,
			// log.coldfusionservermontior=true}.
			configurationManager.setConfiguration(configurationManager.putAll(new Hashtable((Map) event.getPayload().get("ConfigChanges")), configurationManager.getConfiguration()));
		}
	}

	private void sendRegisterPlugin() {
		// Registration is sent only when at least one of the two capabilities was detected.
		if (helper.isColdfusionLogCFLogger() || helper.isColdfusionMonitorMonitoringService()) {
			FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_REGISTER_PLUGIN, null));
		}
	}

	private void sendCapabilities() {
		if (helper.isColdfusionLogCFLogger()) {
			FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_COLDFUSION_LOGGER, null));
		}
		if (helper.isColdfusionMonitorMonitoringService()) {
			FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_MONITORING_SERVICE, null));
		}		
	}

	/*
	 * Throws an exception if the FusionReactor API is not available
	 */
	public static void isFusionReactorAvailable() {
		FRAPI.getInstance().sendOsgiEventAsync(new Event(FusionReactorColdFusionPluginHelper.EVENT_SERVLET_TEST, null));
	}
}
