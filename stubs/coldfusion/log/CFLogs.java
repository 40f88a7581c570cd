// Stand-in for ColdFusion's logging (ColdFusion, a server program, cannot be had here).
// ColdFusion 8 and 9 write each entry through log4j 1.2 to a logger named after its log;
// ColdFusion 7 hands it to the listeners of its own logger.
package coldfusion.log;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CFLogs {

    public interface LogListener {
        void logged(String log, String severity, String message);
    }

    private static final CopyOnWriteArrayList<LogListener> listeners = new CopyOnWriteArrayList<LogListener>();

    public static void log(String log, String severity, String message) {
        Logger.getLogger(log).log(Level.toLevel(severity), message);
        for (LogListener listener : listeners) {
            listener.logged(log, severity, message);
        }
    }

    public static void addListener(LogListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(LogListener listener) {
        listeners.remove(listener);
    }
}
