package com.telletix.dpa.logging;

import java.util.Locale;

import org.apache.logging.log4j.Level;

/**
 * Log levels that can be set on DPA loggers, with their log4j2 level. DETAIL is DPA's own level,
 * more verbose than TRACE.
 */
public enum LogLevel {
    OFF(Level.OFF),
    FATAL(Level.FATAL),
    ERROR(Level.ERROR),
    WARN(Level.WARN),
    INFO(Level.INFO),
    DEBUG(Level.DEBUG),
    TRACE(Level.TRACE),
    /**
     * In log4j2 a higher int level is more verbose. TRACE is 600 and ALL is Integer.MAX_VALUE, so
     * 700 falls between them.
     */
    DETAIL(Level.forName("DETAIL", 700)),
    ALL(Level.ALL);

    private final Level level;

    LogLevel(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public String getName() {
        return level.name();
    }

    /**
     * @return the level with that name, ignoring case, or null for an unknown or empty name
     */
    public static LogLevel fromName(String name) {
        if (name == null) {
            return null;
        }
        // With trim and Locale.ROOT, " info " matches INFO under any default locale. An empty or
        // blank name matches nothing and returns null.
        String upperCaseName = name.trim().toUpperCase(Locale.ROOT);
        for (LogLevel logLevel : values()) {
            if (logLevel.getName().equals(upperCaseName)) {
                return logLevel;
            }
        }
        return null;
    }

    /**
     * @return the LogLevel of a log4j2 level, or null when there is none for it
     */
    public static LogLevel fromLevel(Level level) {
        if (level == null) {
            return null;
        }
        // The first match in declaration order is returned.
        for (LogLevel logLevel : values()) {
            if (logLevel.level.equals(level)) {
                return logLevel;
            }
        }
        return null;
    }
}
