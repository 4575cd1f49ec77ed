/*
 * Notification for an alert whose run ended in an error. The public constructor fixes its status
 * to BROKEN and stores the thrown error in place of per-parameter results. Both parameter
 * accessors throw UnsupportedOperationException and the name list is always empty, so code that
 * handles BROKEN notifications, such as the trap sender, uses getAlertErrorAsString instead.
 */
package com.zaltadex.iwc.alerts.notification;

import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.tasks.results.AlertResultValue;
import com.telletix.dpa.contact.management.domain.Contact;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The Alert for which this Alert Notification was created has broken (i.e. produced an {@link Throwable})
 */
public class BrokenAlertNotification extends AlertNotification {

  private Throwable alertError;

  @SuppressWarnings("unused")
  private BrokenAlertNotification() {
    //  not allowed
  }

  public BrokenAlertNotification(Throwable t, List<Contact> contacts) {
    super(AlertStatus.BROKEN, contacts);
    this.alertError = t;
  }

  public Throwable getAlertError() {
    return this.alertError;
  }

  /**
   * Returns null when the notification was built with a null error, because the public constructor
   * does not reject one; otherwise it returns the throwable's toString form.
   */
  public String getAlertErrorAsString() {
    if (alertError != null) {
      return this.alertError.toString();
    }
    return null;
  }

  public void addParameterResult(String parameterName, AlertResultValue parameterResult) {
    throw new UnsupportedOperationException("Alert is broken: Cannot add parameter results");
  }

  public AlertResultValue getParameterResult(String paramName) {
    throw new UnsupportedOperationException("Alert is broken: No parameter results available");
  }

  @Override
  public Collection<String> getParameterNames() {
    return Collections.emptyList();
  }

}
