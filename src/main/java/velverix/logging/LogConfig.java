/*
 * Two lists that LogManager walks in insertion order, file handlers before console handlers. A
 * handler added twice writes each message twice.
 */
package velverix.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * The handlers that LogManager writes to.
 */
public class LogConfig {

    final List<LogFileHandler> fileHandlers = new ArrayList<>();
    final List<LogcatHandler> consoleHandlers = new ArrayList<>();

    public void addFileHandler(LogFileHandler handler) {
        fileHandlers.add(handler);
    }

    public void addConsoleHandler(LogcatHandler handler) {
        consoleHandlers.add(handler);
    }
}
