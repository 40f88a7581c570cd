package com.valbevan.fusionreactor.plugin.coldfusion.monitor.core;

import com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger.ColdFusionLogCopy;

import coldfusion.server.MonitoringService;
import coldfusion.server.ServiceFactory;

/**
 * Logs the ColdFusion server monitor figures into the plugin's own server monitor log file.
 */
public class Service {

	public static final String SERVERMONITOR_LOG_FILENAME = "fr-coldfusion-servermonitor-log";

	/**
	 * Appends one line: active sessions, running requests and queued requests.
	 */
	public static void probe() {
		MonitoringService monitoringService = ServiceFactory.getMonitoringService();
		ColdFusionLogCopy.append(SERVERMONITOR_LOG_FILENAME, System.currentTimeMillis(),
				"activeSessions=" + monitoringService.getActiveSessionCount()
				+ "\trunningRequests=" + monitoringService.getRunningRequestCount()
				+ "\tqueuedRequests=" + monitoringService.getQueuedRequestCount());
	}
}
