/*
 * Base for user-defined alerts: subclasses implement runAlertImpl and use the helpers here. The
 * helpers pick a data source, read the configured SQL call, and turn raw values into results of
 * the alert's configured type. runAlert wraps runAlertImpl so the lazily opened single-connection
 * repository data source is destroyed after the run, even when the implementation throws.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.RepositorySingleConnectionDataSource;
import com.zaltadex.ignite.common.repo.CommonRepositoryProperties;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.exceptions.InvalidAlertResultValueException;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.AlertResultValue;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;
import com.zaltadex.iwc.alerts.tasks.results.StatusAlertResultValue;
import com.zaltadex.iwc.core.RepositoryProperties;

import javax.sql.DataSource;

/**
 * This class provides extensibility through the definition of
 * custom alerts.
 *
 */
public abstract class CustomAlert extends AbstractAlertTask {

    /**
     * Created on first use by getRepositoryDataSource and destroyed at the end of runAlert.
     */
    private RepositorySingleConnectionDataSource repoDataSource;

    /**
     * Method to be overridden by subclasses to implement a custom alert
     * @throws Exception
     */
    protected abstract void runAlertImpl() throws Exception;

    /**
     * The CONNECTION alert parameter chooses where the SQL runs. The exact value REPOSITORY
     * selects the repository; any other value, or none, selects the monitored database.
     */
    final DataSource getTargetDataSource() {
        if ("REPOSITORY".equals(this.getAlertParameterMap().get("CONNECTION"))) {
            return(this.getRepositoryDataSource());
        } else {
            return(this.getDatabaseDataSource());
        }
    }

    @Override
    protected final void runAlert() throws Exception {
        try {
            runAlertImpl();
        } finally {
            destroyRepositoryDatasource();
        }
    }

    @Override
    public DataSource getRepositoryDataSource() {
        // Built once per instance from the current repository properties and the credentials
        // supplier; later calls return the same instance.
        if (repoDataSource == null) {
            CommonRepositoryProperties repositoryProperties = IDCStateProviderService.getRepositoryProperties();
            repoDataSource = JdbcConnectionUtils.getSingleConnectionRepositoryDataSource(new RepositoryProperties(repositoryProperties), repoCredentialsSupplier);
        }

        return repoDataSource;
    }

    protected void destroyRepositoryDatasource() {
        if (this.repoDataSource != null) {
            repoDataSource.destroy();
        }
    }

    /**
     * Normalizes the SQL alert parameter: it trims the text, strips one leading EXECUTE or EXEC
     * keyword in any case, and drops one trailing semicolon or slash. For example, "exec
     * dbo.chk(#ALERTVALUE#);" becomes "dbo.chk(#ALERTVALUE#)". Returns null when the parameter is
     * empty, and extra spaces after the keyword are kept.
     */
    final String getAlertSQLCall() {
        final String procedure = this.getAlertParameterMap().get("SQL");

        if (StringUtils.isEmpty(procedure)) {
            return null;
        } else {
            String s = procedure.trim();
            if (s.length()>8 && s.substring(0, 8).toUpperCase().equals("EXECUTE ")) {
                s = s.substring(8);
            } else if (s.length()>5 && s.substring(0, 5).toUpperCase().equals("EXEC ")) {
                s = s.substring(5);
            }

            if (s.length()>1 && (s.endsWith(";") || s.endsWith("/"))) {
                s = s.substring(0, s.length()-1);
            }

            return s;
        }
    }

    /**
     * Return the result type of this alert.
     */
    @Override
    public AlertResultType getResultType() {
        return this.getDatabaseAlert().getResultType();
    }

    void addResult(final String name, final Object o) {
        addResult(name, o, null);
    }

    /**
     * A blank message becomes null. The result type from the alert definition converts the raw
     * object, and a value it cannot convert raises InvalidAlertResultValueException. Otherwise
     * NUMBER, BOOLEAN and every other type (status) each get their matching result value.
     */
    void addResult(final String name, final Object o, final String message) {
        final AlertResultType resultType = getResultType();
        final String alertMessage = StringUtils.hasText(message) ? message : null;
        final Object resultValue = resultType.getResultValueObject(o);

        // If the resultType cannot retrieve an object value, then throw an exception.
        if (resultValue == null) {
            throw new InvalidAlertResultValueException(resultType, o);
        }

        AlertResultValue alertResultValue = null;
        if (resultType == AlertResultType.NUMBER) {
            alertResultValue = new NumericAlertResultValue((Double) resultValue, alertMessage, 5);
        } else if (resultType == AlertResultType.BOOLEAN) {
            alertResultValue = new BooleanAlertResultValue((Boolean) resultValue, alertMessage);
        } else {
            alertResultValue = new StatusAlertResultValue((AlertStatus) resultValue, alertMessage);
        }

        addResultValue(name, alertResultValue);
    }
}
