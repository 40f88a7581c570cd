package com.valbevan.fusionreactor.plugin.coldfusion;

/**
 * ColdFusion server versions, as the server statistics service reports them.
 */
public class ColdFusionServerStats {

	public enum ColdFusionVersion {
		PRE_EIGHTEEN, EIGHTEEN_OLD_API, EIGHTEEN_NEW_API
	}
}
