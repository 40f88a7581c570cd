// Stand-in for the monitoring host's ColdFusion statistics service: it holds the values the host gives it.
package com.valbevan.fusionreactor.host;

import com.valbevan.fusionreactor.osgi.CFDBStats;
import com.valbevan.fusionreactor.osgi.ColdFusionHitCounts;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;

import java.util.ArrayList;
import java.util.List;

public class HostColdFusionStats implements IColdFusionServerStats {
    public ColdFusionServerStats.ColdFusionVersion cfVersion = ColdFusionServerStats.ColdFusionVersion.EIGHTEEN_NEW_API;
    public boolean standard;
    public boolean monitoringEnabled = true;
    public boolean memoryMonitoringEnabled;
    public List<CFDBStats> dbStats = new ArrayList<CFDBStats>();
    public ColdFusionHitCounts hitCounts = new ColdFusionHitCounts(0, 0, 0, 0, 0);

    public ColdFusionServerStats.ColdFusionVersion getCFVersion() {
        return cfVersion;
    }

    public boolean isStandard() {
        return standard;
    }

    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public boolean isMemoryMonitoringEnabled() {
        return memoryMonitoringEnabled;
    }

    public List<CFDBStats> getDBStats(int seconds) {
        return new ArrayList<CFDBStats>(dbStats);
    }

    public ColdFusionHitCounts getHitCountStats() {
        return hitCounts;
    }
}
