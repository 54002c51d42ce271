package velverix.logging;

/**
 * Passes each message at or above the configured level (android.util.Log's levels) to the
 * handlers of the last init; before init nothing is written.
 */
public class LogManager {

    private static LogConfig config = null;
    private static int minLevel = 0;

    public static void init(LogConfig logConfig, int level) {
        config = logConfig;
        minLevel = level;
    }

    public static void write(int level, String message) {
        LogConfig current = config;
        if (current == null || level < minLevel) {
            return;
        }
        for (LogFileHandler handler : current.fileHandlers) {
            handler.write(level, message);
        }
        for (LogcatHandler handler : current.consoleHandlers) {
            handler.write(level, message);
        }
    }
}
