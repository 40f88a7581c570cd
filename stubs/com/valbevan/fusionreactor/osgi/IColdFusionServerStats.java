// Stand-in for the monitoring host's ColdFusion statistics service.
package com.valbevan.fusionreactor.osgi;

import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;

import java.util.List;

public interface IColdFusionServerStats {
    ColdFusionServerStats.ColdFusionVersion getCFVersion();

    boolean isStandard();

    boolean isMonitoringEnabled();

    boolean isMemoryMonitoringEnabled();

    List<CFDBStats> getDBStats(int seconds);

    ColdFusionHitCounts getHitCountStats();
}
