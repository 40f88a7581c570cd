package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import coldfusion.log.CFLogs;

/**
 * ColdFusion 7 logs through its own logger: one listener on it copies each entry. Without the
 * ColdFusion classes the construction fails with NoClassDefFoundError.
 */
public class CF7AppenderManager implements IAppenderManager {

	private final CopyListener listener = new CopyListener();

	public void addAppender(FusionReactorColdFusionPluginHelper helper) {
		listener.helper = helper;
		CFLogs.addListener(listener);
	}

	public void removeAppender() {
		CFLogs.removeListener(listener);
	}

	private static class CopyListener implements CFLogs.LogListener {

		volatile FusionReactorColdFusionPluginHelper helper;

		public void logged(String log, String severity, String message) {
			ColdFusionLogCopy.copy(helper, System.currentTimeMillis(), log, severity, message);
		}
	}
}
