package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.plugin.coldfusion.commons.ConfigurationManager;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes lines into the plugin's own log files, which are in the working directory.
 */
public class ColdFusionLogCopy {

	/**
	 * The entry is copied only while the log.coldfusionlogs value is "true", ignoring case.
	 */
	static void copy(FusionReactorColdFusionPluginHelper helper, long timeStamp, String log, String severity, String message) {
		String configuredValue = (String) helper.getPluginConfigurationValue(ConfigurationManager.KEY_COLDFUSION_LOGS_LOGGING);
		if (Boolean.valueOf(configuredValue).booleanValue()) {
			append(FusionReactorColdFusionPluginHelper.COLDFUSION_LOG_FILENAME, timeStamp, severity + "\t" + log + "\t" + message);
		}
	}

	/**
	 * Appends one time-stamped line to the log file of the given name; failures are printed.
	 */
	public static synchronized void append(String fileName, long timeStamp, String text) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timeStamp)) + "\t" + text + System.lineSeparator();
		try {
			Files.write(Paths.get(fileName + ".log"), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
