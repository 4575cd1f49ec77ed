package com.telletix.dpa.logging;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.File;
import java.util.WeakHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides miscellaneous logging utilities required throughout TelleTix DPA application.
 */
public final class LoggingUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingUtils.class);

    public static final String LOG_ARCHIVE_FOLDER_NAME = "archive";

    private static final LogLevel DEFAULT_LEVEL = LogLevel.INFO;

    private static final String DEFAULT_LOGGER_NAME = "com.zaltadex";
    private static final String QUEUE_APPENDER_NAME = "QUEUE_APPENDER";


    /**
     * Keyed weakly by class, so a cached logger does not keep its class loader alive; the map is
     * only accessed while holding the LoggingUtils class lock.
     */
    private static final WeakHashMap<Class<?>, org.apache.logging.log4j.Logger> detailLoggers = new WeakHashMap<Class<?>, org.apache.logging.log4j.Logger>();

    private LoggingUtils() {
    }

    /**
     * Returns a level of a specified logger
     * @param loggerName the logger name
     * @return Level of logger with specified name or null if logger doesn't exist
     */
    public static LogLevel getLoggerLevel(String loggerName) {
        // LogManager.getLogger creates a logger on demand, so the null branch is not reached by an
        // unknown name; the level returned is then the effective one inherited from its parent.
        final org.apache.logging.log4j.Logger logger = LogManager.getLogger(loggerName);
        return logger != null ? LogLevel.fromLevel(logger.getLevel()) : null;
    }

    /**
     * Sets a level for a specified logger
     * @param loggerName the logger name
     * @param level the level to set
     * @return Level of logger that has really been set/updated
     */
    public static LogLevel setLoggerLevel(String loggerName, LogLevel level) {
        // A null level resets the logger to INFO rather than clearing it, and the caller receives
        // INFO back.
        final LogLevel realLevel = (level == null) ? DEFAULT_LEVEL : level;
        setLoggerLevel(loggerName, realLevel.getLevel());
        return realLevel;
    }

    /**
     * Failures are logged and swallowed, so the public overload still reports the level it tried
     * to set.
     */
    private static void setLoggerLevel(String loggerName, Level level) {
        try {
            // An empty or null name targets the "com.zaltadex" logger instead of the root logger.
            if (StringUtils.isEmpty(loggerName)) {
                loggerName = DEFAULT_LOGGER_NAME;
            }
            LOGGER.debug("Setting logging level to {} for logger {}", level, loggerName);
            Configurator.setLevel(loggerName, level);
        } catch (Exception e) {
            LOGGER.error("Error setting logging level [loggerName={}, level={}]: {}", loggerName, level, e);
        }
    }

    /**
     * Returns the queue appender defined in the current logging configuration.
     * @return Appender or null if none is configured
     */
    public static Appender getQueueAppender() {
        // Looks the appender up by name each call, so a reconfiguration that drops QUEUE_APPENDER
        // makes this return null.
        Configuration configuration = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
        return configuration.getAppender(QUEUE_APPENDER_NAME);
    }

    /**
     * Adds a queue appender to a specific logger.
     * @param clazz - The class of the requested instance.
     */
    public static void addQueueAppenderToLogger(Class<?> clazz) {
        Appender appender = getQueueAppender();
        if (appender != null) {
            final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            final Configuration configuration = ctx.getConfiguration();
            // Creating a logger config for the class name gives the class its own entry;
            // updateLoggers must follow, or existing loggers keep the old configuration.
            configuration.addLoggerAppender(ctx.getLogger(getClassName(clazz)), appender);
            ctx.updateLoggers();
        }
    }

    /**
     * Removes a queue appender from a specific logger.
     * @param clazz - The class of the requested instance.
     */
    public static void removeQueueAppenderFromLogger(Class<?> clazz) {
        Appender appender = getQueueAppender();
        if (appender != null) {
            final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            final Configuration configuration = ctx.getConfiguration();
            // getLoggerConfig falls back to the nearest parent config when the class has none, so
            // removal can detach the queue appender from that parent instead.
            final LoggerConfig loggerConfig = configuration.getLoggerConfig(getClassName(clazz));
            loggerConfig.removeAppender(QUEUE_APPENDER_NAME);
            ctx.updateLoggers();
        }
    }

    /**
     * Anonymous and local classes have no canonical name; the binary name (for example "a.B$1") is
     * used for them.
     */
    private static String getClassName(Class<?> clazz) {
        String canonicalName = clazz.getCanonicalName();
        if (canonicalName == null) {
            canonicalName = clazz.getName();
        }
        return canonicalName;
    }

    /**
     * Returns a path to a logging directory.
     * @return String
     */
    public static String getLogsDirectoryPath() {
        // With "dpa.home" unset this yields "null/logs/" relative to the working directory.
        return System.getProperty("dpa.home") + File.separator + "logs" + File.separator;
    }

    /**
     * Returns whether DETAIL log level is enabled
     * @param clazz - calling class
     */
    public static boolean isDetailEnabled(Class<?> clazz) {
        return getDetailLogger(clazz).isEnabled(LogLevel.DETAIL.getLevel());
    }

    /**
     * Logs a message at DETAIL level
     * @param clazz - calling class
     * @param message - message
     */
    public static void logDetail(Class<?> clazz, String message) {
        getDetailLogger(clazz).log(LogLevel.DETAIL.getLevel(), message);
    }

    private static synchronized org.apache.logging.log4j.Logger getDetailLogger(Class<?> clazz) {
        org.apache.logging.log4j.Logger instance = detailLoggers.get(clazz);
        if (instance == null) {
            instance = LogManager.getLogger(clazz);
            detailLoggers.put(clazz, instance);
        }
        return instance;
    }

    public static String getLogHeader() {
        final Configuration config = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
        final String version = config.getStrSubstitutor().getVariableResolver().lookup("headerVersion");
        return version.substring(0, version.length() - 2);
    }
}
