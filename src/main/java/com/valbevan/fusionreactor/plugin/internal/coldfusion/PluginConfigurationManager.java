/*
 * Builds the list of settings for the plugin's configuration page, on top of a
 * ConfigurationManager base that holds the values themselves. The list always starts with a
 * section header and ends with the line-tracking selector. Between them it adds a log-copy toggle
 * once the helper records the ColdFusion logger, and the server-monitor toggles with a performance
 * notice once it records the monitoring service. Toggles default to enabled when no value is
 * stored, while a JVM property, when set, fixes the line-tracking value and locks its selector.
 */
package com.valbevan.fusionreactor.plugin.internal.coldfusion;

import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;
import com.valbevan.fusionreactor.plugin.cfg.HTMLConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxIFieldElement;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.ConfigurationManager;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.IConfigurationUpdater;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.BooleanSelector;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

public class PluginConfigurationManager extends ConfigurationManager {
  private static final String SYS_PROP_RAW = System
      .getProperty("fr.lineperformance.enabled", null);
  /**
   * Read once at class load: null when the property is absent, otherwise true only for a
   * case-insensitive "true".
   */
  private static final Boolean SYS_PROP = SYS_PROP_RAW == null ? null : Boolean.valueOf(SYS_PROP_RAW);

  public PluginConfigurationManager(final Dictionary dictionary) {
    super(dictionary);
  }

  public PluginConfigurationManager(IConfigurationUpdater configurationUpdater) {
    super(configurationUpdater);
  }

  private String UX_COLDFUSIONPLUGIN_HEADER = "ColdFusion Plugin Configuration";

  private String UX_COLDFUSIONPLUGIN_DESC = "This section controls the configuration of the FusionReactor ColdFusion Plugin.";

  @SuppressWarnings({"unused", "rawtypes", "unchecked"})
  public List getUxPluginConfigurationElements(final FusionReactorColdFusionPluginHelper helper) {
    // Raw list because it mixes header, HTML, boolean and form-field elements.
    final List configElements = new ArrayList();

    // Add a header for this component
    configElements.add(new ConfigurationSectionHeaderElement(UX_COLDFUSIONPLUGIN_HEADER, UX_COLDFUSIONPLUGIN_DESC));

    // Coldfusion Logs
    if (helper.isColdfusionLogCFLogger()) {
      final String configuredValue = (String) helper.getPluginConfigurationValue("log.coldfusionlogs");
      // An unset value shows as Enabled; any stored value other than a case-insensitive "true"
      // shows as Disabled. For example, "TRUE" gives true and "on" gives false.
      final boolean coldfusionLogs = configuredValue == null ? true : Boolean.valueOf(configuredValue).booleanValue();
      configElements.add(
          new BooleanConfigurationElement("Create a copy of ColdFusion Log Entries", "log.coldfusionlogs",
              "When enabled, the ColdFusion Plugin will log the ColdFusion Log entries into its own log file which will be included in the FusionReactor Centralized Log Rotation when it occurs. These logs can also be used by FusionAnalytics to analyze the server. ",
              coldfusionLogs, "Enabled", "Disabled"));
    }

    // These are the same keys that poll reads, so the first two toggles here also decide whether
    // Poll events are sent.
    if (helper.isColdfusionMonitorMonitoringService()) {
      String configuredValue = (String) helper.getPluginConfigurationValue("log.coldfusionservermontior");
      final boolean coldFusionServerMonitorLog = configuredValue == null ?
          true :
          Boolean.valueOf(configuredValue).booleanValue();
      configElements.add(new BooleanConfigurationElement("Create a log of the CF Server Monitor Data",
          "log.coldfusionservermontior",
          "When enabled, the ColdFusion Plugin will log selected ColdFusion Server Monitor Data into its own log files which will be included in the FusionReactor Centralized Log Rotation when it occurs. These logs can also be used by FusionAnalytics to analyze the server.",
          coldFusionServerMonitorLog, "Enabled", "Disabled"));

      configuredValue = (String) helper.getPluginConfigurationValue("metric.activesessioncount");
      final boolean coldFusionServerMonitorMetricGraphs = configuredValue == null ?
          true :
          Boolean.valueOf(configuredValue).booleanValue();
      configElements.add(new BooleanConfigurationElement("Graph the CF Server Monitor Metrics",
          "metric.activesessioncount",
          "When enabled, the Plugin will graph the CF Server metrics into FusionReactor.",
          coldFusionServerMonitorMetricGraphs, "Enabled", "Disabled"));

      // Monitor Requests and HitCounts (CF 2021+)
      configuredValue = (String) helper.getPluginConfigurationValue("monitor.request.enabled");
      // Each monitor toggle in this block follows the same rule: a null value means enabled.
      final boolean coldFusion2021RequestMonitoring = configuredValue == null ?
          true :
          Boolean.valueOf(configuredValue).booleanValue();
      // The notice is placed directly above the extra-monitoring toggles it warns about.
      configElements.add(new HTMLConfigurationElement(
          "Enabling settings which perform extra monitoring for CF (2018 and later) can have an impact on server performance and is not recommended, especially if your server has many apps.",
          " center alert alert-info"));
      configElements.add(new BooleanConfigurationElement("Monitor CF (2021 and later) Requests and HitCounts",
          "monitor.request.enabled",
          "When enabled, the Plugin will monitor CF (2021 and later) Request and HitCounts. For any requests that happen whilst disabled, the metrics will be lost.",
          coldFusion2021RequestMonitoring, "Enabled", "Disabled"));

      // Monitor Memory (CF 2018+)
      configuredValue = (String) helper.getPluginConfigurationValue("monitor.memory.enabled");
      final boolean coldFusion2018MemoryMonitoring = configuredValue == null ?
          true :
          Boolean.valueOf(configuredValue).booleanValue();
      configElements.add(new BooleanConfigurationElement("Monitor CF (2018 and later) Memory",
          "monitor.memory.enabled", "When enabled, the Plugin will monitor CF (2018 and later) memory.",
          coldFusion2018MemoryMonitoring, "Enabled", "Disabled"));

      // Monitor Cached Query (CF 2018+)
      configuredValue = (String) helper.getPluginConfigurationValue("monitor.query.enabled");
      final boolean coldFusion2018QueryMonitoring = configuredValue == null ?
          true :
          Boolean.valueOf(configuredValue).booleanValue();
      configElements.add(new BooleanConfigurationElement("Monitor CF (2018 and later) Cached Query Stats",
          "monitor.query.enabled",
          "When enabled, the Plugin will monitor CF (2018 and later) cached query stats. There may be issues when using Redis or Memcached as the caching engine.",
          coldFusion2018QueryMonitoring, "Enabled", "Disabled"));

      // Monitor Cached Query Per App (CF 2018+)
      configuredValue = (String) helper.getPluginConfigurationValue("monitor.query.app.enabled");
      final boolean coldFusion2018QueryAppMonitoring = configuredValue == null ?
          true :
          Boolean.valueOf(configuredValue).booleanValue();
      configElements.add(new BooleanConfigurationElement("Monitor CF (2018 and later) Cached Query Stats Per Application",
          "monitor.query.app.enabled",
          "When enabled, the Plugin will monitor CF (2018 and later) cached query stats per app. Requires monitoring cached query stats to be enabled too. Always fully refresh the graph page for up-to-date stats. There may be issues when using Redis or Memcached as the caching engine.",
              coldFusion2018QueryAppMonitoring, "Enabled", "Disabled"));
    }
    String configuredValue;

    // The JVM property wins. Otherwise the stored value is passed through, and it may be null when
    // nothing is configured, unlike the toggles above, which fall back to true.
    if (SYS_PROP != null) {
      if (SYS_PROP) {
        configuredValue = "true";
      } else {
        configuredValue = "false";
      }
    } else {
      configuredValue = (String) helper.getPluginConfigurationValue("performance.linetracking");
    }

    // track line execution time
    final BooleanSelector booleanSelector = new BooleanSelector("performance.linetracking",
        "Track CFML Line Execution Times", "Enabled", "Disabled", configuredValue,
        "When enabled, the Lucee Plugin will track performance metrics for every line of CFML code");

    // Locked whenever the JVM property fixes the value; it is editable only when the stored
    // setting is in charge.
    if (SYS_PROP != null) {
      booleanSelector.setDisabled(true);
    } else {
      booleanSelector.setDisabled(false);
    }

    // Wrapped so the form field fits into the same element list as the others.
    configElements.add(new UxIFieldElement(booleanSelector));

    // Elements come back in the order built here, with the header first and line tracking last.
    return configElements;
  }
}
