/*
 * OSGi component that owns the plugin and joins it to the servlet side through EventAdmin topics.
 * On activation it loads the persisted configuration under a fixed PID, or seeds it with defaults,
 * and wires the plugin back to itself. It then registers as a handler for all servlet topics and
 * posts an Activate event. Servlet events register the plugin service on demand, request the
 * configuration or set helper flags. The plugin calls back sendConfiguration and sendPoll.
 * ConfigurationAdmin and EventAdmin must be bound before activate, which uses both without null
 * checks.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.osgi.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.IConfigurationUpdater;

import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

public class FusionReactorPluginComponent implements EventHandler {
	
	/**
	 * Passes the plugin's configuration writes straight to the OSGi Configuration for this PID, so
	 * ConfigurationAdmin persists them.
	 */
	private class ConfigurationUpdaterImpl implements IConfigurationUpdater {

		private final Configuration configuration;

		public ConfigurationUpdaterImpl(Configuration configuration) {
			this.configuration = configuration;
		}

		public void update(Dictionary dictionary) throws IOException {
			configuration.update(dictionary);
		}
	}
	
	/**
	 * Hands the plugin to service consumers; it is registered only after the servlet sends
	 * RegisterPlugin.
	 */
	private class ServiceImpl implements IPluginService {
		@Override
		public IPlugin getPlugin() {
			return plugin;
		}
	}

	private Dictionary runningConfiguration = null;
	private IPluginService pluginService = null;
	private ServiceRegistration pluginServiceRegistration = null;
	private ServiceRegistration eventHandlerRegistration = null;
	private LogService logService = null;
	EventAdmin eventAdmin;
	private ConfigurationAdmin confAdmin = null;
	private Configuration configuration = null;
	private final FusionReactorColdFusionPlugin plugin;
	private ComponentContext componentContext = null;	
	private final String servicePid;
	
	/**
	 * Creates the plugin instance and sets the configuration PID.
	 */
	public FusionReactorPluginComponent() {
		// One plugin instance is created per component and kept for the component's whole
		// lifetime.
		plugin = new FusionReactorColdFusionPlugin();	
		this.servicePid = "com/valbevan/fusionreactor/plugin/coldfusion/FusionReactorColdFusionPlugin";
	}
	
	protected void activate(ComponentContext componentContext) throws Throwable {
		try {
			this.componentContext = componentContext;		
			runningConfiguration = new Hashtable();
			runningConfiguration.put("service.pid", servicePid);	
			
			// ConfigurationAdmin returns the existing configuration for this PID or creates one
			// with no properties, which the null check below detects.
			Configuration configuration = confAdmin.getConfiguration(servicePid);			
						
			// These calls must come first: setConfigurationUpdater creates the manager that
			// setConfiguration fills below.
			plugin.setConfigurationUpdater(new ConfigurationUpdaterImpl(configuration));	
			plugin.setOsgiComponent(this);
			
			// Null properties mean nothing has been persisted yet, so the defaults are both saved
			// and loaded. On later activations the saved dictionary is loaded instead.
			if (configuration.getProperties() == null){
				Dictionary cleanConfiguration = plugin.getHelper().getDefaultPluginConfiguration();			
				configuration.update(cleanConfiguration);
				plugin.getHelper().getConfigurationManager().setConfiguration(cleanConfiguration);
			} else {
				plugin.getHelper().getConfigurationManager().setConfiguration(configuration.getProperties());
			}
			
			Dictionary eventDictionary = new Hashtable();		
			eventDictionary.put("event.topics", "com/valbevan/fusionreactor/plugin/coldfusion/servlet/*");
			// The handler is registered only after the configuration is loaded, so incoming events
			// can read it. The wildcard matches every servlet topic that handleEvent checks.
			eventHandlerRegistration = componentContext.getBundleContext().registerService(EventHandler.class.getName(), this, eventDictionary);
			
			sendActivate(plugin.getHelper().getConfigurationManager().getConfiguration());
		}
		catch (Throwable t) {
            // On failure, any plugin service registration is removed before the error is rethrown
            // to the component runtime.
            if (pluginServiceRegistration != null) {
            	pluginServiceRegistration.unregister();
            	pluginServiceRegistration = null;
            }
            throw t;
        }
	}
	
	protected void deactivate(ComponentContext componentContext) throws Exception {
		// sendEvent is synchronous, so Deactivate listeners finish before the plugin is destroyed
		// and the registrations are removed.
		eventAdmin.sendEvent(new Event("com/valbevan/fusionreactor/plugin/coldfusion/plugin/Deactivate", (Map) null));
		plugin.destroy();
		if (pluginServiceRegistration != null) {
            pluginServiceRegistration.unregister();
        }
        pluginServiceRegistration = null;
        if (eventHandlerRegistration != null) {
            eventHandlerRegistration.unregister();
        }
        eventHandlerRegistration = null;
	}

	/**
	 * synchronized keeps events from running concurrently, so the check-then-register step below
	 * cannot register the service twice.
	 */
	public synchronized void handleEvent(Event event) {
		try {
			String replyTopic = getReplyTopic(event);
			Map response = null;		
			/* Register the plugin service the first time the servlet asks for it.
			 */
			if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/coldfusion/servlet/RegisterPlugin")) {
				// Later RegisterPlugin events keep the existing registration.
				if (pluginServiceRegistration == null) {
					pluginServiceRegistration = componentContext.getBundleContext().registerService(IPluginService.class.getName(),
			                new ServiceImpl(), null);
				}
			}		

			// The helper flags set below only ever become true here. They decide which settings
			// the configuration UI lists and whether polls are forwarded.
			if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/coldfusion/servlet/GetConfiguration")) {
				sendConfiguration(plugin.getHelper().getConfigurationManager().getConfiguration());
			} else if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionLogger")) {
				plugin.getHelper().setColdFusionLogCFLogger(true);				
			} else if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionMonitoringService")) {
				plugin.getHelper().setColdFusionMonitorMonitoringService(true);				
			}
			
			// Any event carrying a ReplyTopic property gets a reply event on that topic, sent
			// synchronously once handling is done.
			if (replyTopic != null) {
				sendReply(replyTopic, response);
			}
		} catch (Throwable t) {
			// Errors are printed instead of thrown, so they do not propagate into EventAdmin's
			// delivery.
			t.printStackTrace();
		}		
	}
	
	private void sendReply(String replyTopic, Map replyMap) {		
		if (replyTopic != null) {
			Event replyEvent = new Event(replyTopic, replyMap);
			eventAdmin.sendEvent(replyEvent);		
		}
	}
	
	/*
	 * Is there a reply topic on the event we just received?
	 */
	private String getReplyTopic(Event event) {
		String[] names = event.getPropertyNames();
		String replyTopic = null;
		// Scans the property names and returns null when ReplyTopic is absent. A non-String value
		// fails the cast, and handleEvent catches that failure.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals("ReplyTopic")) {
				replyTopic = (String) event.getProperty("ReplyTopic");
			}
		}
		return replyTopic;
	}
	
	protected void sendActivate(Dictionary configuredElements) {
		Map payLoad = new HashMap();
		payLoad.put("Configuration", configuredElements);
		// postEvent delivers asynchronously, so activate does not wait for listeners.
		eventAdmin.postEvent(new Event("com/valbevan/fusionreactor/plugin/coldfusion/plugin/Activate", payLoad));
	}
	
	protected void sendConfiguration(Dictionary configuredElements) {
		Map payLoad = new HashMap();
		payLoad.put("Configuration", configuredElements);
		eventAdmin.postEvent(new Event("com/valbevan/fusionreactor/plugin/coldfusion/plugin/SetConfiguration", payLoad));
	}
	
	protected void sendPoll() {
		// sendEvent blocks the scheduler's poll call until every Poll listener has returned.
		eventAdmin.sendEvent(new Event("com/valbevan/fusionreactor/plugin/coldfusion/plugin/Poll", (Map) null));
	}
	
	/**
	 * Service bind and unbind callbacks for the component's references.
	 */
	protected void bindLogService(LogService logService) {
		this.logService = logService;
	}

	protected void unbindLogService(LogService logService) {
		// Clears the field only if it is the instance being unbound, so a replacement bound
		// earlier is kept.
		if (this.logService == logService) {
			this.logService = null;
		}
	}
	
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		// Same identity check as for the log service, so a newer EventAdmin survives the old one's
		// unbind.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}	
	
	protected void bindConfAdmin(ConfigurationAdmin confAdmin) {
		this.confAdmin = confAdmin;
	}

	protected void unbindConfAdmin(ConfigurationAdmin confAdmin) {
		if (this.confAdmin == confAdmin) {
			this.confAdmin = null;
		}
	}

}
