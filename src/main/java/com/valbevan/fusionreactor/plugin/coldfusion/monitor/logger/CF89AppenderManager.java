package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * ColdFusion 8 and 9 log through log4j 1.2: one appender on the root logger copies each entry.
 * Without log4j the construction fails with NoClassDefFoundError.
 */
public class CF89AppenderManager implements IAppenderManager {

	private final CopyAppender appender = new CopyAppender();

	public void addAppender(FusionReactorColdFusionPluginHelper helper) {
		appender.helper = helper;
		// log4j keeps an appender once, so adding it again on Activate does not copy twice.
		Logger.getRootLogger().addAppender(appender);
	}

	public void removeAppender() {
		Logger.getRootLogger().removeAppender(appender);
	}

	private static class CopyAppender extends AppenderSkeleton {

		volatile FusionReactorColdFusionPluginHelper helper;

		protected void append(LoggingEvent event) {
			ColdFusionLogCopy.copy(helper, event.getTimeStamp(), event.getLoggerName(), String.valueOf(event.getLevel()), event.getRenderedMessage());
		}

		public boolean requiresLayout() {
			return false;
		}

		public void close() {
		}
	}
}
