/*
 * Answers registration questions against the repository's COND and CONDPRM tables, using the
 * JdbcTemplate held by JdbcDaoSupport. isDatabaseRegistered builds a count query whose WHERE
 * clause depends on the database type. It collects bound values in args in the same order as the
 * placeholders. For SQL Server with an AG listener, it then also checks the stored AG_LISTENER
 * values. The other methods count COND rows for a name that are not flagged 'Y', and read the
 * default tablespace parameter from CONPRM.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.idc.wizard.dao.RepositoryConfigurationDao;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Every method calls getJdbcTemplate(), so a DataSource or JdbcTemplate must be set on this
 * support class before use.
 */
public class RepositoryConfigurationDaoImpl extends JdbcDaoSupport implements RepositoryConfigurationDao {

    @Override
    public boolean isDatabaseRegistered(AbstractWizardPropertyBean configurationBean, IgniteParameterService parameterService, RepositoryProperties properties) {
        // For PDB or CDB beans the FROM clause joins CONDPRM as prm to COND as cnd, which is why
        // the Oracle container branch qualifies its columns.
        StringBuffer sb = new StringBuffer("select count(*) " + getFromClause(configurationBean) + " where ");
        List<Object> args = new ArrayList<>();

        // Stays null for SYBASE, DB2 and POSTGRESQL. It is read after the switch only on the SQL
        // Server path, where it is set.
        String instanceName = null;
        final DatabaseType databaseType = configurationBean.getDatabaseType();
        final String machineName = configurationBean.getMachineName();
        final String port = configurationBean.getPort();
        final String databaseName = configurationBean.getDatabaseName();

        switch (databaseType) {
            case ORACLE:
                instanceName = getOracleInstanceName(configurationBean);
                Long oracleDBId = configurationBean.getOracleDatabaseInformation().getCdbDbId();
                String propertiesColumnName = "MACHINE_NAME";

                // For a PDB this yields "...where prm.P='ORACLE_PDB_GUID' and prm.V=? AND prm.ID
                // IN (SELECT ID FROM CONDPRM prm WHERE prm.P='ORACLE_CDB_DBID' AND prm.V=?) and
                // upper(cnd.MACHINE_NAME)=?", bound as GUID, DB id and machine name. The DB id is
                // bound as text, so it is compared as a string with V.
                if (configurationBean.isPDB() || configurationBean.isCDB()) {
                    sb.append("prm.P='ORACLE_PDB_GUID' and prm.V=? ");
                    args.add(configurationBean.getContainerGUID());
                    sb.append("AND prm.ID IN (");
                    sb.append("SELECT ID FROM CONDPRM prm WHERE prm.P='ORACLE_CDB_DBID' AND prm.V=? ");
                    args.add(String.valueOf(oracleDBId.longValue()));
                    sb.append(") ");

                    propertiesColumnName = "cnd." + propertiesColumnName;
                } else {
                    // Both sides are upper-cased, so the match ignores case.
                    sb.append("upper(INSTANCE_NAME)=? ");
                    args.add(instanceName.toUpperCase());
                }
                sb.append("and upper(").append(propertiesColumnName).append(")=?");
                args.add(machineName.toUpperCase());
                break;
            case SQLSERVER:
            case AZURESQLMI:
                instanceName = configurationBean.getServerName();
                sb.append("upper(INSTANCE_NAME)=?");
                args.add(instanceName.toUpperCase());
                break;
            case AZURESQLDB:
                instanceName = configurationBean.getServerName();
                sb.append("upper(INSTANCE_NAME)=? ");
                args.add(instanceName.toUpperCase());
                sb.append("and upper(CONN_DATABASE)=?");
                args.add(databaseName.toUpperCase());
                break;
            case MYSQL:
                instanceName = configurationBean.getServerName();
                // The port is bound as the string held by the bean.
                sb.append("upper(INSTANCE_NAME)=? and CONN_PORT=?");
                args.add(instanceName.toUpperCase());
                args.add(port);
                break;
            case SYBASE:
                sb.append("upper(MACHINE_NAME)=? and CONN_PORT=?");
                args.add(machineName.toUpperCase());
                args.add(port);
                break;
            case DB2:
                // Drops the prefix built at the start and writes a DB2-specific query. The outer
                // join keeps COND rows that have no DB2_MONITOR_SINGLE_DB parameter, leaving cp.V
                // null for them.
                sb.setLength(0);
                // Oracle 8 repositories get the (+) outer-join form instead of ANSI LEFT OUTER
                // JOIN. Both give the same rows.
                if (properties.isOracle8Repo()) {
                    sb.append("select count(*) from COND c, CONDPRM cp ");
                    sb.append("where (c.ID = cp.ID(+) and cp.P(+) = '").append(Parameter.DB2_MONITOR_SINGLE_DB).append("') ");
                    sb.append("and upper(MACHINE_NAME)=?");
                } else {
                    sb.append("select count(*) from COND c");
                    sb.append(" left outer join CONDPRM cp on c.ID = cp.ID and cp.P = '").append(Parameter.DB2_MONITOR_SINGLE_DB).append("' ");
                    sb.append("where upper(MACHINE_NAME)=?");
                }
                args.add(machineName.toUpperCase());
                sb.append(" and CONN_PORT=?");
                args.add(port);

                // In single-database mode the database name must also match and the stored flag
                // must be TRUE. Otherwise only rows whose flag is FALSE or absent count.
                if (Db2Utils.isDb2MonitorSingleDatabase(parameterService)) {
                    sb.append(" and upper(CONN_DATABASE)=?");
                    args.add(databaseName.toUpperCase());
                    sb.append(" and upper(cp.V) = 'TRUE'");
                } else {
                    sb.append(" and (upper(cp.V) = 'FALSE' or cp.V is null)");
                }
                break;
            case POSTGRESQL:
                String host = configurationBean.getHost();
                sb.append("CONN_HOST=?");
                args.add(host);
                sb.append(" AND CONN_PORT=?");
                args.add(port);
                break;
            // Types with no branch are reported as not registered, without any query.
            default:
                return false;
        }
        // Appended for every branch that reaches here, DB2 included, using the enum's string form
        // as a literal.
        sb.append(" and DB_TYPE='").append(databaseType).append('\'');
        Integer result = getJdbcTemplate().queryForObject(sb.toString(), Integer.class, args.toArray());
        // A null count is treated as zero.
        int count = result != null ? result : 0;

        final String agListenerName = configurationBean.getAgListenerName();
        // Runs only when a SQL Server instance already matched and the bean names an AG listener.
        if (databaseType == DatabaseType.SQLSERVER && count > 0 && StringUtils.hasText(agListenerName)) {
            //AG listeners should only differ in case
            StringBuffer sb2 = new StringBuffer(128);
            sb2.append("select V from CONDPRM prm")
                    .append(" JOIN COND cnd ON prm.ID = cnd.ID")
                    .append(" where upper(cnd.INSTANCE_NAME)=?")
                    .append(" and DB_TYPE='").append(DatabaseType.SQLSERVER).append('\'')
                    .append(" and P='AG_LISTENER'");

            List<String> regisAGListenerNames = getJdbcTemplate().query(sb2.toString(),
                    (resultSet, i) -> resultSet.getString(1), instanceName.toUpperCase());
            // When this list is returned, it alone decides the result. An empty list gives false
            // even though count was above zero.
            if (regisAGListenerNames != null) {
                return regisAGListenerNames.stream()
                        .anyMatch(rn -> rn.toUpperCase().equals(agListenerName.toUpperCase()));
            }
        }
        return count > 0;
    }

    private String getFromClause(AbstractWizardPropertyBean configurationBean) {
        if (configurationBean.isPDB() || configurationBean.isCDB()) {
            return "from CONDPRM prm join COND cnd on prm.ID=cnd.ID";
        }
        return "from COND";
    }

    @Override
    public boolean isDatabasePartiallyUnregistered(String databaseName) {
        // Rows where F is 'Y' are excluded. Rows where F is null are excluded too, since comparing
        // null with <> is not true in SQL.
        String sql = "select count(*) from COND where F<>'Y' and NAME=?";
        Integer count = getJdbcTemplate().queryForObject(sql, Integer.class, databaseName);
        return count != null && count > 0;
    }

    @Override
    public String getDefaultTablespace() {
        String sql = "select V from CONPRM where P='" + Parameter.DEFAULT_TABLESPACE + '\'';
        try {
            // queryForObject throws when the result is not exactly one row. Only the no-row case
            // is caught and turned into null.
            return getJdbcTemplate().queryForObject(sql, String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Gives the container name for PDB or CDB beans, which the container query does not bind
     * because it matches on GUID and DB id. Otherwise it gives the Oracle instance name.
     */
    private String getOracleInstanceName(AbstractWizardPropertyBean configurationBean) {
        String instanceName;
        if (configurationBean.isPDB() || configurationBean.isCDB()) {
            instanceName = configurationBean.getContainerName();
        } else {
            instanceName = configurationBean.getOracleInstanceName();
        }
        return instanceName;
    }
}
