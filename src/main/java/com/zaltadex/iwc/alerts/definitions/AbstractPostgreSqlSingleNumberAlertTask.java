/*
 * Base for PostgreSQL alerts that produce a single number. Subclasses pass SQL to
 * runSingleColumnAlert, which reads values through the task's alert DAO and records only the first
 * one, with the given description, as an unkeyed result value. The message for an empty run is
 * kept in a field that the subclass sets.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.util.List;

public abstract class AbstractPostgreSqlSingleNumberAlertTask extends AbstractAlertTask {

    private String noResultsReturnedMessage;

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    public String getNoResultsReturnedMessage() {
        return noResultsReturnedMessage;
    }

    public void setNoResultsReturnedMessage(String noResultsReturnedMessage) {
        this.noResultsReturnedMessage = noResultsReturnedMessage;
    }

    @Override
    public boolean supportsDatabaseType(final DatabaseType databaseType) {
        return databaseType == DatabaseType.POSTGRESQL;
    }

    void runSingleColumnAlert(final String sql, final String alertDescription) throws IllegalArgumentException {
        final List<Double> values = getAlertDao(getDatabaseDataSource()).runValuesSql(sql, 1);
        // A null or empty value list adds no result and returns without raising, so any further
        // values beyond the first are ignored in every case.
        if (values == null || values.isEmpty()) {
            return;
        }

        addResultValue(new NumericAlertResultValue(values.get(0), alertDescription, 1));
    }
}
