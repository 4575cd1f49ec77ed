package com.telletix.dpa.logging;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * This class is intended to act as a wrapper for SLF4J Logger. It will allow
 * log events to be logged at a specific interval based on the id of the message.
 */
public class PeriodicLogger {

  // The map of all previous expirations of messages that have been logged
  // previously.
  private static final Map<Integer, ExpirationInfo> expirations = new HashMap<>();
  /**
   * Guards reads, writes and the cleanup sweep of the expirations map in logEvent.
   */
  private static final ReentrantLock lock = new ReentrantLock();

  // This timer task is going to act as a clean-up metric for all entries
  // in the expirations map. There are going to be instances where messages
  // that are logged only once.
  private static final TimerTask timerTask = new TimerTask() {
    @Override
    public void run() {
      try {
        lock.lock();
        try {
          // Drops entries whose interval has passed, for example lastLogged 1000 with interval 500
          // is removed once the clock passes 1500, since such a message would log again anyway.
          expirations.entrySet()
              .removeIf(entry -> entry.getValue().lastLogged
                  + entry.getValue().getInterval() < System.currentTimeMillis());
        } finally {
          lock.unlock();
        }
      } catch (Exception ex) {
        // Exceptions are caught so that a failure does not cancel the shared timer.
        LoggerFactory.getLogger(PeriodicLogger.class)
            .warn("Unable to run {} map clean up.", PeriodicLogger.class.getSimpleName(), ex);
      }
    }
  };
  // Runs the cleanup of non existing messages once every hour.
  private static final Timer timer = new Timer(true); // Makes it a daemon thread.
  static {
    // Sweeps hourly after a one-hour delay; the daemon timer does not keep the JVM alive.
    timer.schedule(timerTask, Duration.ofHours(1L).toMillis(), Duration.ofHours(1L).toMillis());
  }

  // The logger that contains the destination for these logs.
  private final Logger logger;

  /**
   * Creates a new instance of the {@link PeriodicLogger} class with a given
   * SLF4J Logger.
   *
   * @param logger Logger instance to wrap.
   */
  public PeriodicLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * Creates a new instance of the {@link PeriodicLogger} class which creates
   * a new logger for the given class.
   *
   * @param clazz Class to create the logger for.
   */
  public PeriodicLogger(Class<?> clazz) {
    logger = LoggerFactory.getLogger(clazz);
  }

  /**
   * Creates a log event at the error level.
   *
   * @return Returns a {@link LogEventBuilder} instance.
   */
  public LogEventBuilder atError() {
    return new LogEventBuilder(Level.ERROR);
  }

  /**
   * Creates a log event at the warning level.
   *
   * @return Returns a {@link LogEventBuilder} instance.
   */
  public LogEventBuilder atWarn() {
    return new LogEventBuilder(Level.WARN);
  }

  /**
   * Creates a log event at the info level.
   *
   * @return Returns a {@link LogEventBuilder} instance.
   */
  public LogEventBuilder atInfo() {
    return new LogEventBuilder(Level.INFO);
  }

  /**
   * Creates a log event at a debug level.
   *
   * @return Returns a {@link LogEventBuilder} instance.
   */
  public LogEventBuilder atDebug() {
    return new LogEventBuilder(Level.DEBUG);
  }

  /**
   * Creates a log event at a trace level.
   *
   * @return Returns a {@link LogEventBuilder} instance.
   */
  public LogEventBuilder atTrace() {
    return new LogEventBuilder(Level.TRACE);
  }

  /**
   * Builds the log event if allowed within the specifications. Holds all of
   * the information required before an event can be logged.
   */
  public class LogEventBuilder {

    // The level that this log event will be logged at.
    private final Level level;
    // The interval of how often this message can be logged.
    // Default is an hour.
    private long interval = Duration.ofHours(1L).toMillis();
    // The arguments to be passed to the logger that supports placeholders.
    private Object[] arguments;
    // The id of the message. It can be from enum values.
    private Integer id;
    // Key to identified the message. The 'id' and message key are used together
    // to identify if the message was logged previously.
    private String messageKey;

    /**
     * Creates a new instance of the {@link LogEventBuilder} class with the
     * specified logging level.
     *
     * @param level - {@link Level}
     */
    public LogEventBuilder(Level level) {
      this.level = level;
    }

    /**
     * Identifies the message being logged with an id. If no id is passed to this
     * builder, than one will be generated with only the message as input. It is
     * recommended to have the id of the message to avoid duplicates if the
     * messaging is dynamic in content.
     *
     * @param messageKey - {@link String}
     * @return Returns the same {@link LogEventBuilder} instance.
     */
    public LogEventBuilder identifiedBy(String messageKey) {
      this.messageKey = messageKey;
      return this;
    }

    /**
     * The interval in which to log the message. Values that are not positive
     * are ignored.
     *
     * @param interval - {@link long}
     * @return Returns the same {@link LogEventBuilder} instance.
     */
    public LogEventBuilder atInterval(long interval) {
      // Zero or negative values keep the previous interval, which is one hour unless changed.
      if (interval > 0) {
        this.interval = interval;
      }

      return this;
    }

    /**
     * This is the list of arguments to be passed to the SLF4J log operation.
     *
     * @param arguments - {@link Object} []
     * @return Returns the same {@link LogEventBuilder} instance.
     */
    public LogEventBuilder withArguments(Object... arguments) {
      // Stored as given; when it is null or empty the message is logged without arguments.
      this.arguments = arguments;
      return this;
    }

    /**
     * Identifies the id of the message being logged with an integer. This id
     * will be required for the {@link #identifiedBy(String)} and every log
     * event to make sure that you are correctly identifying the message. If
     * you do not make use of this method, it will still work, but when the
     * messages are dynamic, then the absolute message will identify this
     * message uniquely. If they are dynamic, every dynamic message will be
     * logged, which might flood the logs.
     *
     * @param id - {@link int}
     * @return Returns the same {@link LogEventBuilder} instance.
     */
    public LogEventBuilder withId(int id) {
      // Boxed into a nullable Integer; when unset, null still takes part in the hash.
      this.id = id;
      return this;
    }

    /**
     * The final log event that will execute the message to be logged and update
     * the maps of all expirations.
     *
     * @param message - {@link String}
     * @return Returns true if the message was logged.
     */
    public boolean log(String message) {
      // The interval used is this builder's, so calls for the same key with different intervals
      // judge against the interval passed now, not the stored one.
      return logEvent(messageKey, level, interval, id, message, arguments);
    }
  }

  /**
   * The event logger. Creates the necessary hash for the given id and the
   * message of an entry. It will log the message based on the level passed to
   * the {@link LogEventBuilder} instance.
   *
   * @param key
   * @param level
   * @param interval
   * @param id
   * @param message
   * @param arguments
   * @return Returns true if the operation was allowed or false.
   */
  private boolean logEvent(
      String key,
      Level level,
      long interval,
      Integer id,
      String message,
      Object... arguments) {

    // The key is a hash of id, level and either the key or, when the key is blank, the message;
    // the same text at another level is throttled on its own, and distinct messages with equal
    // hashes share one throttle.
    int messageKey = Objects.hash(id, level, StringUtils.isBlank(key) ? message : key);
    long currentTimestamp = System.currentTimeMillis();

    // Get the expiration time with the expiration key, and record the new entry under the same
    // lock so the check and the update happen together.
    lock.lock();
    try {
      ExpirationInfo expirationInfo = expirations.get(messageKey);
      Long lastLogged = expirationInfo == null
                        ? null
                        : expirationInfo.getLastLogged();

      // Inside the interval nothing is logged and the map is left as it is, so the window counts
      // from the last actual log.
      if (lastLogged != null && lastLogged + interval > currentTimestamp) {
        return false;
      }
      expirations.put(messageKey, new ExpirationInfo(currentTimestamp, interval));
    } finally {
      lock.unlock();
    }

    // Now log the message as determined by the level.
    boolean hasArguments = arguments != null && arguments.length > 0;
    switch (level) {
      case ERROR:
        if (hasArguments) {
          logger.error(message, arguments);
        } else {
          logger.error(message);
        }
        break;
      case WARN:
        if (hasArguments) {
          logger.warn(message, arguments);
        } else {
          logger.warn(message);
        }
        break;
      case INFO:
        if (hasArguments) {
          logger.info(message, arguments);
        } else {
          logger.info(message);
        }
        break;
      case DEBUG:
        if (hasArguments) {
          logger.debug(message, arguments);
        } else {
          logger.debug(message);
        }
        break;
      case TRACE:
        if (hasArguments) {
          logger.trace(message, arguments);
        } else {
          logger.trace(message);
        }
        break;
      // Levels with no case still reach the update below and return true.
      default:
        // Do no logging.
    }

    // True means the window allowed the event, even if the logger's level filtered it out.
    return true;
  }

  /**
   * A wrapper around the LastLogged timestamp of when a message had been logged
   * and the interval at which that same message should be logged.
   */
  private static class ExpirationInfo {

    // The last interval as per the system time when a message had been logged.
    private final long lastLogged;
    // The interval at which to log the next message if the current system time
    // is interval greater than the last logged time.
    private final long interval;

    /**
     * Creates a new instance of the {@link ExpirationInfo} class with the system
     * time and the time to log the log event based on the message key.
     *
     * @param lastLogged - {@link long}
     * @param interval - {@link long}
     */
    public ExpirationInfo(long lastLogged, long interval) {
      this.lastLogged = lastLogged;
      this.interval = interval;
    }

    /**
     * The time when this message was last logged by the system.
     *
     * @return Returns the timestamp when this message was last logged.
     */
    public long getLastLogged() {
      return lastLogged;
    }

    /**
     * The time in between this message and the next entry that needs to be
     * logged.
     *
     * @return Returns the amount between this message and the next.
     */
    public long getInterval() {
      return interval;
    }
  }

  /**
   * Private method to be called from the unit test and within the class when
   * required. It will execute the timer task runnable to clean up the entries
   * from the expirations map.
   */
  @VisibleForTesting
  @TestOnly
  static void runCleanupTask() {
    try {
      // Runs the task on a separate thread and waits, so the sweep has finished when this returns;
      // an interrupt is only printed.
      Thread thread = new Thread(timerTask);
      thread.start();
      thread.join();
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Forces a clearing of the expiration log message map.
   */
  @VisibleForTesting
  @TestOnly
  static void forceCleanup() {
    try {
      lock.lock();
      expirations.clear();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Exposes only for testing the size of the expiration map.
   * @return Returns the size of the map for the messages that are still waiting between intervals.
   */
  @TestOnly
  @VisibleForTesting
  static int getExpirationTimestampCount() {
    // Read without the lock, so the value may be stale under concurrent use.
    return expirations.size();
  }
}
