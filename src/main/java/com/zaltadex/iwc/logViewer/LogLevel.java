/*
 * Maps each choice offered in the log viewer to a numeric severity and decides which parsed
 * entries a chosen level lets through. The UI works with the id or display name, which getEnumById
 * or getEnumByName turn back into a constant. includeLogLevel compares only the level numbers: a
 * single level matches its own number, and an "and above" constant or ALL also matches any higher
 * number. Levels run DETAIL 100, TRACE 101, INFO 102, DEBUG 103, WARN 104, ERROR 105, so for
 * instance INFO_AND_ABOVE lets DEBUG through.
 */
package com.zaltadex.iwc.logViewer;

/**
 * Enum to provide a link between the name displayed on the UI and the DPA's internal log level systems
 */
public enum LogLevel
{
    /**
     * Each id is unique (INFO takes the free 11), so the id the UI sends back finds the same level
     * in getEnumById.
     */
    ALL(1, 0, "All", true),
    DETAIL(2, 100, "Detail", false),
    TRACE(3, 101, "Trace", false),
    TRACE_AND_ABOVE(4, 101, "Trace and above", true),
    INFO(11, 102, "Info", false),
    INFO_AND_ABOVE(5, 102, "Info and above", true),
    DEBUG(6, 103, "Debug", false),
    DEBUG_AND_ABOVE(7, 103, "Debug and above", true),
    WARN(8, 104, "Warn", false),
    WARN_AND_ABOVE(9, 104, "Warn and above", true),
    ERROR(10, 105, "Error", false);

    /**
     * Key sent to and from the UI; getEnumById resolves it back to this constant.
     */
    private final int id;
    /**
     * Severity number compared by includeLogLevel; a single level and its "and above" twin share
     * one number, e.g. WARN and WARN_AND_ABOVE are both 104.
     */
    private final int level;
    private final String name;
    /**
     * When true, includeLogLevel also accepts any level number above this one, not only an equal
     * one.
     */
    private final boolean isMultiLevel;

    LogLevel(int id, int level, String name, boolean multiLevel)
    {
        this.id = id;
        this.level = level;
        this.name = name;
        this.isMultiLevel = multiLevel;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getLevel()
    {
        return level;
    }

    /**
     * @param minLevel      minimum level that is required
     * @param logLevelToTest the level to test
     * @return true if the logLevelToTest is equal to the minLevel, or above it when the minLevel is a multi level
     */
    public static boolean includeLogLevel(LogLevel minLevel, LogLevel logLevelToTest)
    {
        if((minLevel == null) || (logLevelToTest == null))
        {
            throw new IllegalArgumentException("The minlevel and the logLevelToTest can't be null.");
        }

        // Rejects only when the numbers differ and either the minimum is a single level or the
        // tested number is lower. Example: min WARN_AND_ABOVE (104) with ERROR (105) passes
        // because 105 > 104; min WARN (104) with ERROR fails; ALL (0) passes every level because
        // each number is at least 0.
        if((logLevelToTest.getLevel() != minLevel.getLevel()) && (!minLevel.isMultiLevel || (logLevelToTest.getLevel() < minLevel.getLevel())))
        {
            return false;
        }

        return true;
    }

    public static LogLevel getEnumById(String id)
    {
        try
        {
            // Integer.parseInt also throws NumberFormatException for null or empty text, so those
            // inputs end as IllegalArgumentException too.
            return getEnumById(Integer.parseInt(id));
        } catch(NumberFormatException nfe)
        {
            throw new IllegalArgumentException("Id must be an integer.");
        }
    }

    public static LogLevel getEnumById(int id)
    {
        // Each id is tried in turn, so an id that belongs to no constant reaches the exception at
        // the end.
        if(LogLevel.ALL.getId() == id)
        {
            return LogLevel.ALL;
        } else if(LogLevel.DETAIL.getId() == id)
        {
            return LogLevel.DETAIL;
        } else if(LogLevel.TRACE.getId() == id)
        {
            return LogLevel.TRACE;
        } else if(LogLevel.TRACE_AND_ABOVE.getId() == id)
        {
            return LogLevel.TRACE_AND_ABOVE;
        } else if(LogLevel.INFO.getId() == id)
        {
            return LogLevel.INFO;
        } else if(LogLevel.INFO_AND_ABOVE.getId() == id)
        {
            return LogLevel.INFO_AND_ABOVE;
        } else if(LogLevel.DEBUG.getId() == id)
        {
            return LogLevel.DEBUG;
        } else if(LogLevel.DEBUG_AND_ABOVE.getId() == id)
        {
            return LogLevel.DEBUG_AND_ABOVE;
        } else if(LogLevel.WARN.getId() == id)
        {
            return LogLevel.WARN;
        } else if(LogLevel.WARN_AND_ABOVE.getId() == id)
        {
            return LogLevel.WARN_AND_ABOVE;
        }else if(LogLevel.ERROR.getId() == id)
        {
            return LogLevel.ERROR;
        }

        throw new IllegalArgumentException("The id '"+id+"' for the log level is unknown.");
    }

    public static LogLevel getEnumByName(String levelName)
    {
        // Matches the display name ignoring case, not the constant name, so "trace and above"
        // gives TRACE_AND_ABOVE while "TRACE_AND_ABOVE" is unknown; a null name matches nothing
        // and reaches the exception.
        if(LogLevel.ALL.name.equalsIgnoreCase(levelName))
        {
            return LogLevel.ALL;
        } else if(LogLevel.DETAIL.name.equalsIgnoreCase(levelName))
        {
            return LogLevel.DETAIL;
        } else if(LogLevel.TRACE.name.equalsIgnoreCase(levelName))
        {
            return LogLevel.TRACE;
        } else if(LogLevel.TRACE_AND_ABOVE.name.equalsIgnoreCase(levelName))
        {
            return LogLevel.TRACE_AND_ABOVE;
        } else if(LogLevel.INFO.name.equalsIgnoreCase(levelName))
        {
            return LogLevel.INFO;
        } else if(LogLevel.INFO_AND_ABOVE.name.equalsIgnoreCase(levelName))
        {
            return LogLevel.INFO_AND_ABOVE;
        } else if(LogLevel.DEBUG.name.equalsIgnoreCase(levelName))
        {
            return LogLevel.DEBUG;
        } else if(LogLevel.DEBUG_AND_ABOVE.name.equalsIgnoreCase(levelName))
        {
            return LogLevel.DEBUG_AND_ABOVE;
        } else if(LogLevel.WARN.name.equalsIgnoreCase(levelName))
        {
            return LogLevel.WARN;
        } else if(LogLevel.WARN_AND_ABOVE.name.equalsIgnoreCase(levelName))
        {
            return LogLevel.WARN_AND_ABOVE;
        }else if(LogLevel.ERROR.name.equalsIgnoreCase(levelName))
         {
             return LogLevel.ERROR;
         }

        throw new IllegalArgumentException("The name '"+levelName+"' for the log level is unknown.");
    }

}
