// Stand-in for ColdFusion's server monitoring service (ColdFusion cannot be had here): it holds
// whether the monitor runs and the figures the server would report.
package coldfusion.server;

public class MonitoringService {

    private volatile boolean running;
    private volatile int activeSessionCount;
    private volatile int runningRequestCount;
    private volatile int queuedRequestCount;

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setFigures(int activeSessions, int runningRequests, int queuedRequests) {
        activeSessionCount = activeSessions;
        runningRequestCount = runningRequests;
        queuedRequestCount = queuedRequests;
    }

    public int getActiveSessionCount() {
        return activeSessionCount;
    }

    public int getRunningRequestCount() {
        return runningRequestCount;
    }

    public int getQueuedRequestCount() {
        return queuedRequestCount;
    }
}
