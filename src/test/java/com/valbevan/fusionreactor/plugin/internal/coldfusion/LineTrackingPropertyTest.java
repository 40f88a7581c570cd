/*
 * Checks that fr.lineperformance.enabled set to "false" wins over stored performance.linetracking
 * "true": after activation the singleton manager is off, although switched on beforehand, and the
 * settings element shows the field as false and disabled. The property comes from the surefire
 * execution, not from the test.
 */
package com.valbevan.fusionreactor.plugin.internal.coldfusion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.host.HostFixture;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionLinePerformanceManager;

import java.util.Collections;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** Runs in its own surefire execution, where fr.lineperformance.enabled is "false". */
class LineTrackingPropertyTest {

    @Test
    void systemPropertyWinsOverStoredLineTrackingAndDisablesItsSelector() throws Exception {
        ColdFusionLinePerformanceManager.getInstance().setActive(true);
        try (HostFixture fixture = new HostFixture()) {
            fixture.activate(new Hashtable<String, String>(Collections.singletonMap("performance.linetracking", "true")));
            assertFalse(ColdFusionLinePerformanceManager.getInstance().isActive());
            String elements = new FusionReactorColdFusionPlugin().getUxPluginConfigurationElements().toString();
            assertTrue(elements.endsWith("Field performance.linetracking=false (disabled)]"), elements);
        }
    }
}
