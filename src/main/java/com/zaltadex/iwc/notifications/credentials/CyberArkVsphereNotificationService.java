package com.zaltadex.iwc.notifications.credentials;

import com.zaltadex.idc.vsphere.VsphereManager;
import com.zaltadex.iwc.notifications.NotificationSeverity;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Responsible for looking at CyberArk fetch data errors specific to vsphere accounts. Will show
 * notification if actively monitored vsphere host has failed to fetch data from CyberArk.
 */
public class CyberArkVsphereNotificationService extends CyberArkNotificationService {

  @Autowired
  public CyberArkVsphereNotificationService(@Qualifier("vsphereManager") final VsphereManager vsphereManager) {
    // Priority 30 sorts this after the database notification at the same severity. The supplier
    // re-reads the monitors that are not stopped on every call.
    super(new CyberArkVsphereNotification(NotificationSeverity.HIGH, 30),
        () -> Arrays.stream(vsphereManager.getMonitors())
            .filter(vsphereMonitor -> !vsphereMonitor.isStopped())
            .map(vsphereMonitor -> vsphereMonitor.getId().longValue()).collect(Collectors.toSet()));
  }

}
