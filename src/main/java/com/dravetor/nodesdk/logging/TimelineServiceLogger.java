/*
 * Wraps an SLF4J logger so every trace, debug, info, warn and error call is written locally and,
 * when the constructor flag is set, also sent to a TimelineServiceClient as a map. Error-code
 * overloads prefix the text with "ERRORCODE(code): " and delegate to the plain overloads of the
 * same level. Varargs overloads pass placeholders unformatted to the local logger and only format
 * them for the timeline copy. Each timeline entry carries the level, the message and, when found,
 * the caller's class, method, line and thread id, taken by scanning the current stack.
 */
package com.dravetor.nodesdk.logging;

import com.dravetor.nodesdk.timelineservice.TimelineServiceClient;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.ext.LoggerWrapper;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class TimelineServiceLogger {
    private static final String ERRORCODE_LITERAL = "ERRORCODE";

    private enum LogLevel {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * The second argument names this class as the logging entry point, so location info reported
     * by the backend points past these wrapper frames to the real caller.
     */
    private LoggerWrapper baseLogger;
    private TimelineServiceClient timelineServiceClient;
    /**
     * True only when constructed with sendToTimelineServer; timelineServiceClient is created only
     * in that case and stays null otherwise, so every use of the client must stay behind this
     * flag.
     */
    private boolean sync;

    /**
     * Calls made through the returned logger write locally only and never reach the timeline
     * service.
     */
    public Logger getBaseLogger() {
        return baseLogger;
    }

    /**
     * conf is read only when sendToTimelineServer is true.
     */
    public TimelineServiceLogger(Class<?> clazz,
                                 boolean sendToTimelineServer,
                                 TimelineServiceConf conf) {
        baseLogger = new LoggerWrapper(LoggerFactory.getLogger(clazz), TimelineServiceLogger.class.getName());
        sync = sendToTimelineServer;
        if (sync) {
            timelineServiceClient = new TimelineServiceClient(conf);
        }
    }

    public void trace(String logMessage) {
        baseLogger.trace(logMessage);
        syncToTimelineServer(LogLevel.TRACE, logMessage);
    }

    public void trace(String logMessage, Object... args) {
        baseLogger.trace(logMessage, args);
        syncToTimelineServer(LogLevel.TRACE, logMessage, args);
    }

    /**
     * With two String arguments, Java picks this overload over trace(String, Object...), so
     * trace("E1", "disk full") logs "ERRORCODE(E1): disk full" rather than formatting a
     * placeholder.
     */
    public void trace(String errorCode, String logMessage) {
        trace(String.format("%s(%s): %s", ERRORCODE_LITERAL, errorCode, logMessage));
    }

    public void trace(String errorCode, String logMessage, Object... args) {
        trace(String.format("%s(%s): %s", ERRORCODE_LITERAL, errorCode, logMessage), args);
    }

    public void debug(String logMessage) {
        baseLogger.debug(logMessage);
        syncToTimelineServer(LogLevel.DEBUG, logMessage);
    }

    public void debug(String logMessage, Object... args) {
        baseLogger.debug(logMessage, args);
        syncToTimelineServer(LogLevel.DEBUG, logMessage, args);
    }

    public void debug(String errorCode, String logMessage) {
        debug(String.format("%s(%s): %s", ERRORCODE_LITERAL, errorCode, logMessage));
    }

    public void debug(String errorCode, String logMessage, Object... args) {
        debug(String.format("%s(%s): %s", ERRORCODE_LITERAL, errorCode, logMessage), args);
    }

    public void info(String logMessage) {
        baseLogger.info(logMessage);
        syncToTimelineServer(LogLevel.INFO, logMessage);
    }

    public void info(String logMessage, Object... args) {
        baseLogger.info(logMessage, args);
        syncToTimelineServer(LogLevel.INFO, logMessage, args);
    }

    public void info(String errorCode, String logMessage) {
        info(String.format("%s(%s): %s", ERRORCODE_LITERAL, errorCode, logMessage));
    }

    public void info(String errorCode, String logMessage, Object... args) {
        info(String.format("%s(%s): %s", ERRORCODE_LITERAL, errorCode, logMessage), args);
    }

    public void warn(String logMessage) {
        baseLogger.warn(logMessage);
        syncToTimelineServer(LogLevel.WARN, logMessage);
    }

    public void warn(String logMessage, Object... args) {
        baseLogger.warn(logMessage, args);
        syncToTimelineServer(LogLevel.WARN, logMessage, args);
    }

    public void warn(String errorCode, String logMessage) {
        warn(String.format("%s(%s): %s", ERRORCODE_LITERAL, errorCode, logMessage));
    }

    public void warn(String errorCode, String logMessage, Object... args) {
        warn(String.format("%s(%s): %s", ERRORCODE_LITERAL, errorCode, logMessage), args);
    }

    public void error(String logMessage) {
        baseLogger.error(logMessage);
        syncToTimelineServer(LogLevel.ERROR, logMessage);
    }

    public void error(String logMessage, Object... args) {
        baseLogger.error(logMessage, args);
        syncToTimelineServer(LogLevel.ERROR, logMessage, args);
    }

    public void error(String errorCode, String logMessage) {
        error(String.format("%s(%s): %s", ERRORCODE_LITERAL, errorCode, logMessage));
    }

    public void error(String errorCode, String logMessage, Object... args) {
        error(String.format("%s(%s): %s", ERRORCODE_LITERAL, errorCode, logMessage), args);
    }

    /**
     * The map and the stack lookup are built on every call; only the final post depends on sync.
     */
    private void syncToTimelineServer(LogLevel logLevel, String logMessage) {
        // build the log entry first
        Map<String, Object> logEntryMap = new HashMap<>();
        logEntryMap.put("level", logLevel.toString());
        logEntryMap.put("message", logMessage);
        try {
            StackTraceElement traceElement = pickupTargetStackTraceElement();
            // Null means every frame after the first belongs to this class; the entry is then
            // posted with only level and message.
            if (traceElement == null) {
                baseLogger.warn("StackTraceElement is null");
            } else {
                logEntryMap.put("className", traceElement.getClassName());
                logEntryMap.put("methodName", traceElement.getMethodName());
                logEntryMap.put("lineNumber", traceElement.getLineNumber());
                logEntryMap.put("threadId", Thread.currentThread().getId());
            }
        } catch (Exception e) {
            // A failure here is logged locally and does not stop the post, which then carries only
            // level and message.
            baseLogger.error("Failed to get stack trace info", e);
        }
        if (sync) {
            timelineServiceClient.postTimelineEventsSync(logEntryMap);
        }
    }

    private void syncToTimelineServer(LogLevel logLevel, String logMessage, Object... args) {
        if (sync) {
            // Formatting is skipped entirely when sync is false; for example "took {} ms" with
            // args [5] becomes "took 5 ms", and SLF4J leaves a trailing Throwable with no matching
            // placeholder out of the text.
            FormattingTuple formatTuple = MessageFormatter.arrayFormat(logMessage, args);
            syncToTimelineServer(logLevel, formatTuple.getMessage());
        }
    }

    /**
     * @return caller stack trace
     */
    private StackTraceElement pickupTargetStackTraceElement() throws Exception {
        // the first stack might be getStackTrace(), so start from the second
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        // Index 0 is skipped; the first frame from another class is the caller of the public
        // method, however many overloads of this class sit between, e.g. frames [getStackTrace,
        // pickupTargetStackTraceElement, syncToTimelineServer, info, Caller.run] yield Caller.run.
        for (int i = 1; i < traceElements.length; i++) {
            if (!traceElements[i].getClassName().equals(TimelineServiceLogger.class.getCanonicalName())) {
                return traceElements[i];
            }
        }
        return null;
    }
}
