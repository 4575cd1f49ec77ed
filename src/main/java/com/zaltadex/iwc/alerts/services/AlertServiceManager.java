/*
 * Exposes one management operation, declared by AlertServiceManagerMBean, that refreshes the alert
 * cache on demand.
 */
package com.zaltadex.iwc.alerts.services;

import com.zaltadex.iwc.services.alerts.AlertManagementService;

public class AlertServiceManager implements AlertServiceManagerMBean {
    public AlertManagementService alertService;
    public void setAlertManagementService(AlertManagementService alertService) {
        this.alertService = alertService;
    }

    @Override
    public void refreshAlertCache() {
        // The refresh goes through the static method directly, not through the injected
        // alertService field.
        AlertManagementServiceImpl.refreshAlertCache();
    }

}
