/*
 * Checks ConfigurationManager and the helper's reading of settings without a host: configure
 * returns only the entries that changed and persists through a supplied callback, putAll lays
 * stored entries over defaults, and unset settings read as on. The default configuration has
 * "true" for both log settings, which the expected values rely on.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigurationManagerTest {
    private final FusionReactorColdFusionPluginHelper helper = new FusionReactorColdFusionPluginHelper();

    @Test
    void configureReturnsOnlyTheChangedEntriesAndPersistsEachTime() {
        List<Dictionary> persisted = new ArrayList<Dictionary>();
        // The constructor takes a persistence callback; here it records each dictionary it is
        // given.
        ConfigurationManager manager = new ConfigurationManager(persisted::add);
        manager.setConfiguration(helper.getDefaultPluginConfiguration());
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("log.coldfusionlogs", "true");
        settings.put("log.coldfusionservermontior", "false");

        // Only the server monitor entry differs from the defaults, so it alone is returned; the
        // repeat changes nothing and returns null, yet the callback still ran for both calls.
        assertEquals(Collections.singletonMap("log.coldfusionservermontior", "false"), manager.configure(settings));
        assertNull(manager.configure(settings));
        assertEquals(2, persisted.size());
        assertEquals("false", persisted.get(1).get("log.coldfusionservermontior"));

        // An IOException from the callback surfaces from configure as UncheckedIOException.
        ConfigurationManager failing = new ConfigurationManager(dictionary -> { throw new IOException("disk full"); });
        failing.setConfiguration(helper.getDefaultPluginConfiguration());
        assertThrows(UncheckedIOException.class, () -> failing.configure(settings));
    }

    @Test
    void putAllLaysStoredEntriesOverTheDefaults() {
        ConfigurationManager manager = new ConfigurationManager((Dictionary) null);
        Dictionary defaults = helper.getDefaultPluginConfiguration();
        // A null stored dictionary yields the defaults unchanged.
        assertEquals(defaults, manager.putAll(null, defaults));

        Dictionary stored = new Hashtable();
        stored.put("log.coldfusionlogs", "false");
        Dictionary merged = manager.putAll(stored, defaults);
        assertEquals("false", merged.get("log.coldfusionlogs"));
        assertEquals("true", merged.get("log.coldfusionservermontior"));
        // Still "true" after the merge, so putAll does not write into the defaults it is given.
        assertEquals("true", defaults.get("log.coldfusionlogs"));
    }

    @Test
    void helperReadsUnsetSettingsAsOnAndPerAppQueriesNeedQueries() {
        // Without a configuration manager set, graphing reads as enabled.
        assertTrue(helper.isGraphingEnabled());
        Dictionary settings = new Hashtable();
        helper.setConfigurationManager(new ConfigurationManager(settings));
        // With an empty dictionary every unset key reads as on.
        assertTrue(helper.isPerAppQueryMonitoringEnabled());

        settings.put("monitor.query.enabled", "false");
        // Upper-case "FALSE" also reads as off.
        settings.put("metric.activesessioncount", "FALSE");
        assertFalse(helper.isPerAppQueryMonitoringEnabled());
        assertFalse(helper.isGraphingEnabled());
        settings.put("monitor.query.enabled", "true");
        // Per-app query monitoring needs both monitor.query.enabled and monitor.query.app.enabled
        // on; either off disables it.
        settings.put("monitor.query.app.enabled", "false");
        assertFalse(helper.isPerAppQueryMonitoringEnabled());
    }
}
