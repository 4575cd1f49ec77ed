/*
 * Holds one plan request: properties, monitored database, an optional DataSource, the supplied
 * credentials and the SQL text. A generator's processSQLText rewrites the primary and secondary
 * SQL text in place and may set the explain-as-procedure flag, so readers after that step see the
 * rewritten text. Derived getters combine database flags with properties, such as which
 * credentials apply and which MySQL explain columns to expect.
 */
package com.zaltadex.iwc.explainplans.generators;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.ExplainPlanProperties;
import com.zaltadex.iwc.explainplans.ExplainPlanUtils;

import javax.sql.DataSource;

public class ExplainPlanParameters {

	private ExplainPlanProperties props;
	private DataSource dataSource;
	private MonitoredDatabase db;
	/**
	 * Slot 0 holds the user and slot 1 the password, as the repository getters read them. Each
	 * constructor replaces this default array with the caller's array.
	 */
	private String[] dbCredentials = new String[2];
	private String sqlText;
	private String secondarySqlText;
	/**
	 * -1 means unset, so getStatementId derives the id from the SQL text on first use.
	 */
	private int statementId = -1;

	private boolean explainAsProcedure = false;
	private int queryTimeoutInSeconds = 0;
	private boolean isLegacy = false;

	public ExplainPlanParameters(final ExplainPlanProperties props,
			final MonitoredDatabase db, final String[] dbCredentials) {
		this.props = props;
		this.db = db;
		this.dbCredentials = dbCredentials;
		// The SQL text starts as the properties' text, and the secondary text stays null until a
		// generator sets it.
		this.sqlText = props.getSQLText();
		this.isLegacy = props.isLegacy();
	}

	public ExplainPlanParameters(final ExplainPlanProperties props,
			final MonitoredDatabase db, final DataSource ds,
			final String[] dbCredentials) {
		this.props = props;
		this.db = db;
		this.dataSource = ds;
		this.dbCredentials = dbCredentials;
		this.sqlText = props.getSQLText();
		this.isLegacy = props.isLegacy();
	}

	public ExplainPlanProperties getProperties() {
		return props;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public MonitoredDatabase getDatabase() {
		return db;
	}

	/**
	 * DBA credentials from the properties apply only when the database does not use the DBA
	 * security model and the properties ask to run as DBA. For example, if the model flag is true,
	 * the supplied credentials are returned even when runAsDBA is set.
	 */
	String[] getDatabaseCredentials() {
		if (db.getUsesDBASecurityModel() == false && props.getRunAsDBA()) {
			return props.getDbaCredentials();
		} else {
			return dbCredentials;
		}
	}

	/**
	 * True if either flag is set, which is looser than the test in getDatabaseCredentials.
	 */
	boolean getRunAsDBA() {
		return db.getUsesDBASecurityModel() || props.getRunAsDBA();
	}

	public void setExplainAsProcedure(boolean explainAsProc) {
		this.explainAsProcedure = explainAsProc;
	}

	public boolean getExplainAsProcedure() {
		return explainAsProcedure;
	}

	public void setIsLegacy(final boolean isLegacy) {
		this.isLegacy = isLegacy;
	}

	public boolean isLegacy() {
		return isLegacy;
	}

	public String getSQLText() {
		return sqlText;
	}

	public void setSQLText(final String text) {
		this.sqlText = text;
	}

	public String getSecondarySQLText() {
		return secondarySqlText;
	}

	public void setSecondarySQLText(final String text) {
		this.secondarySqlText = text;
	}

	/**
	 * Only Oracle databases expose the supplied user here; any other type gives null.
	 */
	String getRepositoryUser() {
		return db.getDatabaseType() == DatabaseType.ORACLE ? dbCredentials[0]
				: null;
	}

	String getRepositoryPassword() {
		return db.getDatabaseType() == DatabaseType.ORACLE ? dbCredentials[1]
				: null;
	}

	public String getExplainPlanUser() {
		return props.getExplainPlanUser();
	}

	public String getExplainPlanDatabase() {
		return props.getExplainPlanDatabase();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("ExplainPlanParameters [props=")
				.append(props.toString());
		buf.append(", dbType=").append(db.getDatabaseType());
		buf.append(", repoUser=").append(getRepositoryUser());
		buf.append(", dbUser=").append(getDatabaseCredentials()[0]);
		buf.append(", sqlText=").append(getSQLText());
		buf.append(", isLegacy=").append(isLegacy());
		buf.append(", runAsDBA=").append(getRunAsDBA()).append("]");

		return buf.toString();
	}

	public int getStatementId() {
		// The hash is cached on the first call, so a later setSQLText does not change the id. A
		// null SQL text throws here.
		if (statementId == -1) {
			statementId = sqlText.hashCode();
		}
		return statementId;
	}

	public void setStatementId(final int id) {
		this.statementId = id;
	}

	public void setPlanQueryTimeout(int queryTimeoutInSeconds) {
		this.queryTimeoutInSeconds = queryTimeoutInSeconds;
	}

	public int getPlanQueryTimeout() {
		return queryTimeoutInSeconds;
	}

	public boolean getUseMySQLExplainExtendedClause() {
		return props.getRunMySQLExplainExtended();
	}

	public boolean getResultContainsMySQLFilteredColumn() {
		// MySQL reports the column either when the extended clause is requested or when the
		// version includes it by default. MariaDB reports it only when the clause is requested.
		if (db.getDatabaseType() == DatabaseType.MARIADB) {
			// for MariaDB the "filtered" column only appears when the
			// extended clause is requested
			return getUseMySQLExplainExtendedClause();
		}

		return (getUseMySQLExplainExtendedClause() || ExplainPlanUtils
				.mySQLExplainContainsFilteredAndPartitionsColumnsByDefault(db
				.getDatabaseVersion()));
	}

	public boolean getUseMySQLExplainPartitionsClause() {
		return props.getRunMySQLExplainPartitions();
	}

	public boolean getResultContainsMySQLPartitionsColumn() {
		// This follows the same rule as the filtered column, but keys on the partitions clause.
		if (db.getDatabaseType() == DatabaseType.MARIADB) {
			// for MariaDB the "partitions" column only appears when the
			// partitions clause is requested
			return getUseMySQLExplainPartitionsClause();
		}

		return (getUseMySQLExplainPartitionsClause() || ExplainPlanUtils
				.mySQLExplainContainsFilteredAndPartitionsColumnsByDefault(db
				.getDatabaseVersion()));
	}

	public boolean isShowWarnings() {
		return props.isShowWarnings();
	}
}
