/*
 * Wraps a ManagedAlert and, once, at construction, works out which of its per-database alerts the
 * current user may view or manage, using the repository's privilege checks. Most getters pass
 * straight through to the wrapped alert. The database-related getters instead filter through two
 * maps keyed by database id, which checkPrivileges builds. Rule-based alerts skip the per-database
 * checks: manage and view-all rights follow repository administrator status, and getDatabaseAlerts
 * returns their database alerts unfiltered. Privileges are read only at construction, so a later
 * change in the user's rights is not reflected in an existing instance.
 */
package com.zaltadex.iwc.alerts;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabase;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateView;
import com.zaltadex.iwc.alerts.alertTemplate.ExecutableType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Alert {

    /**
     * The wrapped alert. Every pass-through getter reads from it, and the privilege maps are built
     * from its database alerts.
     */
    private ManagedAlert managedAlert;
    private boolean userCanManageAlert = true;
    /**
     * Stays true for alerts with no database alerts, because checkPrivileges assigns it only in
     * the rule-based branch and the non-empty database branch.
     */
    private boolean userCanViewAllAlertDbs = true;
    /**
     * Database id to database alert for each database the user may view. Every entry of the
     * managable map is also here. Stays empty for rule-based alerts.
     */
    private Map<Integer, DatabaseAlert> viewableDatabaseAlertMap;
    private Map<Integer, DatabaseAlert> managableDatabaseAlertMap;

    public static final String ALL_DATABASES_STRING = "all DB Instance Types";

    /**
     * checkPrivileges must run here: both maps are null until it does, and the database getters
     * read them.
     */
    public Alert(ManagedAlert alert, Repository repository) {
        managedAlert = alert;
        checkPrivileges(repository);
    }

    /*
     * Determines if the alert can be managed/viewed by user.
     */
    private void checkPrivileges(Repository repository) {
        viewableDatabaseAlertMap = new HashMap<Integer, DatabaseAlert>();
        managableDatabaseAlertMap = new HashMap<Integer, DatabaseAlert>();
        boolean canManage = true;
        boolean canView = true;
        if (isRuleBased()) {
            boolean isRepositoryAdministrator = repository.getIsRepositoryAdministrator();
            userCanManageAlert = isRepositoryAdministrator;
            userCanViewAllAlertDbs = isRepositoryAdministrator;
        } else {
            DatabaseAlert[] dbAlerts = managedAlert.getDatabaseAlerts();
            // Alert may not be associated with a database
            if (dbAlerts.length > 0) {
                for (DatabaseAlert dbAlert : dbAlerts) {
                    MonitoredDatabase database = dbAlert.getDatabase();
                    boolean userCanManageAlertForDb = repository.userCanManageAlertsForDatabase(database);
                    // Managing implies viewing, so a managable database goes into both maps.
                    if (userCanManageAlertForDb) {
                        managableDatabaseAlertMap.put(database.getId(), dbAlert);
                        viewableDatabaseAlertMap.put(database.getId(), dbAlert);
                    } else {
                        // A single database the user can't manage denies managing the whole alert,
                        // and a single unviewable database clears canView. Example: with three
                        // databases, where two are managable and the third is only viewable, the
                        // managable map holds 2 and the viewable map holds 3. userCanManageAlert
                        // becomes false and userCanViewAllAlertDbs stays true.
                        canManage = false;
                        boolean userCanViewAlertForDb = repository.userCanViewAlertsForDatabase(database);
                        if (userCanViewAlertForDb) {
                            viewableDatabaseAlertMap.put(database.getId(), dbAlert);
                        } else {
                            canView = false;
                        }
                    }
                }

                userCanManageAlert = canManage;
                userCanViewAllAlertDbs = canView;
            } else {
                // non-database alerts are viewable but may or may not be managable depending on other privileges
                userCanManageAlert = repository.userCanManageAlerts();
            }
        }
    }

    public boolean getUserCanManageAlert() {
        return userCanManageAlert;
    }

    /**
     * Rule-based and database-less alerts are always viewable. Otherwise one viewable database is
     * enough, whereas getUserCanViewAllAlertDatabases needs all of them.
     */
    public boolean getUserCanViewAlert() {
        boolean result = false;
        if (isRuleBased()) {
            result = true;
        } else {
            if (managedAlert.getDatabaseAlerts().length > 0) {
                result = !viewableDatabaseAlertMap.isEmpty();
            } else {
                result = true;
            }
        }
        return result;
    }

    public boolean getUserCanViewAllAlertDatabases() {
        return userCanViewAllAlertDbs;
    }

    public String getId() {
        return managedAlert.getId();
    }

    public String getName() {
        return managedAlert.getName();
    }

    public String getHtmlName() {
        String escapedName = managedAlert.getName();
        // A null name is returned as null. The ampersand is replaced first so that the ampersands
        // inside entities added by the later replacements are not escaped again.
        if (escapedName != null) {
            // Ampersands, angle brackets, and double and single quotes are escaped.
            escapedName = escapedName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
        }
        return escapedName;
    }

    public AlertResultType getResultType() {
        return managedAlert.getResultType();
    }

    public AlertNotificationTrigger getNotificationTrigger() {
        return managedAlert.getNotificationTrigger();
    }

    public boolean isEnabled() {
        return managedAlert.isEnabled();
    }

    public AlertTemplateView getTemplate() {
        return managedAlert.getTemplate();
    }

    /**
     * Joins the display names of the template's database types with ", ". Example: two entries,
     * one UNKNOWN and one of type T, give "all DB Instance Types, " followed by T's string.
     */
    public String getDatabaseTypes() {
        List<AlertTemplateDatabase> altdbs = getTemplate().getAlertTemplateDatabases();

        String retStr = "";
        String delimiter = "";
        // A template that lists as many entries as DatabaseType.DB_TYPES is shown as covering
        // every type, without checking which entries they are.
        if (altdbs.size() == DatabaseType.DB_TYPES)
            return ALL_DATABASES_STRING;

        for (AlertTemplateDatabase altdb : altdbs) {
            // An UNKNOWN type is shown as the all-types text instead of its own name.
            String str = ALL_DATABASES_STRING;
            DatabaseType type = altdb.getType();
            if (type != DatabaseType.UNKNOWN)
                str = type.getString();
            retStr += delimiter + str;
            delimiter = ", ";
        }
        return retStr;
    }

    public boolean returnsMultipleResults() {
        return managedAlert.returnsMultipleResults();
    }

    public String getAlertComment() {
        return managedAlert.getAlertComment();
    }

    public String getReturnUnits() {
        return managedAlert.getReturnUnits();
    }

    public String getDescription() {
        return managedAlert.getDescription();
    }

    public String getParameterTypeLabel() {
        return managedAlert.getParameterTypeLabel();
    }

    public int getFrequency() {
        return managedAlert.getFrequency();
    }

    public long getFrequencyInMillis() {
        return managedAlert.getFrequencyInMillis();
    }

    public AlertLevel[] getLevels() {
        return managedAlert.getLevels();
    }

    public Map<AlertStatus, AlertLevel> getLevelMap() {
        return managedAlert.getLevelMap();
    }

    public Map<String, String> getUserParameters() {
        return managedAlert.getUserParameters();
    }

    public Map<String, String> getTemplateParameters() {
        return managedAlert.getTemplateParameters();
    }

    public Map<String, String> getAlertParameters() {
        return managedAlert.getAlertParameters();
    }

    /**
     * Rule-based alerts return every database alert, since their viewable map is empty. Other
     * alerts return only the viewable subset, in HashMap order rather than the wrapped alert's
     * order.
     */
    public DatabaseAlert[] getDatabaseAlerts() {
        DatabaseAlert[] result = null;
        if (isRuleBased()) {
            result = managedAlert.getDatabaseAlerts();
        } else {
            result = viewableDatabaseAlertMap.values().toArray(new DatabaseAlert[viewableDatabaseAlertMap.size()]);
        }

        return result;
    }

    /**
     * Finds only viewable databases. It returns null for any other id, and for every id of a
     * rule-based alert.
     */
    public DatabaseAlert getDatabaseAlert(Integer databaseId) {
        return viewableDatabaseAlertMap.get(databaseId);
    }

    /**
     * Unfiltered: includes databases the user may not view.
     */
    public Integer[] getDatabaseIds() {
        return managedAlert.getDatabaseIds();
    }

    public Integer[] getViewableDatabaseIds() {
        return viewableDatabaseAlertMap.keySet().toArray(new Integer[viewableDatabaseAlertMap.size()]);
    }

    /**
     * Ids of the wrapped alert's databases that are missing from the viewable map. For a
     * rule-based alert this is all of them.
     */
    public Integer[] getNonViewableDatabaseIds() {
        List<DatabaseAlert> list = getUnviewableDatabaseAlerts();
        Integer[] names = new Integer[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).getDatabaseId();
        }
        return names;
    }

    public String[] getDatabaseNames() {
        return managedAlert.getDatabaseNames();
    }

    /**
     * Follows getDatabaseAlerts, so a rule-based alert lists every database name here.
     */
    public String[] getViewableDatabaseNames() {
        DatabaseAlert[] alerts = getDatabaseAlerts();
        String[] names = new String[alerts.length];
        for (int i = 0; i < alerts.length; i++) {
            names[i] = alerts[i].getDatabaseName();
        }
        return names;
    }

    public String[] getNonViewableDatabaseNames() {
        List<DatabaseAlert> list = getUnviewableDatabaseAlerts();
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).getDatabaseName();
        }
        return names;
    }

    public String[] getManagableDatabaseNames() {
        Collection<DatabaseAlert> alerts = managableDatabaseAlertMap.values();
        String[] names = new String[alerts.size()];
        int index = 0;
        for (DatabaseAlert alert : alerts) {
            names[index++] = alert.getDatabaseName();
        }
        return names;
    }

    public String[] getNonManagableDatabaseNames() {
        List<DatabaseAlert> list = getUnmanagableDatabaseAlerts();
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).getDatabaseName();
        }
        return names;
    }

    /**
     * Keeps the wrapped alert's order. A database is listed exactly when its id is absent from the
     * viewable map.
     */
    private List<DatabaseAlert> getUnviewableDatabaseAlerts() {
        List<DatabaseAlert> list = new ArrayList<DatabaseAlert>();
        DatabaseAlert[] alerts = managedAlert.getDatabaseAlerts();
        for (int i = 0; i < alerts.length; i++) {
            if (!viewableDatabaseAlertMap.containsKey(alerts[i].getDatabaseId())) {
                list.add(alerts[i]);
            }
        }
        return list;
    }

    /**
     * Same as above, but checks the managable map. For a rule-based alert, whose maps are empty,
     * it lists every database.
     */
    private List<DatabaseAlert> getUnmanagableDatabaseAlerts() {
        List<DatabaseAlert> list = new ArrayList<DatabaseAlert>();
        DatabaseAlert[] alerts = managedAlert.getDatabaseAlerts();
        for (int i = 0; i < alerts.length; i++) {
            if (!managableDatabaseAlertMap.containsKey(alerts[i].getDatabaseId())) {
                list.add(alerts[i]);
            }
        }
        return list;
    }

    /**
     * An alert is schedulable when its template's executable type is anything other than NONEXEC.
     */
    public boolean getSchedulable() {
        return managedAlert.getTemplate().getExecutableType()!=ExecutableType.NONEXEC;
    }

    /**
     * An alert is rule-based when the wrapped alert carries a rule id. This test switches
     * checkPrivileges and several getters onto the administrator and unfiltered paths.
     */
    public boolean isRuleBased() {
        return managedAlert.getRuleId().isPresent();
    }

    public Optional<Integer> getRuleId() {
        return managedAlert.getRuleId();
    }
}
