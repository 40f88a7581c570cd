// Stand-in for the monitoring host's ColdFusion statistics: one datasource pool, ordered by DSN.
package com.valbevan.fusionreactor.osgi;

public class CFDBStats implements Comparable<CFDBStats> {
    private final String dsn;
    private final int open;
    private final double avgOpen;
    private final int total;
    private final double avgTotal;
    private final int max;

    public CFDBStats(String dsn, int open, double avgOpen, int total, double avgTotal, int max) {
        this.dsn = dsn;
        this.open = open;
        this.avgOpen = avgOpen;
        this.total = total;
        this.avgTotal = avgTotal;
        this.max = max;
    }

    public String getDsn() {
        return dsn;
    }

    public int getOpenConnectionCount() {
        return open;
    }

    public double getAvgOpenConnectionCount() {
        return avgOpen;
    }

    public int getTotalConnectionCount() {
        return total;
    }

    public double getAvgTotalConnectionCount() {
        return avgTotal;
    }

    public int getMaxConnectionCount() {
        return max;
    }

    public int compareTo(CFDBStats other) {
        return dsn.compareTo(other.dsn);
    }
}
