/*
 * Deploys the plugin servlet in an embedded Jetty against the test host, with ColdFusion's
 * monitoring service running, and checks what reaches the log copies in the working directory.
 * Deployment runs once per class: the copy file is deleted, the component activates with no stored
 * settings and Jetty initialises the servlet at start; undeploy deactivates the component before
 * stopping Jetty and the host. All tests share the component and the copy file and count lines
 * that end with a given message, so each test logs its own message text.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import static com.valbevan.fusionreactor.host.HostFixture.PLUGIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.host.HostFixture;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.ConfigurationManager;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger.CF7AppenderManager;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger.IAppenderManager;
import com.valbevan.fusionreactor.plugin.caps.ISchedulable;
import com.valbevan.fusionreactor.plugin.internal.coldfusion.FusionReactorColdFusionPlugin;
import com.valbevan.fusionreactor.plugin.internal.coldfusion.FusionReactorPluginComponent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

class FusionReactorColdFusionPluginServletTest {
    /**
     * Relative path, so it resolves against the working directory, where ColdFusionLogCopy writes
     * its files.
     */
    private static final Path COPY = Paths.get("fr-coldfusion-log.log");
    private static HostFixture fixture;
    private static FusionReactorPluginComponent component;
    private static Server server;

    @BeforeAll
    static void deploy() throws Exception {
        // Deleted first so the counts below include no lines from earlier runs.
        Files.deleteIfExists(COPY);
        // Set before the servlet starts, so a monitoring availability check during deployment
        // finds the service running.
        ServiceFactory.getMonitoringService().setRunning(true);
        fixture = new HostFixture();
        component = fixture.activate(null);
        server = start();
    }

    @AfterAll
    static void undeploy() throws Exception {
        // The component is deactivated while Jetty and the host are still up; the fixture is
        // closed last.
        fixture.host.deactivate(component);
        server.stop();
        fixture.close();
    }

    private static Server start() throws Exception {
        // Port 0 lets the system choose a free port; get reads the real port back from the first
        // connector.
        Server jetty = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        // Init order 0 makes Jetty initialise the servlet when the context starts rather than on
        // the first request.
        context.addServlet(FusionReactorColdFusionPluginServlet.class, "/").setInitOrder(0);
        jetty.setHandler(context);
        jetty.start();
        return jetty;
    }

    private static String get(Server jetty) throws Exception {
        int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        try (InputStream in = new URL("http://localhost:" + port + "/").openStream()) {
            // The delimiter "\\A" matches only at the start of input, so next returns the whole
            // body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
        }
    }

    /** Synchronously, as the component answers GetConfiguration. */
    private static void sendConfiguration(String topic) {
        // Posts the helper's current configuration back under "Configuration"; sendEvent delivers
        // synchronously, so it is applied when this returns.
        Dictionary configuration = FusionReactorColdFusionPlugin.getHelper().getConfigurationManager().getConfiguration();
        fixture.send(topic, Collections.singletonMap("Configuration", configuration));
    }

    private static List<String> copied() throws Exception {
        return Files.exists(COPY) ? Files.readAllLines(COPY) : Collections.<String>emptyList();
    }

    private static long copiesOf(String message) throws Exception {
        // endsWith matches the message at the end of a line, after the timestamp and the severity
        // and log fields.
        return copied().stream().filter(line -> line.endsWith(message)).count();
    }

    @Test
    void deployedServletAnswersGetAndRegistersThePlugin() throws Exception {
        assertEquals("FusionReactor ColdFusion Plugin Servlet", get(server));
        // The IPluginService registration is polled for, since it cannot be assumed present when
        // the GET returns.
        HostFixture.await(() -> fixture.host.getBundleContext().getServiceReference(IPluginService.class.getName()) != null);
        assertTrue(FusionReactorColdFusionPlugin.getHelper().isColdfusionLogCFLogger());
        assertTrue(FusionReactorColdFusionPlugin.getHelper().isColdfusionMonitorMonitoringService());
    }

    @Test
    void withoutHostTheServletDeploysWithoutComponent() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        FRAPI frapi = FRAPI.getInstance();
        // Removing FRAPI plays a deployment outside the host; the saved instance is restored in
        // finally so the shared fixture keeps working for later tests.
        FRAPI.install(null);
        // Auto-flushing stream, so the servlet's message is in the buffer when checked after the
        // finally block.
        System.setErr(new PrintStream(captured, true));
        Server alone = start();
        try {
            assertEquals("FusionReactor ColdFusion Plugin Servlet", get(alone));
        } finally {
            alone.stop();
            System.setErr(err);
            FRAPI.install(frapi);
        }
        assertTrue(captured.toString().contains("unable to find FusionReactor"));
    }

    @Test
    void coldFusionLogEntriesAreCopiedOnceWhileSwitchedOn() throws Exception {
        sendConfiguration(PLUGIN + "SetConfiguration");
        // ColdFusionLogCopy.copy writes timestamp, severity, log name and message separated by
        // tabs, so this INFO entry for "application" ends as checked below.
        CFLogs.log("application", "INFO", "copy test entry");
        assertEquals(1, copiesOf("copy test entry"));
        assertTrue(copied().stream().anyMatch(line -> line.endsWith("\tINFO\tapplication\tcopy test entry")));

        // Switching log.coldfusionlogs to "false" makes copy skip entries, since Boolean.valueOf
        // reads only "true", ignoring case, as on.
        fixture.send(PLUGIN + "ProcessConfigChanges",
            Collections.singletonMap("ConfigChanges", Collections.singletonMap("log.coldfusionlogs", "false")));
        CFLogs.log("application", "INFO", "switched off entry");
        assertEquals(0, copiesOf("switched off entry"));
    }

    @Test
    void deactivateStopsTheCopyAndActivateAddsTheAppenderBackOnce() throws Exception {
        sendConfiguration(PLUGIN + "SetConfiguration");
        fixture.send(PLUGIN + "Deactivate", null);
        CFLogs.log("application", "INFO", "while deactivated");
        assertEquals(0, copiesOf("while deactivated"));

        // Activate is sent twice; the single copy below shows the appender is not added twice.
        sendConfiguration(PLUGIN + "Activate");
        sendConfiguration(PLUGIN + "Activate");
        CFLogs.log("application", "INFO", "after activate");
        assertEquals(1, copiesOf("after activate"));
    }

    @Test
    void coldFusionSevenEntriesAreCopiedThroughItsOwnLoggerUntilRemoved() throws Exception {
        // A separate helper with default settings, independent of the deployed plugin; copy reads
        // log.coldfusionlogs from it.
        FusionReactorColdFusionPluginHelper helper = new FusionReactorColdFusionPluginHelper();
        helper.setConfigurationManager(new ConfigurationManager(helper.getDefaultPluginConfiguration()));
        IAppenderManager manager = new CF7AppenderManager();
        manager.addAppender(helper);
        // Added twice on purpose: the count of one below shows the listener copies each entry
        // once.
        manager.addAppender(helper);
        CFLogs.log("cf7", "notice", "seven entry");
        manager.removeAppender();
        CFLogs.log("cf7", "notice", "seven removed");
        // The suffix includes severity and log name, so lines written by other tests cannot match.
        assertEquals(1, copiesOf("\tnotice\tcf7\tseven entry"));
        assertEquals(0, copiesOf("\tnotice\tcf7\tseven removed"));
    }

    @Test
    void pollLogsTheServerMonitorFigures() throws Exception {
        HostFixture.await(() -> fixture.host.getBundleContext().getServiceReference(IPluginService.class.getName()) != null);
        // The expected line is Service.probe's format with these three figures: active sessions,
        // running requests, queued requests.
        ServiceFactory.getMonitoringService().setFigures(7, 2, 1);
        pluginFromService().poll(1);
        // The file is appended across runs and never deleted here, so only its last line is
        // checked.
        List<String> lines = Files.readAllLines(Paths.get("fr-coldfusion-servermonitor-log.log"));
        assertTrue(lines.get(lines.size() - 1).endsWith("\tactiveSessions=7\trunningRequests=2\tqueuedRequests=1"));
    }

    private static ISchedulable pluginFromService() {
        // The registered service's plugin is cast to ISchedulable so poll can be called directly.
        return (ISchedulable) ((IPluginService) fixture.host.getBundleContext().getService(
            fixture.host.getBundleContext().getServiceReference(IPluginService.class.getName()))).getPlugin();
    }
}
