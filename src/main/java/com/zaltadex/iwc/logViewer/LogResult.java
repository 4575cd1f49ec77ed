/*
 * Carries one row of the log viewer: either a parsed log entry with level, time, thread, context,
 * class and message, or a header row that marks where a log file starts or where the application
 * restarted. LogReaderServiceImpl builds both kinds with text it has already escaped, and equality
 * and hashing cover all eight fields.
 */
package com.zaltadex.iwc.logViewer;

import java.util.Objects;

public class LogResult
{
    /**
     * Null on header rows, as are threadName, context and className.
     */
    private LogLevel level;
    private String logTime;
    private String threadName;
    private String context;
    private String className;
    private String message;
    /**
     * For header rows exactly one of startOfNewFile and systemRestart is true; for entry rows both
     * stay false.
     */
    private boolean startOfNewFile;
    private boolean systemRestart;

    //Used for log file headers
    public LogResult(String logTime, String version, boolean endOfFile)
    {
        // The reader passes true when the header is the file's first line, which is the last one
        // it reaches when reading backwards; the flag is stored as startOfNewFile.
        this.logTime = logTime;
        this.startOfNewFile = endOfFile;

        //If the end of the file has been reached, then it isn't a restart, but the first start otherwise it is a restart
        if(!endOfFile)
        {
            this.systemRestart = true;
        }

        //While the logs are read from, if a start of a file is found it is the begin of a file, otherwise it is a restart
        if(startOfNewFile)
        {
            // The version appears only inside the message text and is not kept in a field of its
            // own.
            this.message = "Start of log file for DPA version [" + version + "]";
        } else
        {
            this.message = "DPA restarted version [" + version + "]";
        }
    }

    public LogResult(LogLevel level,
                     String logTime,
                     String threadName,
                     String context,
                     String className,
                     String message)
    {
        // No text is escaped here; callers hand over values that are ready for display.
        this.level = level;
        this.logTime = logTime;
        this.threadName = threadName;
        this.context = context;
        this.className = className;
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * The only mutator; because message takes part in equals and hashCode, changing it changes
     * both.
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    public LogLevel getLevel()
    {
        return level;
    }

    public String getLogTime()
    {
        return logTime;
    }

    public String getThreadName()
    {
        return threadName;
    }


    public String getContext()
    {
        return context;
    }

    public String getClassName()
    {
        return className;
    }

    public boolean isStartOfNewFile()
    {
        return startOfNewFile;
    }

    public boolean isSystemRestart()
    {
        return systemRestart;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }
        LogResult logResult = (LogResult) o;
        return (startOfNewFile == logResult.startOfNewFile) &&
                   (systemRestart == logResult.systemRestart) &&
                   (level == logResult.level) &&
                   Objects.equals(logTime, logResult.logTime) &&
                   Objects.equals(threadName, logResult.threadName) &&
                   Objects.equals(context, logResult.context) &&
                   Objects.equals(className, logResult.className) &&
                   Objects.equals(message, logResult.message);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(level, logTime, threadName, context, className, message, startOfNewFile, systemRestart);
    }

    @Override
    public String toString()
    {
        return "LogResult{" +
                       "level=" + level +
                       ", logTime='" + logTime + '\'' +
                       ", threadName='" + threadName + '\'' +
                       ", context='" + context + '\'' +
                       ", className='" + className + '\'' +
                       ", message='" + message + '\'' +
                       ", startOfNewFile=" + startOfNewFile +
                       ", systemRestart=" + systemRestart +
                       '}';
    }
}
