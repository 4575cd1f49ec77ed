/*
 * Management interface whose single operation refreshes the alert cache.
 */
package com.zaltadex.iwc.alerts.services;

public interface AlertServiceManagerMBean  {
    void refreshAlertCache();
}
