/*
 * Renders the ColdFusion metrics pages against stub stats and metro series and checks the JSON
 * they return. Before each test the shared plugin helper gets an empty configuration, two realtime
 * series are posted with latest values 4 and 1, and hit counts and two datasource pools are set;
 * afterwards the helper's configuration is cleared so other test classes do not inherit it. Tests
 * change stats fields or settings before rendering again to reach each branch.
 */
package com.valbevan.fusionreactor.plugin.internal.coldfusion.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.host.HostColdFusionStats;
import com.valbevan.fusionreactor.host.HostMetro;
import com.valbevan.fusionreactor.osgi.CFDBStats;
import com.valbevan.fusionreactor.osgi.ColdFusionHitCounts;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats.ColdFusionVersion;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.ConfigurationManager;
import com.valbevan.fusionreactor.plugin.internal.coldfusion.FusionReactorColdFusionPlugin;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PagesTest {
    private static final String REALTIME = "/com/valbevan/fusionreactor/frec/realtime/";
    private final HostMetro metro = new HostMetro();
    private final HostColdFusionStats stats = new HostColdFusionStats();
    private final Map<String, String> request = new HashMap<String, String>();

    @BeforeEach
    void postValues() {
        // Empty settings, so graphing and other unset switches read as on.
        FusionReactorColdFusionPlugin.getHelper().setConfigurationManager(new ConfigurationManager(new Hashtable()));
        metro.add(new Series<Long>(REALTIME + "REQRUNNING", "Running", "Run", "running requests", 0, 100)).post(4L);
        metro.add(new Series<Long>(REALTIME + "REQQUEUED", "Queued", "Queue", "queued requests", 0, 100)).post(1L);
        // The expected total 46 is 0 + 40 + 1 + 2 + 3, with 40 shown as the Template row.
        stats.hitCounts = new ColdFusionHitCounts(0, 40, 1, 2, 3);
        // Pools are added with orders first; the page sorts them by name, so customers comes
        // first.
        stats.dbStats.add(new CFDBStats("orders", 4, 3.5, 10, 9.0, 20));
        stats.dbStats.add(new CFDBStats("customers", 2, 1.5, 5, 4.0, 10));
    }

    @AfterEach
    void clearSettings() {
        FusionReactorColdFusionPlugin.getHelper().setConfigurationManager(null);
    }

    private String render(PageContributorImpl page) throws Exception {
        // Each page class declares its own bind methods, so render dispatches on type; both
        // bindings are made before handleRequest.
        if (page instanceof FRECMetricsPage) {
            ((FRECMetricsPage) page).bindColdFusionStats(stats);
            ((FRECMetricsPage) page).bindMetroService(() -> metro);
        } else if (page instanceof ColdFusionSystemMetrics) {
            ((ColdFusionSystemMetrics) page).bindColdFusionStats(stats);
            ((ColdFusionSystemMetrics) page).bindMetroService(() -> metro);
        } else {
            ((LargeGraphPage) page).bindColdFusionStats(stats);
            ((LargeGraphPage) page).bindMetroService(() -> metro);
        }
        return page.handleRequest(request);
    }

    @Test
    void cfMetricsPageShowsGraphsHitCountsAndSortedPools() throws Exception {
        String json = render(new FRECMetricsPage());
        assertTrue(json.contains("\"id\":\"_reqs\""), json);
        assertTrue(json.contains("[\"Template\",\"40\"]"), json);
        assertTrue(json.contains("[\"Total\",\"46\"]"), json);
        assertTrue(json.indexOf("customers") < json.indexOf("orders"), json);
        // The large graph link lists the series names in order, each followed by a comma.
        assertTrue(json.contains("&name=" + REALTIME + "REQRUNNING," + REALTIME + "REQQUEUED,"), json);
    }

    @Test
    void cfMetricsPageBranchesOnEditionVersionAndGraphingSetting() throws Exception {
        // The Standard edition shows a notice and drops both the graphs and the hit counts.
        stats.standard = true;
        String json = render(new FRECMetricsPage());
        assertTrue(json.contains("Some monitoring is not available on the ColdFusion Standard edition."), json);
        assertFalse(json.contains("_cf_graphs") || json.contains("Hit Counts"), json);

        stats.standard = false;
        // On the 18 old API with monitoring off, the graph takes full width, hit counts are left
        // out and a disabled notice is shown.
        stats.cfVersion = ColdFusionVersion.EIGHTEEN_OLD_API;
        stats.monitoringEnabled = false;
        json = render(new FRECMetricsPage());
        assertTrue(json.contains("\"width\":\"100%\"") && !json.contains("Hit Counts"), json);
        assertTrue(json.contains("ColdFusion monitoring service is currently disabled"), json);

        Hashtable settings = new Hashtable();
        // metric.activesessioncount "false" switches graphing off, which replaces the graphs with
        // a notice.
        settings.put("metric.activesessioncount", "false");
        FusionReactorColdFusionPlugin.getHelper().setConfigurationManager(new ConfigurationManager(settings));
        json = render(new FRECMetricsPage());
        assertTrue(json.contains("Graphing is Disabled") && !json.contains("_cf_graphs"), json);
    }

    @Test
    void systemMetricsPageGraphsTheFiveBusiestApplications() throws Exception {
        for (long i = 1; i <= 6; i++) {
            // i * 10 % 7 gives six distinct values, so the descending order checked below is
            // unique.
            metro.add(new Series<Long>(REALTIME + "APPCACHEDQUERYCOUNT/app" + i, "app" + i, "app" + i, "", 0, 50)).post(i * 10 % 7);
        }
        String json = render(new ColdFusionSystemMetrics());
        assertTrue(json.contains("\"id\":\"_cf_app_query_cache\",\"type\":\"normal\",\"width\":\"100%\""), json);
        // latest values 3, 6, 2, 5, 1, 4: the busiest first, app5 left out
        String[] order = {"app2", "app4", "app6", "app1", "app3"};
        for (int i = 1; i < order.length; i++) {
            // Each adjacent pair is compared by where its series name first appears, proving the
            // whole order.
            assertTrue(json.indexOf("COUNT/" + order[i - 1]) < json.indexOf("COUNT/" + order[i]), json);
        }
        assertFalse(json.contains("COUNT/app5"), json);
    }

    @Test
    void systemMetricsPageWarnsAboutMemoryTrackingBeforeEighteen() throws Exception {
        // Before 18 with memory tracking on, the page warns and shows the scopes graph instead of
        // the query cache graph.
        stats.cfVersion = ColdFusionVersion.PRE_EIGHTEEN;
        stats.memoryMonitoringEnabled = true;
        String json = render(new ColdFusionSystemMetrics());
        assertTrue(json.contains("Memory Tracking Enabled") && json.contains("\"id\":\"_scopes\""), json);
        assertFalse(json.contains("_cf_app_query_cache"), json);
    }

    @Test
    void largeGraphPageIsLiveWithSizeAndAggregatedOtherwise() throws Exception {
        request.put("title", "Requests");
        // A name that has no series in metro is skipped rather than failing the page.
        request.put("name", REALTIME + "REQRUNNING,missing," + REALTIME + "REQQUEUED");
        // With size set the page is live with a five-second refresh; without it, type "1m" selects
        // the aggregated view checked below.
        request.put("size", "60");
        String live = render(new LargeGraphPage());
        assertTrue(live.contains("\"hiddenRefreshTimer\":\"Five\"") && live.contains("\"selectedId\":\"agg_live\""), live);
        assertTrue(live.contains("\"id\":\"" + REALTIME + "REQQUEUED\"") && !live.contains("\"id\":\"missing\""), live);

        request.remove("size");
        request.put("type", "1m");
        String aggregated = render(new LargeGraphPage());
        assertTrue(aggregated.contains("\"refreshButton\":true") && aggregated.contains("\"selectedId\":\"agg_1m\""), aggregated);
        assertTrue(aggregated.contains("\"aggregation\":\"1m\"") && aggregated.contains("\"precision\":2"), aggregated);
    }

    @Test
    void tableOfContentsLinksBothMetricsPages() {
        List<TOCElement> toc = new FRECMetricsPage().getTocContributions();
        // Two entries: the cf_metrics item and a link to the system metrics page.
        assertEquals(2, toc.size());
        assertEquals("cf_metrics", ((TOCItem) toc.get(0)).getId());
        assertTrue(((TOCItem) toc.get(1)).getLink().contains("_frec_sys_metrics"));
    }
}
