/*
 * Drives the plugin component through servlet topics and checks what it posts under PLUGIN, the
 * IPluginService it registers and the configuration it stores. Each test gets a fresh host and
 * activates the component with stored log.coldfusionlogs "false" and performance.linetracking
 * "true", with line tracking switched off beforehand so activation must turn it on. Events are
 * sent synchronously, so most checks follow the send directly, while awaitEvent covers events the
 * component posts.
 */
package com.valbevan.fusionreactor.plugin.internal.coldfusion;

import static com.valbevan.fusionreactor.host.HostFixture.PLUGIN;
import static com.valbevan.fusionreactor.host.HostFixture.SERVLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.host.HostFixture;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionLinePerformanceManager;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

class FusionReactorPluginComponentTest {
    private HostFixture fixture;
    private FusionReactorPluginComponent component;

    @BeforeEach
    void activate() throws Exception {
        // The manager is a process-wide singleton, so it is reset here; a state left by an earlier
        // test would otherwise pass the line tracking check without activation.
        ColdFusionLinePerformanceManager.getInstance().setActive(false);
        fixture = new HostFixture();
        Dictionary<String, String> stored = new Hashtable<String, String>();
        stored.put("log.coldfusionlogs", "false");
        stored.put("performance.linetracking", "true");
        component = fixture.activate(stored);
    }

    @AfterEach
    void stop() throws Exception {
        fixture.close();
    }

    private IPlugin registeredPlugin() throws Exception {
        // The reference is read right after sending, relying on sendEvent delivering before it
        // returns.
        fixture.send(SERVLET + "RegisterPlugin", null);
        ServiceReference<?> reference = fixture.host.getBundleContext().getServiceReference(IPluginService.class.getName());
        return ((IPluginService) fixture.host.getBundleContext().getService(reference)).getPlugin();
    }

    @Test
    void activationPostsStoredSettingsOverDefaultsAndAppliesLineTracking() {
        // Activate carries the merged configuration: the stored "false" over the default, and the
        // default "true" where nothing was stored.
        Dictionary configuration = (Dictionary) fixture.awaitEvent(PLUGIN + "Activate").getProperty("Configuration");
        assertEquals("false", configuration.get("log.coldfusionlogs"));
        assertEquals("true", configuration.get("log.coldfusionservermontior"));
        assertTrue(ColdFusionLinePerformanceManager.getInstance().isActive());
    }

    @Test
    void activationFailureIsThrown() {
        InvocationTargetException failure = assertThrows(InvocationTargetException.class,
            () -> fixture.host.activate(new FusionReactorPluginComponent(), fixture.host.getService(EventAdmin.class)));
        assertTrue(failure.getCause() instanceof NullPointerException, failure.getCause().toString());
    }

    @Test
    void servletTopicsRegisterOnceAnswerConfigurationAndReply() throws Exception {
        registeredPlugin();
        registeredPlugin();
        // Two RegisterPlugin events still leave exactly one IPluginService registration.
        assertEquals(1, fixture.host.getBundleContext().getServiceReferences(IPluginService.class.getName(), null).length);

        fixture.send(SERVLET + "GetConfiguration", null);
        Dictionary configuration = (Dictionary) fixture.awaitEvent(PLUGIN + "SetConfiguration").getProperty("Configuration");
        assertEquals("false", configuration.get("log.coldfusionlogs"));

        // ReplyTopic names the topic the component answers on; once that reply is seen the helper
        // has recorded the CFLogger capability.
        fixture.send(SERVLET + "ColdFusionLogger", Collections.singletonMap("ReplyTopic", "test/reply"));
        fixture.awaitEvent("test/reply");
        assertTrue(FusionReactorColdFusionPlugin.getHelper().isColdfusionLogCFLogger());
    }

    @Test
    void settingsElementsShowStoredValuesForReportedCapabilities() throws Exception {
        // Both capabilities are reported first, so the elements include the log and monitoring
        // settings with their stored or default values.
        fixture.send(SERVLET + "ColdFusionLogger", null);
        fixture.send(SERVLET + "ColdFusionMonitoringService", null);
        String elements = registeredPlugin().getUxPluginConfigurationElements().toString();
        assertTrue(elements.startsWith("[Header ColdFusion Plugin Configuration, Boolean log.coldfusionlogs=false,"), elements);
        assertTrue(elements.contains("Boolean monitor.query.app.enabled=true"), elements);
        assertTrue(elements.endsWith("Field performance.linetracking=true]"), elements);
    }

    @Test
    void settingsElementsLeaveOutUnreportedCapabilities() {
        FusionReactorColdFusionPluginHelper helper = new FusionReactorColdFusionPluginHelper();
        PluginConfigurationManager manager = new PluginConfigurationManager(helper.getDefaultPluginConfiguration());
        helper.setConfigurationManager(manager);
        // With neither capability reported, only the header and the line tracking field remain.
        assertEquals("[Header ColdFusion Plugin Configuration, Field performance.linetracking=null]",
            manager.getUxPluginConfigurationElements(helper).toString());
    }

    @Test
    void savingSettingsPersistsAndPostsOnlyTheChanges() throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("log.coldfusionlogs", "false");
        settings.put("log.coldfusionservermontior", "false");
        // configure returns null; log.coldfusionlogs was already stored as "false", so
        // ProcessConfigChanges carries only the server monitor entry, and ConfigurationAdmin now
        // holds it.
        assertNull(registeredPlugin().configure(settings));

        Map changes = (Map) fixture.awaitEvent(PLUGIN + "ProcessConfigChanges").getProperty("ConfigChanges");
        assertEquals(Collections.singletonMap("log.coldfusionservermontior", "false"), changes);
        Dictionary stored = fixture.host.getService(ConfigurationAdmin.class).getConfiguration(HostFixture.PID, null).getProperties();
        assertEquals("false", stored.get("log.coldfusionservermontior"));
    }

    @Test
    void pollSendsPollOnlyWhileMonitorLoggingOrGraphingIsOn() throws Exception {
        fixture.send(SERVLET + "ColdFusionMonitoringService", null);
        FusionReactorColdFusionPlugin plugin = (FusionReactorColdFusionPlugin) registeredPlugin();
        // poll returns true both times; only the count of Poll events shows whether one was
        // posted.
        assertTrue(plugin.poll(1));
        assertEquals(1, countPolls());

        Map<String, String> settings = new HashMap<String, String>();
        settings.put("log.coldfusionservermontior", "false");
        // Turning server monitor logging off leaves graphing, whose metric.activesessioncount is
        // unset, as the only reason to post Poll.
        plugin.configure(settings);
        assertTrue(plugin.poll(2));
        assertEquals(1, countPolls(), "unset metric.activesessioncount counts as off for polling");
    }

    private long countPolls() {
        return fixture.events.stream().filter(e -> e.getTopic().equals(PLUGIN + "Poll")).count();
    }

    @Test
    void deactivateTellsTheServletDestroysThePluginAndUnregisters() throws Exception {
        List<String> platformLog = new CopyOnWriteArrayList<String>();
        // init gets a logger that collects messages, so the last message after deactivation can be
        // checked.
        registeredPlugin().init((level, message) -> platformLog.add(message));
        // Filter on the servlet handler's event.topics property; the backslash makes the asterisk
        // literal.
        String servletHandler = "(event.topics=" + SERVLET + "\\*)";
        assertNotNull(fixture.host.getBundleContext().getServiceReferences(EventHandler.class.getName(), servletHandler));
        fixture.host.deactivate(component);
        fixture.awaitEvent(PLUGIN + "Deactivate");
        assertEquals("Stopping", platformLog.get(platformLog.size() - 1));
        assertNull(fixture.host.getBundleContext().getServiceReference(IPluginService.class.getName()));
        // getServiceReferences returns null when nothing matches, so both nulls show the services
        // were unregistered.
        assertNull(fixture.host.getBundleContext().getServiceReferences(EventHandler.class.getName(), servletHandler));
    }
}
