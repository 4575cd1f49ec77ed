/*
 * Bundles the inputs for rendering one alert email: the alert, its notification results, an
 * optional group, the license over-allocation flag and a URL. Equality and hashing both go through
 * toString. Two instances are therefore equal when their summary strings match, even if fields
 * left out of that string, such as url, differ.
 */
package com.zaltadex.iwc.mail.message.freemarker;

import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.notification.AlertNotificationCollection;

import org.apache.commons.lang3.BooleanUtils;

public class AlertParameters
{
   private DatabaseAlert databaseAlert;
   private AlertNotificationCollection alertNotificationCollection;
   private AlertGroup alertGroup;
   /**
    * This is the only field with a setter, and it is part of toString, so changing it after the
    * object is placed in a hashed collection changes its hash code.
    */
   private boolean licensesOverAllocated;
   private String url;

   public AlertParameters()
   {
   }

   public AlertParameters(DatabaseAlert databaseAlert, AlertNotificationCollection alertNotificationCollection, AlertGroup alertGroup, boolean licensesOverAllocated, String url)
   {
      this.databaseAlert = databaseAlert;
      this.alertNotificationCollection = alertNotificationCollection;
      this.alertGroup = alertGroup;
      this.licensesOverAllocated = licensesOverAllocated;
      this.url = url;
   }

   public DatabaseAlert getDatabaseAlert()
   {
      return databaseAlert;
   }

   public AlertNotificationCollection getAlertNotificationCollection()
   {
      return alertNotificationCollection;
   }

   public AlertGroup getAlertGroup()
   {
      return alertGroup;
   }

   public boolean isLicensesOverAllocated()
   {
      return licensesOverAllocated;
   }

   public void setLicensesOverAllocated(boolean licensesOverAllocated)
   {
      this.licensesOverAllocated = licensesOverAllocated;
   }

   public String getUrl()
   {
      return url;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof AlertParameters))
      {
         return false;
      }
      AlertParameters that = (AlertParameters) o;
      // Compares summary strings, so both objects need the non-null fields that toString reads.
      return this.toString().equals(that.toString());
   }

   @Override
   public int hashCode()
   {
      return this.toString().hashCode();
   }

   @Override
   public String toString()
   {
      // Builds alertName, "-", typeCode, "-", then with no separators: the over-allocation flag as
      // 0 or 1, the include-all-results flag as 0 or 1, the notification count, the group id (or N
      // when there is no group), and the status description. Example: alert "Disk", type "X",
      // flags true and false, 3 notifications, no group and status "OK" give "Disk-X-103NOK".
      // databaseAlert and alertNotificationCollection must be non-null.
      StringBuilder result = new StringBuilder();
      result.append(databaseAlert.getAlertName());
      result.append("-");
      result.append(databaseAlert.getDatabase().getDatabaseType().getTypeCode());
      result.append("-");
      result.append(BooleanUtils.toInteger(licensesOverAllocated));
      result.append(BooleanUtils.toInteger(alertNotificationCollection.includeAllResultsInNofication()));
      result.append(alertNotificationCollection.getAlertNotifications().length);
      result.append(alertGroup == null ? "N" : alertGroup.getId());
      result.append(alertNotificationCollection.getExecutionResults().getStatus().getDescription());
      return result.toString();
   }
}
