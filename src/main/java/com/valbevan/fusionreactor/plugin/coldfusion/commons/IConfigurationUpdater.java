/*
 * Receives the whole settings dictionary to save; an IOException means saving failed.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.commons;

import java.io.IOException;
import java.util.Dictionary;

public interface IConfigurationUpdater {

	public abstract void update(Dictionary configurationElements) throws IOException;

}
