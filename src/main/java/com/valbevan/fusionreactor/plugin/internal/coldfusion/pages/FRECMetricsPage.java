/*
 * Builds the JSON for a ColdFusion metrics page and adds two table-of-contents entries that link
 * to it. doCommand drives the work. It reads the scaling and averaging flags from configuration,
 * letting request parameters override them, and adds alert sections when graphing or monitoring is
 * off. It then adds a graph section, chosen by ColdFusion version, and tables of DB pool and hit
 * counts. Graph series are looked up by path through an IMetro that is fetched lazily from the
 * metro service and cached. The static add*Graph helpers turn a list of series into one colored
 * graph whose axis label links through buildLink. The service fields are set and cleared by the
 * bind/unbind pairs.
 */
package com.valbevan.fusionreactor.plugin.internal.coldfusion.pages;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.osgi.CFDBStats;
import com.valbevan.fusionreactor.osgi.ColdFusionHitCounts;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.internal.coldfusion.FusionReactorColdFusionPlugin;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.toolkit.ui.ColorUtils;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Registered as an IUxTocContributor service; the IGNORE configuration policy lets the component
 * activate without any configuration object.
 */
@Component(policy = ConfigurationPolicy.IGNORE)
@Service(IUxTocContributor.class)
public class FRECMetricsPage extends PageContributorImpl implements IUxTocContributor {

	/**
	 * Mandatory reference; doCommand dereferences it with no null check, so it must be bound
	 * before a page is rendered.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IColdFusionServerStats coldFusionStats;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService metroService;
	/**
	 * Cache for the IMetro that getMetro takes from metroService on first use; unbinding
	 * metroService does not clear it.
	 */
	private IMetro metro;

	/**
	 * Optional and dynamic, so it can be bound or unbound while a page is rendered; it is volatile
	 * so renders see the latest value.
	 */
	@Reference(
			   cardinality = ReferenceCardinality.OPTIONAL_UNARY,
			   policy = ReferencePolicy.DYNAMIC)
	private volatile ILinkedHelpProvider helpService;

	/**
	 * Mandatory, yet doCommand still null-checks it and falls back to false for both graph flags.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration config;

	/**
	 * Calls metroService.service() only while the cache is null; later calls reuse the stored
	 * IMetro.
	 */
	private IMetro getMetro() {
		if (metro == null) {
			metro = metroService.service();
		}
		return metro;
	}

	@Override
	protected void doCommand() throws Exception {
		// Collects every section added below; setPageString at the end stores the builder's JSON
		// as the page.
		PageBuilder builder = new PageBuilder(getPageUrlId(), "CF Metrics");

		ColdFusionServerStats.ColdFusionVersion cfVersion = coldFusionStats.getCFVersion();

		// Try and get the default scale
		boolean setMax = false;
		if (config != null) {
			setMax = config.getBooleanValueOrDefault("graph.auto.scaling", false);
		}

		// if the browser has set it
		String param = parameters.get("scaleYAxis");
		// A scaleYAxis request parameter overrides the configured default; any value other than
		// "true" (ignoring case) gives false.
		if (param != null) {
			setMax = Boolean.parseBoolean(param);
		}

		builder.addScaleGraphMaxButton(setMax);

		// Try and get the default averaging state
		boolean displayAverage = false;

		// if the browser has set it
		String avgParam = parameters.get("displayAverage");
		// Same precedence as scaling: request parameter first, then graph.display.average, then
		// false.
		if (avgParam != null) {
			displayAverage = Boolean.parseBoolean(avgParam);
		} else {
			if (config != null) {
				// show average
				displayAverage = config.getBooleanValueOrDefault("graph.display.average", false);
			}
		}

		builder.addDisplayGraphAverageButton(displayAverage);

		// Five is passed as the first argument and again among the choices that follow, alongside
		// None.
		builder.addRefreshControl(PageBuilder.RefreshValue.Five,
								  PageBuilder.RefreshValue.None,
								  PageBuilder.RefreshValue.Five,
								  PageBuilder.RefreshValue.Ten,
								  PageBuilder.RefreshValue.Thirty,
								  PageBuilder.RefreshValue.Sixty);

		builder.addSetHomePageButton();

		// When graphing is off, only the info alert is added and the graph section below is
		// skipped; the tables are still built.
		boolean graphingEnabled = FusionReactorColdFusionPlugin.getHelper().isGraphingEnabled();
		if (!graphingEnabled) {
			CustomSectionBuilder textSection = builder.addTextSection(
					"Graphing is Disabled",
					"Graphing of gathered metrics is currently disabled." + " You can enabled graph via the plugin configuration. "
							+ Link.reactorCommandHref("pluginConfig", "&id=fr-coldfusion-plugin", "ColdFusion Plugin Settings"),
					" alert alert-info");
			textSection.setShowHeader(false);
		}

		// The else-if means the monitoring-disabled alert is shown only for non-Standard editions;
		// Standard gets its own alert and no graphs.
		if (coldFusionStats.isStandard()) {
			CustomSectionBuilder textSection = builder.addTextSection(
					"Monitoring Disabled",
					"Some monitoring is not available on the ColdFusion Standard edition.",
					" alert alert-info");
			textSection.setShowHeader(false);
		} else if (!coldFusionStats.isMonitoringEnabled()) {
			// Reading the volatile field once keeps the null check and both later calls on the
			// same provider, even if it is unbound meanwhile.
			final ILinkedHelpProvider help = helpService;
			String helpLink = help == null ?
					"<a href='http://docs.example/' target='_blank'>FusionReactor Documentation</a>" :
					"<a href='" + help.getURL("cf.plugin.setup")
							+ "' target='_blank'>" + help.getDisplayText("cf.plugin.setup")
							+ "</a>";
			CustomSectionBuilder textSection = builder.addTextSection("Monitoring Disabled",
					 "ColdFusion monitoring service is currently disabled, some metrics may not be available. Please enable ColdFusion monitoring in ColdFusion Enterprise admin console. Please refer to " + helpLink,
					" alert alert-info");
			textSection.setShowHeader(false);
		}
		// add the cf graphs
		if (graphingEnabled && !coldFusionStats.isStandard()) {
			GraphSection cfGraphs = builder.addGraphSection("_cf_graphs", "CF Metrics");
			cfGraphs.setAutoScale(setMax);
			cfGraphs.setDisplayAverageGraph(displayAverage);
			cfGraphs.setShowHeader(false);
			cfGraphs.setType(GraphSection.Type.Multi);
			if (cfVersion == ColdFusionServerStats.ColdFusionVersion.EIGHTEEN_OLD_API) {
				setupCf2018Graphs(cfGraphs);
			} else {
				setupGraphs(cfGraphs);
			}
		}
		ColumnSection dataCl = new ColumnSection("_data_cl", "");
		builder.addSection(dataCl);

		TableSectionBuilder dbPools = new TableSectionBuilder(new TableSection("_db_pools", "DB Pool Stats"));
		dbPools.setShowHeader(false);
		// Six header cells with relative widths: 26 for the DSN column and 19 for each of the five
		// numeric columns.
		dbPools.setHeaders(new String[] { "DB Pool Stats", "", "", "", "", "" }, new double[] { 26, 19, 19, 19, 19, 19 });

		dbPools.addRow(new String[] { "DSN", "Open", "Avg Open", "Total", "Avg Total", "Max" });

		// The returned list is sorted in place by CFDBStats' natural order, so it must be mutable.
		List<CFDBStats> dbStats = coldFusionStats.getDBStats(300);

		Collections.sort(dbStats);

		for (CFDBStats dbStat : dbStats) {
			dbPools.addRow(new String[] {
					dbStat.getDsn(),
					String.valueOf(dbStat.getOpenConnectionCount()),
					String.valueOf(dbStat.getAvgOpenConnectionCount()),
					String.valueOf(dbStat.getTotalConnectionCount()),
					String.valueOf(dbStat.getAvgTotalConnectionCount()),
					String.valueOf(dbStat.getMaxConnectionCount())
			});
		}
		// The pool table goes left exactly when the hits table below is not built (Standard or old
		// API), and right otherwise, so the hits table takes the left column.
		if (coldFusionStats.isStandard() || cfVersion == ColdFusionServerStats.ColdFusionVersion.EIGHTEEN_OLD_API) {
			dataCl.addLeftSection(dbPools.getSection());
		} else {
			dataCl.addRightSection(dbPools.getSection());
		}

		if (!coldFusionStats.isStandard() && cfVersion != ColdFusionServerStats.ColdFusionVersion.EIGHTEEN_OLD_API) {

			// add hits
			TableSectionBuilder hits = new TableSectionBuilder(new TableSection("_hits", "Hit Counts"));
			hits.setHeaders(new String[] { "Hit Counts", "" }, new double[] { 75, 25 });
			hits.setShowHeader(false);
			ColdFusionHitCounts hitCountStats = coldFusionStats.getHitCountStats();
			// The Flash row appears only when the Flash running series exists and has at least one
			// post; the other rows are always present.
			Series<?> series = getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/FLASHREMOTINGREQRUNNING");
			boolean hasFlash = series != null && series.getPostCount() > 0;

			if (hasFlash) {
				hits.addRow(new String[] {
						"Flash",
						String.valueOf(hitCountStats.getFlashHitCount())
				});
			}
			hits.addRow(new String[] {
					"Template",
					String.valueOf(hitCountStats.getTemplateHitCount())
			});
			hits.addRow(new String[] {
					"Gateway",
					String.valueOf(hitCountStats.getGatewayHitCount())
			});
			hits.addRow(new String[] {
					"RCFC",
					String.valueOf(hitCountStats.getRCFCHitCount())
			});
			hits.addRow(new String[] {
					"WebServices",
					String.valueOf(hitCountStats.getWSHitCount())
			});
			hits.addRow(new String[] {
					"Total",
					String.valueOf(hitCountStats.getTotal())
			});

			dataCl.addLeftSection(hits.getSection());
		}

		setPageString(builder.toJSONString());
	}

	/**
	 * Graphs are paired as 66% + 33% rows. Without Flash data the order is Requests, Web Service,
	 * Template, Hits (4 series), CFC. With Flash data Hits moves after CFC and gains a fifth Flash
	 * hit series.
	 */
	private void setupGraphs(GraphSection cfGraphs) {
		// Size 60 matches the size=60 that buildLink puts into each graph's large-view link.
		cfGraphs.setSize(60);
		addGraph("66%", "200px", "Requests (Requests/5sec)", "_reqs", cfGraphs,
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/REQRUNNING"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/REQQUEUED"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/REQTIMEDOUT"));

		addGraph("33%", "200px", "Web Service (Requests/5sec)", "_web_ser", cfGraphs,
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/WEBSERVICEREQRUNNING"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/WEBSERVICEREQQUEUED"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/WEBSERVICEREQTIMEDOUT"));

		addGraph("66%", "200px", "Template Requests (Requests/5sec)", "_temp_req", cfGraphs,
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/TEMPLATEREQRUNNING"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/TEMPLATEREQQUEUED"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/TEMPLATEREQTIMEDOUT"));

		// Same Flash presence test as the hits table, repeated here to decide the graph layout.
		Series<?> series = getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/FLASHREMOTINGREQRUNNING");
		boolean hasFlash = series != null && series.getPostCount() > 0;

		// if we have flash data it goes in with Flash, if not go with Hits
		if (hasFlash) {
			addGraph("33%", "200px", "Flash Metrics (Requests/5sec)", "_flash", cfGraphs,
					 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/FLASHREMOTINGREQRUNNING"),
					 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/FLASHREMOTINGREQQUEUED"),
					 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/FLASHREMOTINGREQTIMEDOUT"));
		} else {
			addStackedGraph("33%", "200px", "Hits (Hits/5sec)", "_hits", cfGraphs,
							getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/DELTATEMPLATEHITCOUNT"),
							getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/DELTAGATEWAYHITCOUNT"),
							getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/DELTARCFCHITCOUNT"),
							getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/DELTAWSHITCOUNT"));
		}

		addGraph("66%", "200px", "CFC Metrics (Requests/5sec)", "_cfc", cfGraphs,
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/CFCREQRUNNING"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/CFCREQQUEUED"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/CFCREQTIMEDOUT"));

		if (hasFlash) {
			addStackedGraph("33%", "200px", "Hits (Hits/5sec)", "_hits", cfGraphs,
							getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/DELTATEMPLATEHITCOUNT"),
							getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/DELTAGATEWAYHITCOUNT"),
							getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/DELTAFLASHHITCOUNT"),
							getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/DELTARCFCHITCOUNT"),
							getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/DELTAWSHITCOUNT"));
		}
	}

	/**
	 * Old-API layout: full-width Requests, then 50% graphs for Web Service, Template and CFC, plus
	 * Flash only when it has posts; no hit-count graph is added.
	 */
	private void setupCf2018Graphs(GraphSection cfGraphs) {
		cfGraphs.setSize(60);
		addGraph("100%", "200px", "Requests (Requests/5sec)", "_reqs", cfGraphs,
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/REQRUNNING"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/REQQUEUED"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/REQTIMEDOUT"));

		addGraph("50%", "200px", "Web Service (Requests/5sec)", "_web_ser", cfGraphs,
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/WEBSERVICEREQRUNNING"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/WEBSERVICEREQQUEUED"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/WEBSERVICEREQTIMEDOUT"));

		addGraph("50%", "200px", "Template Requests (Requests/5sec)", "_temp_req", cfGraphs,
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/TEMPLATEREQRUNNING"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/TEMPLATEREQQUEUED"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/TEMPLATEREQTIMEDOUT"));

		addGraph("50%", "200px", "CFC Metrics (Requests/5sec)", "_cfc", cfGraphs,
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/CFCREQRUNNING"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/CFCREQQUEUED"),
				 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/CFCREQTIMEDOUT"));

		Series<?> series = getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/FLASHREMOTINGREQRUNNING");
		boolean hasFlash = series != null && series.getPostCount() > 0;

		if (hasFlash) {
			addGraph("50%", "200px", "Flash Metrics (Requests/5sec)", "_flash", cfGraphs,
					 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/FLASHREMOTINGREQRUNNING"),
					 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/FLASHREMOTINGREQQUEUED"),
					 getMetroSeries("/com/valbevan/fusionreactor/frec/realtime/FLASHREMOTINGREQTIMEDOUT"));
		}
	}

	/**
	 * Like addGraph, but every series is stacked regularly in one panel and the link asks for a
	 * stacked view. Fill is the line color at alpha 128, about half opacity. A null series sets
	 * replace on the whole section but is still added as an empty placeholder.
	 */
	static void addStackedGraph(String width, String height, String title, String id, GraphSection graphSection, Series<?>... metroSeries) {
		Graph graph = graphSection.addGraph(id, Graph.Type.normal);
		graph.setWidth(width);
		graph.setHeight(height);

		Panel panel = new Panel(id + "_panel");

		// One color is requested per series, so colors.get(i) matches index i.
		List<Color> colors = ColorUtils.getColors(metroSeries.length);
		for (int i = 0; i < metroSeries.length; i++) {
			Series metroSer = metroSeries[i];
			if (metroSer == null) {
				graphSection.setReplace(true);
			}
			Color lineColor = colors.get(i);
			Color fillColor = new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), 128);

			GraphSeries series = buildGraphSeriesFromMetroSeries(metroSer, fillColor, lineColor);
			series.setStacked(GraphSeries.StackedType.regular);
			panel.addSeries(series);
		}
		graph.setxAxisLabel(buildLink(metroSeries, title, true, false));
		graph.addPanel(panel);
	}

	/**
	 * Builds the cfLarge command link used as the graph's x-axis label. The title is cut before
	 * its first "(" and trimmed. Example: "Hits (Hits/5sec)", stacked, with series ids a, b gives
	 * "&size=60&title=Hits&stacked&name=a,b". A null series contributes an empty name, e.g.
	 * "a,,c".
	 */
	private static String buildLink(Series<?>[] metroSeries, String title, boolean stacked, final boolean panelEach) {
		StringBuilder args = new StringBuilder();
		args.append("&size=60&title=");
		if (title.contains("(")) {
			args.append(title.substring(0, title.indexOf('(')).trim());
		} else {
			args.append(title);
		}
		if (stacked) {
			args.append("&stacked");
		}
		if (panelEach) {
			args.append("&panelEach");
		}
		args.append("&name=");
		// The first flag keeps commas between names only, never before the first.
		boolean first = true;
		for (Series<?> metroSer : metroSeries) {
			String id = metroSer == null ? "" : metroSer.getId();
			if (!first) {
				args.append(',');
			}
			args.append(id);
			first = false;
		}
		return Link.reactorCommandHref("cfLarge", args.toString(), title);
	}

	/**
	 * Puts each series in its own panel (id_panel_0, id_panel_1, ...); only the first panel is
	 * marked opposite. The link carries panelEach so the large view uses the same split.
	 */
	static void addGraphPanelEach(String width, String height, String title, String id, GraphSection graphSection, Series<?>... metroSeries) {
		Graph graph = graphSection.addGraph(id, Graph.Type.normal);
		graph.setWidth(width);
		graph.setHeight(height);

		List<Color> colors = ColorUtils.getColors(metroSeries.length);
		for (int i = 0; i < metroSeries.length; i++) {
			Panel panel = new Panel(id + "_panel_" + i);
			if (i == 0) {
				panel.setOpposite(true);
			}
			Series metroSer = metroSeries[i];
			if (metroSer == null) {
				graphSection.setReplace(true);
			}
			Color lineColor = colors.get(i);
			Color fillColor = new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), 128);

			GraphSeries series = buildGraphSeriesFromMetroSeries(metroSer, fillColor, lineColor);
			panel.addSeries(series);

			graph.addPanel(panel);
		}
		graph.setxAxisLabel(buildLink(metroSeries, title, false, true));
	}

	/**
	 * All series share one unstacked panel; colors, fill and null handling match addStackedGraph.
	 */
	static void addGraph(String width, String height, String title, String id, GraphSection graphSection, Series<?>... metroSeries) {
		Graph graph = graphSection.addGraph(id, Graph.Type.normal);
		graph.setWidth(width);
		graph.setHeight(height);

		Panel panel = new Panel(id + "_panel");

		List<Color> colors = ColorUtils.getColors(metroSeries.length);
		for (int i = 0; i < metroSeries.length; i++) {
			Series metroSer = metroSeries[i];
			if (metroSer == null) {
				graphSection.setReplace(true);
			}
			Color lineColor = colors.get(i);
			Color fillColor = new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), 128);

			GraphSeries series = buildGraphSeriesFromMetroSeries(metroSer, fillColor, lineColor);
			panel.addSeries(series);
		}
		graph.setxAxisLabel(buildLink(metroSeries, title, false, false));
		graph.addPanel(panel);
	}

	/**
	 * A null series gives empty id, legend and description and a maximum of 10. Otherwise the
	 * maximum is the series' scale maximum, with any fraction dropped by longValue. The minimum is
	 * always 0.
	 */
	static GraphSeries buildGraphSeriesFromMetroSeries(Series metroSeries, Color fill, Color line) {
		String id = metroSeries == null ? "" : metroSeries.getId();
		String legend = metroSeries == null ? "" : metroSeries.getShortName();
		String desc = metroSeries == null ? "" : metroSeries.getDescription();

		long max = metroSeries == null ? 10 : metroSeries.getScaleMaximum().longValue();
		long min = 0;
		return new GraphSeries(id, legend, desc, GraphSeries.Type.line, min, max, fill, line, "none");
	}

	@Override
	protected String getPageUrlId() {
		return "frec";
	}

	/**
	 * May return null when no series has that path; every caller here null-checks the result or
	 * passes it on to helpers that do.
	 */
	public Series<?> getMetroSeries(String id) {
		return getMetro().getSeries(id);
	}

	/**
	 * Both entries use position ordinal 3 under "Metrics". The second targets the
	 * _frec_sys_metrics page id rather than this page's id.
	 */
	@Override
	public List<TOCElement> getTocContributions() {
		List<TOCElement> tocElements = new ArrayList<>();

		TOCItem tocItem = new TOCItem("CF Metrics",
									  "cf_metrics",
									  false,
									  Link.reactorTocCommand(getPageUrlId(), "metrics"),
									  false);
		tocItem.setPositionOrdinal(3);
		tocItem.setPositionName("Metrics");
		tocElements.add(tocItem);

		TOCItem sysMetrics = new TOCItem("CF System Metrics",
									  "cf_sys_metrics",
									  false,
									  Link.reactorTocCommand("_frec_sys_metrics", "metrics"),
									  false);
		sysMetrics.setPositionOrdinal(3);
		sysMetrics.setPositionName("Metrics");
		tocElements.add(sysMetrics);

		return tocElements;
	}

	/**
	 * Called by the component runtime when the stats service is bound.
	 */
	protected void bindColdFusionStats(IColdFusionServerStats coldFusionStats) {
		this.coldFusionStats = coldFusionStats;
	}

	/**
	 * Clears the field only when the unbound instance is the current one, so a late unbind of a
	 * replaced service does not erase its successor.
	 */
	protected void unbindColdFusionStats(IColdFusionServerStats stats) {
		if (coldFusionStats == stats) {
			coldFusionStats = null;
		}
	}

	protected void bindMetroService(IMetroService metroService) {
		this.metroService = metroService;
	}

	/**
	 * Same identity check as for the stats service; the cached metro field is left as it is.
	 */
	protected void unbindMetroService(IMetroService service) {
		if (metroService == service) {
			metroService = null;
		}
	}

	protected void bindHelpService(ILinkedHelpProvider helpService) {
		this.helpService = helpService;
	}

	/**
	 * The volatile help field may become null here at any time, which is why doCommand copies it
	 * before use.
	 */
	protected void unbindHelpService(ILinkedHelpProvider provider) {
		if (helpService == provider) {
			helpService = null;
		}
	}

	protected void bindConfig(IConfiguration config) {
		this.config = config;
	}

	/**
	 * After this the config field is null; doCommand's null checks then default both graph flags
	 * to false.
	 */
	protected void unbindConfig(IConfiguration configuration) {
		if (config == configuration) {
			config = null;
		}
	}
}
