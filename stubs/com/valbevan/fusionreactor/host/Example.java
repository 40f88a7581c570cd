// The example: it plays the monitoring host that loads the plug-in, and drives each job once.
package com.valbevan.fusionreactor.host;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.osgi.CFDBStats;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.caps.ISchedulable;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionLinePerformanceManager;
import com.valbevan.fusionreactor.plugin.coldfusion.FusionReactorColdFusionPluginServlet;
import com.valbevan.fusionreactor.plugin.internal.coldfusion.FusionReactorPluginComponent;
import com.valbevan.fusionreactor.plugin.internal.coldfusion.pages.ColdFusionSystemMetrics;
import com.valbevan.fusionreactor.plugin.internal.coldfusion.pages.FRECMetricsPage;
import com.valbevan.fusionreactor.plugin.internal.coldfusion.pages.LargeGraphPage;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.EventAdmin;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

public class Example {
    private static final String REALTIME = "/com/valbevan/fusionreactor/frec/realtime/";

    public static void main(String[] args) throws Exception {
        Files.deleteIfExists(Paths.get("fr-coldfusion-log.log"));
        Files.deleteIfExists(Paths.get("fr-coldfusion-servermonitor-log.log"));
        // Marks the server monitor as running and fixes its figures at 12 active sessions, 3
        // running requests and 1 queued request, where a ColdFusion server reports its live
        // counts.
        ServiceFactory.getMonitoringService().setRunning(true);
        ServiceFactory.getMonitoringService().setFigures(12, 3, 1);

        System.out.println("1. host: OSGi container and FRAPI");
        OsgiHost host = new OsgiHost();
        FRAPI.install(new FRAPI(host.getBundleContext()));
        BlockingQueue<Map> changes = new ArrayBlockingQueue<Map>(1);
        FRAPI.getInstance().subscribeOsgiEvent("com/valbevan/fusionreactor/plugin/coldfusion/plugin/ProcessConfigChanges",
            event -> changes.add((Map) event.getPayload().get("ConfigChanges")));

        System.out.println("2. activate the component");
        FusionReactorPluginComponent component = host.activate(new FusionReactorPluginComponent(),
            host.getService(EventAdmin.class), host.getService(ConfigurationAdmin.class));

        System.out.println("3. deploy the servlet in Jetty");
        Server server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(FusionReactorColdFusionPluginServlet.class, "/").setInitOrder(0);
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        try (InputStream in = new URL("http://localhost:" + port + "/").openStream()) {
            System.out.println("   GET: " + new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim());
        }

        System.out.println("4. the plugin that RegisterPlugin registered, and its settings elements");
        IPlugin plugin = awaitPlugin(host);
        Thread.sleep(500); // the servlet's SetConfiguration answer arrives asynchronously
        // The platform log goes to standard output here, not to the host's own log.
        plugin.init((level, message) -> System.out.println("   platform log " + level + ": " + message));
        for (Object element : plugin.getUxPluginConfigurationElements()) {
            System.out.println("   " + element);
        }

        System.out.println("5. ColdFusion log entries and the plug-in's copy");
        CFLogs.log("application", "INFO", "Application shop started");
        CFLogs.log("exception", "ERROR", "Variable CART is undefined");
        printFile("fr-coldfusion-log.log");
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("log.coldfusionlogs", "false");
        settings.put("performance.linetracking", "true");
        System.out.println("   configure returned: " + plugin.configure(settings));
        System.out.println("   ProcessConfigChanges posted: " + changes.poll(5, TimeUnit.SECONDS));
        System.out.println("   line tracking active: " + ColdFusionLinePerformanceManager.getInstance().isActive());
        Thread.sleep(500);
        CFLogs.log("application", "INFO", "Application shop stopped");
        System.out.println("   after switching the copy off:");
        printFile("fr-coldfusion-log.log");

        System.out.println("6. poll and the server monitor log");
        ((ISchedulable) plugin).poll(1);
        printFile("fr-coldfusion-servermonitor-log.log");

        System.out.println("7. pages");
        HostMetro metro = new HostMetro();
        String[] ids = {"REQRUNNING", "REQQUEUED", "REQTIMEDOUT", "TEMPLATECACHESIZE", "CACHEDQUERYCOUNT"};
        for (int i = 0; i < ids.length; i++) {
            // Each series gets a single value, 10 times its index (0 to 40), where the host keeps
            // posting into its series.
            metro.add(new Series<Long>(REALTIME + ids[i], ids[i], ids[i], ids[i] + " metric", 0, 100)).post(10L * i);
        }
        for (int i = 1; i <= 6; i++) {
            metro.add(new Series<Long>(REALTIME + "APPCACHEDQUERYCOUNT/app" + i, "app" + i, "app" + i, "cached queries", 0, 50)).post((long) i);
        }
        HostColdFusionStats stats = new HostColdFusionStats();
        stats.dbStats.add(new CFDBStats("orders", 4, 3.5, 10, 9.0, 20));
        stats.dbStats.add(new CFDBStats("customers", 2, 1.5, 5, 4.0, 10));
        IMetroService metroService = () -> metro;
        // Every host setting answers with the default the caller passes, not a stored value.
        IConfiguration config = (key, defaultValue) -> defaultValue;
        FRECMetricsPage frec = host.activate(new FRECMetricsPage(), stats, metroService, config);
        ColdFusionSystemMetrics sysMetrics = host.activate(new ColdFusionSystemMetrics(), stats, metroService, config);
        LargeGraphPage large = host.activate(new LargeGraphPage(), stats, metroService, config);
        System.out.println("   frec: " + frec.handleRequest(new HashMap<String, String>()));
        System.out.println("   _frec_sys_metrics: " + sysMetrics.handleRequest(new HashMap<String, String>()));
        Map<String, String> request = new HashMap<String, String>();
        request.put("title", "Requests");
        request.put("name", REALTIME + "REQRUNNING," + REALTIME + "REQQUEUED");
        request.put("size", "60");
        System.out.println("   cfLarge live: " + large.handleRequest(request));
        request.remove("size");
        request.put("type", "1m");
        System.out.println("   cfLarge aggregated: " + large.handleRequest(request));
        System.out.println("   table of contents: " + frec.getTocContributions());

        System.out.println("8. deactivate and shut down");
        host.deactivate(component); // it destroys the plugin too
        server.stop();
        FRAPI.install(null);
        host.stop();
    }

    private static IPlugin awaitPlugin(OsgiHost host) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ServiceReference<?> reference = host.getBundleContext().getServiceReference(IPluginService.class.getName());
            if (reference != null) {
                return ((IPluginService) host.getBundleContext().getService(reference)).getPlugin();
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("RegisterPlugin registered no IPluginService");
    }

    private static void printFile(String name) throws Exception {
        for (String line : Files.readAllLines(Paths.get(name), StandardCharsets.UTF_8)) {
            System.out.println("   " + name + ": " + line);
        }
    }
}
