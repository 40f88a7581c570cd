/*
 * Builds the JSON description of a ColdFusion metrics page made of notices and graphs. doCommand
 * first settles the auto-scale and average toggles from configuration and request parameters. It
 * then adds page controls and whichever notices apply to the server's edition and version. When
 * graphing is enabled, it hands a multi-graph section to setupGraphs. setupGraphs picks graphs by
 * server version and fetches each series through getMetro, which caches the metrics handle on
 * first use. The bind and unbind methods keep the injected service fields that doCommand reads up
 * to date.
 */
package com.valbevan.fusionreactor.plugin.internal.coldfusion.pages;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.internal.coldfusion.FusionReactorColdFusionPlugin;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ColdFusionSystemMetrics extends PageContributorImpl {

    /**
     * Page id returned by getPageUrlId and passed to the PageBuilder as this page's identity.
     */
    public static final String FREC_SYS_METRICS = "_frec_sys_metrics";
    /**
     * Matches per-application cached query count series one level below the shared prefix; ".+"
     * needs at least one character after the last slash, so the bare prefix itself never matches.
     */
    private static final Pattern APP_CACHE_QUERY_PATTERN = Pattern.compile("/com/valbevan/fusionreactor/frec/realtime/APPCACHEDQUERYCOUNT/.+");
    private static final Pattern SERVER_CACHE_QUERY_PATTERN = Pattern.compile("/com/valbevan/fusionreactor/frec/realtime/SERVERCACHEDQUERYCOUNT/.+");

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    /**
     * Metrics handle filled lazily by getMetro; it stays null until the first series lookup.
     */
    private IMetro metro;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IColdFusionServerStats coldFusionStats;
    /**
     * Optional and dynamic, so it can be bound or cleared while a page is being built; volatile
     * makes that change visible across threads, and readers copy it to a local before use.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ILinkedHelpProvider helpService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration config;

    @Override
    protected void doCommand() throws Exception {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "CF System Metrics");
        // Auto scaling starts false, takes the configured value when config is bound, and a
        // scaleYAxis parameter replaces both; e.g. config true with scaleYAxis=false gives false.
        boolean setMax = false;
        if (config != null) {
            setMax = config.getBooleanValueOrDefault("graph.auto.scaling", false);
        }
        //this will override any config values
        String param = parameters.get("scaleYAxis");
        if (param != null) {
            // Boolean.parseBoolean yields true only for "true" in any case, so any other value,
            // such as "yes", turns scaling off.
            setMax = Boolean.parseBoolean(param);
        }
        builder.addScaleGraphMaxButton(setMax);
        // Here the parameter is checked first and config is read only when the parameter is
        // absent; the precedence ends up the same as for scaling.
        boolean displayAverage = false;
        String avgParam = parameters.get("displayAverage");
        if (avgParam != null) {
            displayAverage = Boolean.parseBoolean(avgParam);
        } else if (config != null) {
            displayAverage = config.getBooleanValueOrDefault("graph.display.average", false);
        }
        builder.addDisplayGraphAverageButton(displayAverage);
        builder.addRefreshControl(PageBuilder.RefreshValue.Five, PageBuilder.RefreshValue.None, PageBuilder.RefreshValue.Five,
            PageBuilder.RefreshValue.Ten, PageBuilder.RefreshValue.Thirty, PageBuilder.RefreshValue.Sixty);

        builder.addSetHomePageButton();
        //check if graphs are enabled, if not show a warning
        boolean graphingEnabled = FusionReactorColdFusionPlugin.getHelper().isGraphingEnabled();
        if (!graphingEnabled) {
            final CustomSectionBuilder textSection = builder.addTextSection("Graphing is Disabled", "Graphing of gathered metrics is currently disabled. " +
                "You can enabled graph via the plugin configuration. " +
                Link.reactorCommandHref("pluginConfig", "&id=fr-coldfusion-plugin", "ColdFusion Plugin Settings"), " alert alert-info");
            textSection.setShowHeader(false);
        }

        // The Standard edition gets this single notice, and the monitoring and memory checks in
        // the else branch are skipped.
        if (coldFusionStats.isStandard()) {
            final CustomSectionBuilder textSection = builder.addTextSection("Monitoring Disabled", "Some monitoring is not available on the ColdFusion Standard edition.", " alert alert-info");
            textSection.setShowHeader(false);
        } else {
            if (!coldFusionStats.isMonitoringEnabled()) {
                // Reading the volatile field once keeps the null check and both help calls on the
                // same provider, even if it is unbound in between.
                final ILinkedHelpProvider help = helpService;
                // Without a bound help provider, a fixed documentation link is used; otherwise the
                // link's address and text come from the provider's "cf.plugin.setup" entry.
                String helpLink = help == null ? "<a href='http://docs.vendor.example/' target='_blank'>FusionReactor Documentation</a>" : "<a href='" + help.getURL("cf.plugin.setup") + "' target='_blank'>" + help.getDisplayText("cf.plugin.setup") + "</a>";
                final CustomSectionBuilder textSection = builder.addTextSection("Monitoring Disabled", "ColdFusion monitoring service is currently disabled, some metrics may not be available. " +
                    "Please enable ColdFusion monitoring in ColdFusion Enterprise admin console. Please refer to " + helpLink, " alert alert-info");
                textSection.setShowHeader(false);
            }
            // Memory monitoring is checked only for PRE_EIGHTEEN servers, and exactly one of two
            // notices is then added: info when it is off, a warning when it is on.
            if (coldFusionStats.getCFVersion() == ColdFusionServerStats.ColdFusionVersion.PRE_EIGHTEEN) {
                if (!coldFusionStats.isMemoryMonitoringEnabled()) {
                    final ILinkedHelpProvider help = helpService;
                    String helpLink = help == null ? "<a href='http://docs.vendor.example/' target='_blank'>FusionReactor Documentation</a>" : "<a href='" + help.getURL("cf.plugin.setup") + "' target='_blank'>" + help.getDisplayText("cf.plugin.setup") + "</a>";
                    final CustomSectionBuilder textSection = builder.addTextSection("Monitoring Disabled", "ColdFusion memory monitoring is currently disabled, some metrics may not be available. " +
                        "Please enable ColdFusion monitoring in ColdFusion Enterprise admin console. Please refer to " + helpLink, " alert alert-info");
                    textSection.setShowHeader(false);
                } else {
                    final CustomSectionBuilder textSection = builder.addTextSection("Memory Tracking Enabled", "ColdFusion Memory Tracking is currently enabled, this has been known to cause " +
                        "ColdFusion servers to hang or crash. Please only leave this feature enabled when absolutely necessary, and only for as long as you need to.", " alert alert-warn");
                    textSection.setShowHeader(false);
                }
            }
        }

        // Graphs are added to the builder only after all the notices, and only when graphing is
        // enabled.
        if (graphingEnabled) {
            GraphSection cfGraphs = builder.addGraphSection("_cf_graphs", "CF Metrics");
            cfGraphs.setAutoScale(setMax);
            cfGraphs.setDisplayAverageGraph(displayAverage);
            cfGraphs.setShowHeader(false);
            cfGraphs.setType(GraphSection.Type.Multi);
            // The version decides which scope graph is drawn and whether the per-query cache
            // graphs are tried.
            setupGraphs(cfGraphs, coldFusionStats.getCFVersion());
        }

        // Serialises the builder only after every section has been added; anything added to the
        // builder after this line would not appear in the page string.
        setPageString(builder.toJSONString());
    }

    /**
     * Adds graphs to the section in the order they should appear, each with a percentage width, a
     * fixed height, a title and an id.
     */
    private void setupGraphs(GraphSection cfGraphs, final ColdFusionServerStats.ColdFusionVersion cfVersion) {
        cfGraphs.setSize(60);
        // Servers other than EIGHTEEN_OLD_API get a stacked graph of five size series;
        // EIGHTEEN_OLD_API gets a plain graph with the same title and id but only the template
        // cache size series.
        if (cfVersion != ColdFusionServerStats.ColdFusionVersion.EIGHTEEN_OLD_API) {
            FRECMetricsPage.addStackedGraph("66%", "200px", "Scopes (KB)", "_scopes", cfGraphs, getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/SESSIONSCOPESSIZE"), getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/QUERYCACHESIZE"), getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/TEMPLATECACHESIZE"), getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/APPLICATIONSCOPESSIZE"), getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/SERVERSCOPESIZE"));
        } else {
            FRECMetricsPage.addGraph("66%", "200px", "Scopes (KB)", "_scopes", cfGraphs, getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/TEMPLATECACHESIZE"));
        }
        FRECMetricsPage.addGraph("33%", "200px", "Query Cache", "_cf_query_cache", cfGraphs, getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/CACHEDQUERYCOUNT"));
        // The per-query cache graphs are attempted only for EIGHTEEN_NEW_API, and only when the
        // plugin helper reports per-application query monitoring as enabled.
        if (cfVersion == ColdFusionServerStats.ColdFusionVersion.EIGHTEEN_NEW_API && FusionReactorColdFusionPlugin.getHelper().isPerAppQueryMonitoringEnabled()) {
            final List<Series<?>> appSeries = getMetro().getSeries(APP_CACHE_QUERY_PATTERN);
            final List<Series<?>> serverSeries = getMetro().getSeries(SERVER_CACHE_QUERY_PATTERN);
            // A null or empty result counts as absent, so no graph is added without series.
            final boolean appSeriesPresent = appSeries != null && !appSeries.isEmpty();
            final boolean serverSeriesPresent = serverSeries != null && !serverSeries.isEmpty();

            // The width depends on the other list: if both lists are present each graph gets 50%,
            // and if only one is present it gets 100%.
            if (appSeriesPresent) {
                FRECMetricsPage.addGraph(serverSeriesPresent ? "50%" : "100%", "200px", "App Query Cache (Top 5 Count)", "_cf_app_query_cache", cfGraphs, getTopFiveSeries(appSeries));
            }
            if (serverSeriesPresent) {
                FRECMetricsPage.addGraph(appSeriesPresent ? "50%" : "100%", "200px", "Server Query Cache (Top 5 Count)", "_cf_server_query_cache", cfGraphs, getTopFiveSeries(serverSeries));
            }
        }
        FRECMetricsPage.addGraph("33%", "200px", "Template Cache", "_temp_cache", cfGraphs, getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/TEMPLATECACHECOUNT"));
        FRECMetricsPage.addGraph("33%", "200px", "Template Cache Hit Ratio", "_temp_hit_ratio", cfGraphs, getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/TEMPLATECACHEHITRATIO"));
        FRECMetricsPage.addGraph("33%", "200px", "CF Threads (Count/5sec)", "_cf_threads", cfGraphs, getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/CFTHREADRUNNING"), getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/CFTHREADQUEUED"));
        FRECMetricsPage.addGraph("33%", "200px", "Throttled Memory", "_cf_throt_mem", cfGraphs, getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/TOTALTHROTTLEMEMORYUSED"));
        FRECMetricsPage.addGraph("33%", "200px", "Throttled Queue Size", "_cf_queue_size", cfGraphs, getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/THROTTLEQUEUESIZE"));
        FRECMetricsPage.addGraph("33%", "200px", "Concurrent User Count", "_cf_concurrent_usr", cfGraphs, getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/CONCURRENTUSERCOUNT"));
    }

    /**
     * Looks up one series by its exact id and hands whatever getSeries returns straight to the
     * graph helpers.
     */
    private Series<?> getMetroSeries(String id) {
        return getMetro().getSeries(id);
    }

    /**
     * Asks metroService once and then reuses the handle; unbinding metroService later clears only
     * that field, not this cached handle.
     */
    private IMetro getMetro() {
        if (metro == null) {
            metro = metroService.service();
        }
        return metro;
    }

    @Override
    protected String getPageUrlId() {
        return FREC_SYS_METRICS;
    }

    /**
     * Get the top 5 busiest series as an array
     *
     * @param seriesList the full series list
     * @return the top 5 series, or all if there are less than 5
     */
    private static Series<?>[] getTopFiveSeries(List<Series<?>> seriesList) {
        // Sorts the caller's list in place, highest latest value first, with series that have no
        // latest value moved to the end; e.g. latest values 3, null, 9 sort to 9, 3, null.
        Collections.sort(seriesList, new Comparator<Series<?>>() {
            @Override
            public int compare(final Series<?> o1, final Series<?> o2) {
                // The second series is checked first, so a null latest value on o2 puts o1 ahead,
                // unless o1 has none either.
                final Metric<?> o2Metric = o2.getLatestDiscreteValue();
                if (o2Metric == null) {
                    return o1.getLatestDiscreteValue() == null ? 0 : -1;
                }
                final Metric<?> o1Metric = o1.getLatestDiscreteValue();
                if (o1Metric == null) {
                    return 1;
                }
                // Values are cast to Long, and comparing o2 against o1 reverses natural order to
                // give descending order.
                return ((Long) o2Metric.getValue()).compareTo((Long) o1Metric.getValue());
            }
        });
        // Keeps at most the first five after sorting; a list of three returns all three, and an
        // empty list returns an empty array.
        return seriesList.subList(0, Math.min(5, seriesList.size())).toArray(new Series[0]);
    }

    //DI

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    /**
     * Clears the field only if it still holds the service being removed, so a late unbind of a
     * replaced service does not wipe out its successor.
     */
    protected void unbindMetroService(IMetroService service) {
        if (this.metroService == service) {
            this.metroService = null;
        }
    }

    protected void bindColdFusionStats(IColdFusionServerStats coldFusionStats) {
        this.coldFusionStats = coldFusionStats;
    }

    /**
     * Same identity check as unbindMetroService, so a newer binding survives the removal of an
     * older one.
     */
    protected void unbindColdFusionStats(IColdFusionServerStats stats) {
        if (this.coldFusionStats == stats) {
            this.coldFusionStats = null;
        }
    }

    protected void bindHelpService(ILinkedHelpProvider helpService) {
        this.helpService = helpService;
    }

    /**
     * Identity check as above; because the field is volatile, readers in doCommand see the cleared
     * value and fall back to the fixed link.
     */
    protected void unbindHelpService(ILinkedHelpProvider provider) {
        if (this.helpService == provider) {
            this.helpService = null;
        }
    }

    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    /**
     * Identity check as above; a null config makes doCommand skip the configured defaults and use
     * false unless parameters say otherwise.
     */
    protected void unbindConfig(IConfiguration configuration) {
        if (this.config == configuration) {
            this.config = null;
        }
    }
}
