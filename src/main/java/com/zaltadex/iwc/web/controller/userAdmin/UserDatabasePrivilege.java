/*
 * Turns a monitored database and the array of privileges granted on it into simple values and
 * yes/no flags for a view. The database getters read straight from the MonitoredDatabase. Each
 * privilege flag scans the array for one IgnitePrivilege constant, and a null array means no
 * privileges at all.
 */
package com.zaltadex.iwc.web.controller.userAdmin;

import com.zaltadex.iwc.core.users.IgnitePrivilege;
import com.zaltadex.iwc.database.MonitoredDatabase;

public class UserDatabasePrivilege {

    private MonitoredDatabase db;

    /**
     * May be null or empty; every flag below returns false in either case.
     */
    private IgnitePrivilege[] privileges;

    public UserDatabasePrivilege(MonitoredDatabase db, IgnitePrivilege[] privileges) {
        this.db = db;
        this.privileges = privileges;
    }

    public String getDatabaseType() {
        return db.getDatabaseType().toString();
    }

    public Integer getDatabaseId() {
        return db.getId();
    }

    public String getDatabaseName() {
        return db.getName();
    }

    public boolean isViewData() {
        // Any non-empty array counts as view access, whatever privileges it holds; for example, an
        // array holding only VIEW_ALERTS still returns true.
        return privileges != null && privileges.length > 0;
    }

    public boolean isManageReports() {

        if (privileges != null) {
            // Linear scan; comparing with == is enough because IgnitePrivilege values are enum
            // constants.
            for (int i = 0; i < privileges.length; i++) {
                if (privileges[i] == IgnitePrivilege.MANAGE_REPORTS) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isManageMonitoring() {

        // Same scan as above, looking for MANAGE_DB_MONITORING.
        if (privileges != null) {
            for (int i = 0; i < privileges.length; i++) {
                if (privileges[i] == IgnitePrivilege.MANAGE_DB_MONITORING) {
                    return true;
                }
            }
        }

        return false;
    }
    
    public boolean isViewAlerts() {

        // Same scan, looking for VIEW_ALERTS; the array's order has no effect on the result.
        if (privileges != null) {
            for (int i = 0; i < privileges.length; i++) {
                if (privileges[i] == IgnitePrivilege.VIEW_ALERTS) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isManageAlerts() {

        if (privileges != null) {
            for (int i = 0; i < privileges.length; i++) {
                if (privileges[i] == IgnitePrivilege.MANAGE_ALERTS) {
                    return true;
                }
            }
        }

        return false;
    }
}
