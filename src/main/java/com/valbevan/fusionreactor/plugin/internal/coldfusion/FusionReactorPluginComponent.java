/*
 * Runs as an immediate OSGi component that owns the plugin instance and connects it to the core
 * through EventAdmin topics. On activation it binds the plugin to its stored ConfigurationAdmin
 * settings, merges them with defaults, subscribes to the servlet topics and announces itself with
 * an Activate event. Incoming servlet events register the plugin service, return the configuration
 * or set helper flags, and may be answered on a reply topic. Outgoing methods, called by the
 * plugin, post configuration and poll events. On deactivation the core is told first, then the
 * plugin is destroyed and both service registrations are removed.
 */
package com.valbevan.fusionreactor.plugin.internal.coldfusion;

import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionLinePerformanceManager;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.IConfigurationUpdater;

import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
/**
 * Service Component manages the life cycle of the Plugin inside FR on behalf of FR.
 */
public class FusionReactorPluginComponent implements EventHandler {
  private static final String SYS_PROP_RAW = System
      .getProperty("fr.lineperformance.enabled", null);
  /**
   * Tri-state override from the JVM: null when the property is absent, otherwise true only for a
   * case-insensitive "true". When set, it decides line tracking over the stored setting.
   */
  private static final Boolean SYS_PROP = SYS_PROP_RAW == null ? null : Boolean.valueOf(SYS_PROP_RAW);

  /**
   * Created on the first RegisterPlugin event rather than at activation, so the plugin is offered
   * to the core only once the servlet side asks for it.
   */
  private ServiceRegistration pluginServiceRegistration = null;
  private ServiceRegistration eventHandlerRegistration = null;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private LogService logService = null;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) EventAdmin eventAdmin;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private ConfigurationAdmin confAdmin = null;

  /**
   * Owned by this component and handed to the core through ServiceImpl.
   */
  private final FusionReactorColdFusionPlugin plugin;
  private ComponentContext componentContext = null;
  private final String servicePid;

  public FusionReactorPluginComponent() {
    plugin = new FusionReactorColdFusionPlugin();
    // Identity under which ConfigurationAdmin stores the plugin's settings.
    servicePid = "com/valbevan/fusionreactor/plugin/coldfusion/FusionReactorColdFusionPlugin";
  }

  protected void activate(final ComponentContext componentContext) throws Throwable {
    try {
      this.componentContext = componentContext;
      // Fetched first because the updater built next writes every later configuration change
      // through this object.
      Configuration configuration = confAdmin.getConfiguration(servicePid, null);

      // Pass the configuration to the runtime for config update
      plugin.setConfigurationUpdater(new ConfigurationUpdaterImpl(configuration));

      // Set the OSGI components
      plugin.setOsgiComponent(this);

      // Set the running configuration to the configured values imposed previously
      plugin.getHelper().getConfigurationManager().setConfiguration(
          plugin.getHelper().getConfigurationManager().putAll(configuration.getProperties(),
              plugin.getHelper().getDefaultPluginConfiguration()));

      // Register an EventHandler for the servlet topics
      final Dictionary<String, Object> eventDictionary = new Hashtable<>();
      // The wildcard subscribes to every servlet topic; handleEvent then acts only on the four it
      // recognises.
      eventDictionary.put("event.topics", "com/valbevan/fusionreactor/plugin/coldfusion/servlet/*");
      // This registration is kept and removed in deactivate, with the IPluginService one.
      eventHandlerRegistration = componentContext.getBundleContext().registerService(EventHandler.class.getName(), this, eventDictionary);

      // Activate the plugin
      Dictionary activeConfiguration = plugin.getHelper().getConfigurationManager().getConfiguration();
      // Posted asynchronously, carrying the configuration merged from the stored properties and
      // the plugin defaults just above.
      sendActivate(activeConfiguration);

      // handle system property
      if (SYS_PROP != null) {
        // The system property overrides the stored setting in both directions; only when it is
        // absent does the configuration decide, and then only if it holds the key.
        if (SYS_PROP) {
          ColdFusionLinePerformanceManager.getInstance().setActive(true);
        } else {
          ColdFusionLinePerformanceManager.getInstance().setActive(false);
        }
      } else {
        if (activeConfiguration.get("performance.linetracking") != null) {
          String val = (String) activeConfiguration.get("performance.linetracking");
          ColdFusionLinePerformanceManager.getInstance().setActive(Boolean.parseBoolean(val));
        }
      }
    } catch (Throwable t) {
      // Unregister the Plugin if it was registered, and rethrow
      if (pluginServiceRegistration != null) {
        // Withdraws a plugin service that a RegisterPlugin event may already have registered, so a
        // failed activation does not leave it offered.
        pluginServiceRegistration.unregister();
        pluginServiceRegistration = null;
      }
      // Rethrown so the framework sees the activation failure.
      throw t;
    }
  }

  /**
   * Deactivate is sent synchronously, so its handlers have returned before the plugin is destroyed
   * and its service withdrawn.
   */
  protected void deactivate(final ComponentContext componentContext) throws Exception {
    // Deactivate the plugin from the core
    eventAdmin.sendEvent(new Event("com/valbevan/fusionreactor/plugin/coldfusion/plugin/Deactivate", (Map) null));

    // Plugin maybe has additional clean up
    plugin.destroy();

    // Unregister the Plugin
    if (pluginServiceRegistration != null) {
      pluginServiceRegistration.unregister();
    }
    // Cleared unconditionally so that, after a later activation, a RegisterPlugin event registers
    // the service again.
    pluginServiceRegistration = null;
    if (eventHandlerRegistration != null) {
      eventHandlerRegistration.unregister();
    }
    eventHandlerRegistration = null;
  }

  /**
   * Synchronized so two concurrent deliveries cannot both see a null registration and register the
   * service twice.
   */
  @Override
  public synchronized void handleEvent(Event event) {
    try {
      String replyTopic = getReplyTopic(event);
      // Never filled in, so any reply event carries no payload and only signals that the request
      // was handled.
      Map response = null;

      // Register
      if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/coldfusion/servlet/RegisterPlugin")) {
        // Repeated RegisterPlugin events keep the first registration.
        if (pluginServiceRegistration == null) {
          pluginServiceRegistration = componentContext.getBundleContext().registerService(
              IPluginService.class.getName(), new ServiceImpl(), null);
        }
      }

      // Get configuration
      if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/coldfusion/servlet/GetConfiguration")) {
        // Answers on the SetConfiguration topic with the current running configuration.
        sendConfiguration(plugin.getHelper().getConfigurationManager().getConfiguration());
      }

      // Coldfusion Logger
      if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionLogger")) {
        plugin.getHelper().setColdFusionLogCFLogger(true);
      }

      // Coldfusion Monitor Service
      if (event.getTopic()
          .equals("com/valbevan/fusionreactor/plugin/coldfusion/servlet/ColdFusionMonitoringService")) {
        // Setting this flag makes the server-monitor settings appear in the UI and allows poll to
        // send Poll events.
        plugin.getHelper().setColdFusionMonitorMonitoringService(true);
      }

      // Handle replies
      if (replyTopic != null) {
        sendReply(replyTopic, response);
      }
    } catch (Throwable t) {
      // Errors are printed and swallowed so that a failing request does not propagate out of event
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

  /**
   * Returns the ReplyTopic property when present, else null; a null result means no reply event is
   * sent.
   */
  private String getReplyTopic(Event event) {
    String[] names = event.getPropertyNames();
    String replyTopic = null;
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("ReplyTopic")) {
        replyTopic = (String) event.getProperty("ReplyTopic");
      }
    }
    return replyTopic;
  }

  /**
   * Activate, SetConfiguration and ProcessConfigChanges are posted asynchronously, each with one
   * payload key, whereas Poll and Deactivate are sent synchronously.
   */
  protected void sendActivate(Dictionary configuredElements) {
    Map payLoad = new HashMap();
    payLoad.put("Configuration", configuredElements);
    eventAdmin.postEvent(new Event("com/valbevan/fusionreactor/plugin/coldfusion/plugin/Activate", payLoad));
  }

  protected void sendConfiguration(Dictionary configuredElements) {
    Map payLoad = new HashMap();
    payLoad.put("Configuration", configuredElements);
    eventAdmin.postEvent(new Event("com/valbevan/fusionreactor/plugin/coldfusion/plugin/SetConfiguration", payLoad));
  }

  protected void sendConfigurationChanges(Map<String, String> configChanges) {
    Map payLoad = new HashMap();
    payLoad.put("ConfigChanges", configChanges);
    eventAdmin.postEvent(new Event("com/valbevan/fusionreactor/plugin/coldfusion/plugin/ProcessConfigChanges",
        payLoad));

  }

  /**
   * Sent synchronously, so poll waits until the handlers of the Poll topic return.
   */
  protected void sendPoll() {
    eventAdmin.sendEvent(new Event("com/valbevan/fusionreactor/plugin/coldfusion/plugin/Poll", (Map) null));
  }

  protected void bindLogService(final LogService logService) {
    this.logService = logService;
  }

  protected void unbindLogService(final LogService logService) {
    // Clears only when the departing service is the one held, so a replacement bound before the
    // old one is unbound is kept.
    if (this.logService == logService) {
      this.logService = null;
    }
  }

  protected void bindEventAdmin(EventAdmin eventAdmin) {
    this.eventAdmin = eventAdmin;
  }

  protected void unbindEventAdmin(EventAdmin eventAdmin) {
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

  /**
   * Registered as the IPluginService; each call returns the single plugin instance this component
   * owns.
   */
  private class ServiceImpl implements IPluginService {
    @Override
    public IPlugin getPlugin() {
      return plugin;
    }
  }

  private class ConfigurationUpdaterImpl implements IConfigurationUpdater {
    private final Configuration configuration;

    public ConfigurationUpdaterImpl(final Configuration configuration) {
      this.configuration = configuration;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void update(final Dictionary properties) throws IOException {
      // Writes the whole dictionary to the ConfigurationAdmin configuration under the component's
      // PID.
      this.configuration.update(properties);
    }
  }
}
