package com.zaltadex.iwc.notifications;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifications are ordered by severity and then priority. Equality ignores snooze state and
 * style, so two instances of one subclass with the same severity and priority count as the same
 * entry.
 */
public abstract class Notification implements Comparable<Notification> {

  protected final Logger logger = LoggerFactory.getLogger(getClass());

  private int priority;
  private NotificationSeverity severity;
  private CustomStyle customStyle;
  private Date snoozeUntilDate;
  protected ResourceBundle msgs;

  public enum CustomStyle {
    GREEN("customStyleGreen");

    private final String cssClasses;

    CustomStyle(String cssClasses) {
      this.cssClasses = cssClasses;
    }

    public String getCssClasses() {
      return cssClasses;
    }
  }

  public Notification(NotificationSeverity severity, int priority) {
    this(severity, priority, null);
  }

  public Notification(NotificationSeverity severity, int priority, CustomStyle customStyle) {
    this.severity = severity;
    this.priority = priority;
    this.customStyle = customStyle;
    // The message bundle is resolved once per instance, using the JVM default locale at
    // construction time.
    msgs = ResourceBundle.getBundle("iwcMessages", Locale.getDefault());
  }

  public int getPriority() {
    return priority;
  }

  public NotificationSeverity getSeverity() {
    return severity;
  }

  /**
   * Returns null when no custom style was given, which the two-argument constructor always does.
   */
  public String getCustomCssClasses() {
    return customStyle != null ? customStyle.getCssClasses() : null;
  }

  public abstract String getMessage();

  public abstract void dismiss();

  /**
   * A notification must explicitly set this date
   */
  protected void setSnoozeUntilDate(Date snoozeUntilDate) {
    this.snoozeUntilDate = snoozeUntilDate;
  }

  /**
   * Generates a snooze date that is X days after the beginning of the day (say tomorrow 12 am plus
   * days)
   */
  protected void snoozeDays(int days) {
    // The snooze is counted from the start of today, not from now. For example, a value of 1 lasts
    // until the next midnight.
    final long snoozeUntilTime = DateTimeUtils.addDays(DateTimeUtils.getBeginningOfDay(), days);
    setSnoozeUntilDate(new Date(snoozeUntilTime));
  }

  /**
   * See snoozeDays()
   */
  protected void snoozeForever() {
    snoozeDays(Integer.MAX_VALUE);
  }

  /**
   * Generates a snooze date that is X days (defaultDays) after the beginning of the day (say
   * tomorrow 12 am plus days), or if the given systemPropertyName had been set to an int value, the
   * days are derived from the int value.
   */
  protected void snoozeDays(int defaultDays, String systemPropertyName) {
    // If the property is unset, blank or not an integer, the snooze falls back to defaultDays. A
    // parse failure is dropped without logging.
    String pfo = System.getProperty(systemPropertyName);
    int days = defaultDays;
    if (StringUtils.hasText(pfo)) {
      try {
        days = Integer.parseInt(pfo);
        logger.trace("{} snoozeDays: {}", getClass().getSimpleName(), days);
      } catch (Exception ignore) {
      }
    }
    snoozeDays(days);
  }

  /**
   * This default implementation will use the snooze date set by
   * {@link #setSnoozeUntilDate(Date)}.
   *
   * @return true if snoozed false otherwise
   */
  public boolean isSnoozing() {
    boolean isSnoozing = false;
    if (snoozeUntilDate != null) {
      // The snooze ends exactly at snoozeUntilDate. With no date set, the notification is never
      // snoozing.
      isSnoozing = snoozeUntilDate.getTime() > System.currentTimeMillis();
    }
    return isSnoozing;
  }

  /**
   * @return true if this type of notification can be dismissed by the user and false if it cannot.
   *         Unlike the snooze date this should be a pre-defined attribute on the notification not
   *         generated in code.
   */
  public boolean isDismissible() {
    // currently all notifications can be dismissed so we provide this default implementation
    return true;
  }


  /**
   * Equality is based on the notification type, priority and severity.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes the class name rather than the Class object, so it matches the getClass() check in
    // equals.
    result = prime * result + ((getClass() == null) ? 0 : getClass().getName().hashCode());
    result = prime * result + priority;
    result = prime * result + ((severity == null) ? 0 : severity.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // An exact class match is required, so a subclass never equals its parent even with the same
    // severity and priority.
    if (getClass() != obj.getClass()) {
      return false;
    }
    Notification other = (Notification) obj;
    if (priority != other.priority) {
      return false;
    }
    if (severity != other.severity) {
      return false;
    }
    return true;
  }

  /**
   * Sorts such that lower severity and priority values appear earlier in the queue
   */
  @Override
  public int compareTo(Notification other) {
    // A null argument sorts this instance after it.
    int result = 1;
    if (other != null) {
      if (this.getSeverity() == other.getSeverity()) {
        result = this.getPriority() - other.getPriority();
      } else {
        // A lower int value means higher urgency, so HIGH (1) sorts before LOW (3). Priority only
        // breaks ties within the same severity.
        result = this.getSeverity().getIntValue() - other.getSeverity().getIntValue();
      }
    }
    return result;
  }

  @Override
  public String toString() {
    String snoozeString = isSnoozing() ? (", snoozeUntil=" + snoozeUntilDate) : "";
    return "Notification [priority=" + this.priority + ", severity=" + this.severity + ", type="
        + this.getClass().getSimpleName() + snoozeString + "]";
  }

}
