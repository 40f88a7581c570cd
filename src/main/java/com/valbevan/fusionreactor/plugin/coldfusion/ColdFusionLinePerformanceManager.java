package com.valbevan.fusionreactor.plugin.coldfusion;

/**
 * Keeps whether tracking of CFML line execution times is on.
 */
public class ColdFusionLinePerformanceManager {

	private static final ColdFusionLinePerformanceManager instance = new ColdFusionLinePerformanceManager();

	private volatile boolean active = false;

	public static ColdFusionLinePerformanceManager getInstance() {
		return instance;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}
}
