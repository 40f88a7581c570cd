/*
 * Adapts the ColdFusion plugin to the IPlugin and ISchedulable contracts: it applies settings from
 * the UI, supplies the UI configuration elements, and on each scheduled poll asks the core to poll
 * when server-monitor logging or metrics are on. Its state lives in a static helper shared by
 * every instance, and setConfigurationUpdater replaces that helper's configuration manager. Work
 * that must reach the core goes through the OSGi component given to setOsgiComponent, so both
 * setters must run before configure or poll.
 */
package com.valbevan.fusionreactor.plugin.internal.coldfusion;

import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.ISchedulable;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionLinePerformanceManager;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.IConfigurationUpdater;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class FusionReactorColdFusionPlugin implements IPlugin, ISchedulable {
  private IConfigurationUpdater configurationUpdater;
  private IPluginPlatform platform;
  private IConfigurationUpdater updater;
  /**
   * Static, so the component and every caller of getHelper see the same flags and the same
   * configuration manager.
   */
  private static FusionReactorColdFusionPluginHelper helper = new FusionReactorColdFusionPluginHelper();
  private FusionReactorPluginComponent fusionReactorPluginComponent;

  public FusionReactorColdFusionPlugin() {

  }

  @Override
  public List configure(final Map configuredElements) {

    // Only an explicitly supplied key changes line tracking; parseBoolean turns any value other
    // than a case-insensitive "true", such as "yes", into off.
    if (configuredElements.containsKey("performance.linetracking")) {
      String val = (String) configuredElements.get("performance.linetracking");
      ColdFusionLinePerformanceManager.getInstance().setActive(Boolean.parseBoolean(val));
    }

    // Configure the plugin
    Map<String, String> configChanges = helper.getConfigurationManager().configure(configuredElements);
    // A null result means nothing changed, so no event is posted to the core.
    if (configChanges != null) {
      // Send changes to the core plugin, if any
      fusionReactorPluginComponent.sendConfigurationChanges(configChanges);
    }

    // Return null to not update the UX configured values according to the return from this method - we're managing
    // this ourselves
    return null;
  }

  @Override
  public long getPollIntervalMilliseconds() {
    // Five seconds between poll calls.
    return 5000;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public List getUxPluginConfigurationElements() {
    // The cast holds only after setConfigurationUpdater has installed a PluginConfigurationManager
    // in the helper.
    return ((PluginConfigurationManager) helper.getConfigurationManager()).getUxPluginConfigurationElements(helper);
  }

  @Override
  public boolean isConfigurable() {
    return true;
  }

  @Override
  public boolean poll(final long serialNumber) {
    // A poll event is sent only when the monitoring-service flag is set and at least one of the
    // two settings reads "true" ignoring case; a missing value counts as off. For example, log
    // unset and metric "TRUE" still sends a poll.
    if (helper.isColdfusionMonitorMonitoringService() && ((helper.getPluginConfigurationValue(
        "log.coldfusionservermontior") != null && ((String) helper.getPluginConfigurationValue(
        "log.coldfusionservermontior")).equalsIgnoreCase("true")) || (helper.getPluginConfigurationValue(
        "metric.activesessioncount") != null && ((String) helper.getPluginConfigurationValue(
        "metric.activesessioncount")).equalsIgnoreCase("true")))) {
      fusionReactorPluginComponent.sendPoll();
    }
    // Returns true whether or not a poll event was sent.
    return true;
  }

  @Override
  public void init(final IPluginPlatform pluginPlatform) {
    platform = pluginPlatform;
    pluginPlatform.log(Level.INFO, "Starting");
  }

  public void setConfigurationUpdater(final IConfigurationUpdater updater) {
    this.updater = updater;
    // Replaces the shared helper's manager, so whatever configuration the previous manager held is
    // no longer used.
    helper.setConfigurationManager(new PluginConfigurationManager(updater));
  }

  @Override
  public short getScheduleStrategy() {
    return 1;
  }

  public static FusionReactorColdFusionPluginHelper getHelper() {
    return helper;
  }

  public void setOsgiComponent(final FusionReactorPluginComponent fusionReactorPluginComponent) {
    this.fusionReactorPluginComponent = fusionReactorPluginComponent;
  }

  @Override
  public void destroy() {
    // Guards against destroy running when init never did.
    if (platform != null) {
      platform.log(Level.INFO, "Stopping");
    }
  }
}
