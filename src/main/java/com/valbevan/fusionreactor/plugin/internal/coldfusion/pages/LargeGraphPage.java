/*
 * Builds the JSON description of a single large graph page whose series, title and mode all come
 * from request parameters. doCommand settles the scaling and average toggles, adds notices, and
 * then builds one full-size graph, whose series addSeries takes from the comma-separated "name"
 * parameter. The presence of a "size" parameter selects live mode, which changes the precision,
 * the refresh control and the selected toggle. Without it, the page gets a pan control and a
 * refresh button instead. getToggleControls rebuilds the current parameters into a Live link plus
 * aggregation buttons, so the page can switch between views.
 */
package com.valbevan.fusionreactor.plugin.internal.coldfusion.pages;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.internal.coldfusion.FusionReactorColdFusionPlugin;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.GraphHelper;
import com.valbevan.fusionreactor.toolkit.ui.ColorUtils;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LargeGraphPage extends PageContributorImpl {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)

    private IMetroService metroService;
    /**
     * Cached metrics handle, filled by getMetro on the first series lookup.
     */
    private IMetro metro;
    /**
     * Optional and dynamic, so it can change during a request; volatile plus a local copy in
     * doCommand keeps each use consistent.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ILinkedHelpProvider helpService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)

    private IColdFusionServerStats coldFusionStats;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration config;

    /**
     * Fetches the handle once and reuses it; unbinding metroService later does not clear this
     * cached handle.
     */
    private IMetro getMetro() {
        if (metro == null) {
            metro = metroService.service();
        }
        return metro;
    }

    @Override
    protected void doCommand() throws Exception {
        // Configured auto scaling applies first and a scaleYAxis parameter overrides it; any value
        // other than "true" in any case turns it off.
        boolean setMax = false;
        if (config != null) {
            setMax = config.getBooleanValueOrDefault("graph.auto.scaling", false);
        }
        //this will override any config values
        String param = parameters.get("scaleYAxis");
        if (param != null) {
            setMax = Boolean.parseBoolean(param);
        }
        // The displayAverage parameter wins when present; config is read only when the parameter
        // is absent and config is bound.
        boolean displayAverage = false;
        String avgParam = parameters.get("displayAverage");
        if (avgParam != null) {
            displayAverage = Boolean.parseBoolean(avgParam);
        } else if (config != null) {
            displayAverage = config.getBooleanValueOrDefault("graph.display.average", false);
        }

        // String.valueOf turns a missing title into the text "null" rather than failing.
        PageBuilder builder = new PageBuilder(getPageUrlId(), String.valueOf(parameters.get("title")));

        builder.addScaleGraphMaxButton(setMax);
        builder.addDisplayGraphAverageButton(displayAverage);
        builder.addSetHomePageButton();
        //check if graphs are enabled, if not show a warning
        boolean graphingEnabled = FusionReactorColdFusionPlugin.getHelper().isGraphingEnabled();
        if (!graphingEnabled) {
            final CustomSectionBuilder textSection = builder.addTextSection("Graphing is Disabled", "Graphing of gathered metrics is currently disabled. " +
                    "You can enabled graph via the plugin configuration. " +
                    Link.reactorCommandHref("pluginConfig", "&id=fr-coldfusion-plugin", "ColdFusion Plugin Settings"), " alert alert-info");
            textSection.setShowHeader(false);
        }
        // Unlike the system metrics page, there is no edition or memory check here, only the
        // general monitoring notice.
        if (!coldFusionStats.isMonitoringEnabled()) {
            // Single read of the volatile field, so the null check and both help calls use the
            // same provider.
            final ILinkedHelpProvider help = helpService;
            String helpLink = help == null ? "<a href='http://docs.vendor.example/' target='_blank'>FusionReactor Documentation</a>" : "<a href='" + help.getURL("cf.plugin.setup") + "' target='_blank'>" + help.getDisplayText("cf.plugin.setup") + "</a>";
            final CustomSectionBuilder textSection = builder.addTextSection("Monitoring Disabled", "ColdFusion monitoring service is currently disabled, some metrics may not be available. " +
                    "Please enable ColdFusion monitoring in ColdFusion Enterprise admin console. Please refer to " + helpLink, " alert alert-info");
            textSection.setShowHeader(false);
        }
        //add graph
        if (graphingEnabled) {
            GraphSection graphSection = builder.addGraphSection("graphsec_" + getPageUrlId(), "");
            graphSection.setAutoScale(setMax);
            graphSection.setDisplayAverageGraph(displayAverage);
            graphSection.setShowHeader(false);
            graphSection.setType(GraphSection.Type.Full);
            Graph graph = graphSection.addGraph("graph_" + getPageUrlId(), Graph.Type.normal);
            // build the array of series
            addSeries(graph);
            // add an interactive control for pan the graph
            if (!isLive()) {
                graphSection.addBottomControl(addPanControl());
                builder.addRefreshButton();
            } else {
                builder.addHiddenRefreshTimer(PageBuilder.RefreshValue.Five);
            }
            // The selected id is "agg_" plus getSelected, so live mode selects the "agg_live"
            // button built in getToggleControls; otherwise it is "agg_" plus the type, "agg_none"
            // by default.
            ToggleControl tc = new ToggleControl("graph_type_toggle", "", getToggleControls(), "agg_" + getSelected());
            graphSection.addBottomControl(tc);
            // Same condition as isLive, so only live pages get size 60, which matches the size=60
            // that the Live link adds.
            if (parameters.get("size") != null) {
                graphSection.setSize(60);
            }
        }
        setPageString(builder.toJSONString());
    }

    /**
     * Each comma-separated id in "name" becomes one line series. Colours come from one list sized
     * to the id count and are picked by position, so an id with no series still uses up its
     * colour. With panelEach, each series that is found gets its own panel with its index
     * appended, e.g. "graph_cfLarge1". Otherwise all series share one panel, added once after the
     * loop even if no id matched.
     */
    private void addSeries(Graph graph) {
        // A missing name parameter becomes "null", which is then looked up as a single id.
        String name = String.valueOf(parameters.get("name"));
        String[] split = name.split(",");
        List<Color> colors = ColorUtils.getColors(split.length);
        Panel panel = new Panel("graph_" + getPageUrlId(), Panel.PanelType.date);
        boolean panelEach = parameters.containsKey("panelEach");
        for (int i = 0; i < split.length; i++) {
            if (panelEach) {
                panel = new Panel("graph_" + getPageUrlId() + i, Panel.PanelType.date);
            }
            String id = split[i];
            Series<?> metroSeries = getMetro().getSeries(id);
            if (metroSeries != null) {
                // The series' scale minimum and maximum are narrowed to int; type, stacking and
                // precision all come from the request parameters.
                GraphSeries gSeries = new GraphSeries(metroSeries.getId(), metroSeries.getName(), metroSeries.getDescription(), GraphSeries.Type.line, metroSeries.getScaleMinimum().intValue(), metroSeries.getScaleMaximum().intValue(), colors.get(i), colors.get(i), getType());
                gSeries.setStacked(getStacked());
                gSeries.setPrecision(getPrecision());
                panel.addSeries(gSeries);
                if (panelEach) {
                    graph.addPanel(panel);
                }
            }
        }
        if (!panelEach) {
            graph.addPanel(panel);
        }
    }

    /**
     * Any stacked value, even "false", gives regular stacking; only an absent parameter gives
     * none.
     */
    private GraphSeries.StackedType getStacked() {
        Object stacked = parameters.get("stacked");
        if (stacked == null) {
            return GraphSeries.StackedType.none;
        }
        return GraphSeries.StackedType.regular;
    }

    /**
     * Feeds the toggle's selected id: "live" in live mode, otherwise the aggregation type.
     */
    private String getSelected() {
        if (isLive()) {
            return "live";
        }
        return getType();
    }

    /**
     * Builds an empty toggle control used to pan the graph
     *
     * @return the control
     */
    private IControl addPanControl() {
        // Returns a toggle with an empty button list and only a class name set.
        List<ButtonControl> controls = new ArrayList<ButtonControl>();
        ToggleControl tc = new ToggleControl("selectors", "", controls, "select_select");
        tc.setClassNames("graph-controls");
        return tc;
    }

    /**
     * Depends only on whether "size" is present, not on its value, so size=0 also counts as live.
     */
    private boolean isLive() {
        return parameters.containsKey("size");
    }

    /**
     * Live series show 0 decimal places and aggregated series show 2.
     */
    public int getPrecision() {
        if (isLive()) {
            return 0;
        }
        return 2;
    }

    /**
     * Defaults to "none", the value passed to the 1 Hour aggregation button.
     */
    private String getType() {
        return parameters.get("type") == null ? "none" : parameters.get("type");
    }

    /**
     * Provides the unique id for the page
     *
     * @return id for the page
     */
    @Override
    protected String getPageUrlId() {
        // Fixed id that prefixes the section, graph and panel ids and is the command the Live link
        // targets.
        return "cfLarge";
    }

    /**
     * Builds the buttons for switching between live and aggregated views
     *
     * @return the controls
     */
    public List<ButtonControl> getToggleControls() {
        List<ButtonControl> controls = new ArrayList<ButtonControl>();
        // Works on a copy, so the parameters map used by the rest of the page is left unchanged.
        HashMap liveParameters = new HashMap(parameters);
        liveParameters.remove("p");
        liveParameters.remove("size");
        liveParameters.remove("type");
        // With p, size and type removed, the Live link keeps the other parameters such as name and
        // title, and the appended size=60 is what isLive then detects.
        ButtonControl control = new ButtonControl("agg_live", "Live", Link.reactorCommand(getPageUrlId(), parametersAsString(liveParameters) + "&size=60"));
        control.setIcon(IControl.Icon.clock);
        controls.add(control);
        // Aggregation buttons are built by GraphHelper from a type value and a label; "none"
        // matches getType's default.
        controls.add(GraphHelper.buildAggButton("none", "1 Hour"));
        controls.add(GraphHelper.buildAggButton("1m", "1 Day"));
        controls.add(GraphHelper.buildAggButton("1h", "1 Week"));
        return controls;
    }

    //DI

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    /**
     * Clears the field only if it still holds the service being removed, so a replacement bound
     * earlier is kept.
     */
    protected void unbindMetroService(IMetroService service) {
        if (this.metroService == service) {
            this.metroService = null;
        }
    }

    protected void bindHelpService(ILinkedHelpProvider helpService) {
        this.helpService = helpService;
    }

    /**
     * Identity check as above; once cleared, doCommand falls back to the fixed documentation link.
     */
    protected void unbindHelpService(ILinkedHelpProvider provider) {
        if (this.helpService == provider) {
            this.helpService = null;
        }
    }

    protected void bindColdFusionStats(IColdFusionServerStats coldFusionStats) {
        this.coldFusionStats = coldFusionStats;
    }

    /**
     * Identity check as above, protecting a newer stats binding from the removal of an older one.
     */
    protected void unbindColdFusionStats(IColdFusionServerStats stats) {
        if (this.coldFusionStats == stats) {
            this.coldFusionStats = null;
        }
    }

    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    /**
     * Identity check as above; with config null, doCommand uses false unless the parameters say
     * otherwise.
     */
    protected void unbindConfig(IConfiguration configuration) {
        if (this.config == configuration) {
            this.config = null;
        }
    }
}
