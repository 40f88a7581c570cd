package com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe;

import coldfusion.server.MonitoringService;
import coldfusion.server.ServiceFactory;

/**
 * Looks for ColdFusion's server monitoring service. Without the ColdFusion classes the call fails
 * with NoClassDefFoundError.
 */
public class ColdFusionServerMonitorProbe {

	public static boolean isMonitoringAvailable() {
		MonitoringService monitoringService = ServiceFactory.getMonitoringService();
		return monitoringService != null && monitoringService.isRunning();
	}
}
