// Stand-in for the monitoring host's ColdFusion statistics: hit counts by request kind.
package com.valbevan.fusionreactor.osgi;

public class ColdFusionHitCounts {
    private final long flash;
    private final long template;
    private final long gateway;
    private final long rcfc;
    private final long ws;

    public ColdFusionHitCounts(long flash, long template, long gateway, long rcfc, long ws) {
        this.flash = flash;
        this.template = template;
        this.gateway = gateway;
        this.rcfc = rcfc;
        this.ws = ws;
    }

    public long getFlashHitCount() {
        return flash;
    }

    public long getTemplateHitCount() {
        return template;
    }

    public long getGatewayHitCount() {
        return gateway;
    }

    public long getRCFCHitCount() {
        return rcfc;
    }

    public long getWSHitCount() {
        return ws;
    }

    public long getTotal() {
        return flash + template + gateway + rcfc + ws;
    }
}
