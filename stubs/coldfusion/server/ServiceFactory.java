// Stand-in for ColdFusion's service lookup (ColdFusion cannot be had here): it hands out the
// server monitoring service.
package coldfusion.server;

public class ServiceFactory {

    private static final MonitoringService monitoringService = new MonitoringService();

    public static MonitoringService getMonitoringService() {
        return monitoringService;
    }
}
