/*
 * Writes reports to the CONR table. New ids come from a key generator over CONR.ID, and each row
 * stores the report's name, trend chart type, database id, a properties XML string and a
 * description. The inherited report-saving flow calls these hooks. setKeyGeneratorDao must be
 * called before any id is requested.
 */
package com.zaltadex.iwc.reports.dao;

import java.sql.Types;

import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.reports.Report;

import org.w3c.dom.Document;

public class IDCReportDao
        extends AbstractReportDao {

    private static final String SQL_INSERT_REPORT           = "insert into CONR (ID,NAME,TYPE,DBID,PROPERTIES,DESCRIPTION) values (?,?,?,?,?,?)";
    private static final String SQL_UPDATE_REPORT           = "update CONR set NAME=?,TYPE=?,DBID=?,PROPERTIES=?,DESCRIPTION=? where ID=?";
    /**
     * Lists only the columns read back for saved reports. The trailing space lets further clauses
     * be appended directly.
     */
    private static final String SQL_SAVED_REPORTS_SELECT    = "select ID,NAME,DESCRIPTION,TYPE,DBID ";

    private KeyGeneratorDao     keyGeneratorDao;

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    @Override
    String getSavedReportsSelect() {
        return SQL_SAVED_REPORTS_SELECT;
    }

    @Override
    void insertReport(Report report, String id, String xml) {
        // A report with no database is stored with database id -1.
        Integer dbid = (report.getDatabase() != null ? report.getDatabase().getId() : Integer
                .valueOf(-1));
        // The values follow the column order of SQL_INSERT_REPORT, and paramTypes below is
        // index-aligned with them. The id is bound as INTEGER and the properties XML as VARCHAR.
        Object[] params = { id, report.getName(), report.getTrendChartType().toInt(), dbid, xml,
                report.getDescription() };

        int[] paramTypes = { Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER,
                Types.VARCHAR, Types.VARCHAR };

        getJdbcTemplate().update(SQL_INSERT_REPORT, params, paramTypes);
    }

    @Override
    void updateReport(Report report, String xml) {
        Integer dbid = (report.getDatabase() != null ? report.getDatabase().getId() : Integer
                .valueOf(-1));
        // The report id comes last here because it feeds the WHERE clause. The other values keep
        // the SET order, and -1 again stands for no database.
        Object[] params = { report.getName(), report.getTrendChartType().toInt(), dbid, xml,
                report.getDescription(), report.getId() };

        int[] paramTypes = { Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
                Types.VARCHAR, Types.INTEGER };

        getJdbcTemplate().update(SQL_UPDATE_REPORT, params, paramTypes);
    }

    @Override
    String getNextReportId() {
        // Asks the key generator for the next CONR.ID value and returns it as a string. This fails
        // if no key generator has been set.
        return String.valueOf(keyGeneratorDao.generateKey("CONR", "ID"));
    }

    @Override
    void buildPropertiesDOM(Report report, Document doc) {
        // Properties XML is built with the inherited IDC-specific DOM builder.
        buildIDCPropertiesDOM(report, doc);
    }

}
