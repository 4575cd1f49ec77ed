/*
 * Read contract for an alert template, which AlertTemplate implements over its XML data: identity,
 * return value, category, executable, parameter maps and lists, database and status entries, event
 * classes, data collection support, and a per-database applicability check.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;
import java.util.Map;

public interface AlertTemplateView {
    String getTemplateId();

    String getName();

    String getDescription();

    boolean isMultipleReturn();

    String getMultipleLabel();

    String getReturnUnits();

    AlertResultType getReturnType();

    CategoryType getCategory();

    String getExecutableValue();

    ExecutableType getExecutableType();

    Map<String, String> getUserParameters();

    Map<String, String> getUserParameterLabels();

    Map<String, String> getSystemParameters();

    List<AlertTemplateDatabase> getAlertTemplateDatabases();

    List<AlertTemplateStatus> getAlertTemplateStatuses();

    boolean isMultipleDatabasesAllowed();

    boolean isCleanOnInactive();

    List<AlertTemplateUserParameter> getAlertTemplateUserParameters();

    List<AlertTemplateSystemParameter> getAlertTemplateSystemParameters();

    AlertTemplateReturnValue getAlertTemplateReturnValue();

    List<String> getEventClasses();

    /**
     * Returns true only when the template applies to the given monitored database and that
     * database's user may view alerts for it.
     */
    boolean isDatabaseValidForTemplate(MonitoredDatabase monitoredDatabase);

    boolean isSupportDataCollection();
}
