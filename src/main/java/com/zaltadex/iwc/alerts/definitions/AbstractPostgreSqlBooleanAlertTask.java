/*
 * Marks PostgreSQL alert tasks whose result is a true/false value. Subclasses can ask whether a
 * server setting is on; the answer comes from looking the setting up in pg_catalog.pg_settings
 * through a DAO built per call on the task's database data source.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;

import org.intellij.lang.annotations.Language;

public abstract class AbstractPostgreSqlBooleanAlertTask extends AbstractAlertTask {

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

    // return true if the given setting is on
    boolean isSettingEnabled(String setting) {
        return new SettingStatusDao().isSettingEnabled(setting);
    }

    private final class SettingStatusDao extends AlertTaskDao {
        @Language("SQL")
        private static final String SQL =
                "select setting from pg_catalog.pg_settings where name = ?";

        private SettingStatusDao() {
            super(getDatabaseDataSource());
        }

        boolean isSettingEnabled(String setting) {
            // Only the text "on", in any letter case, counts as enabled, so "off", other values
            // and a null setting all give false; queryForObject throws if no row has that name.
            return "on".equalsIgnoreCase(getJdbcTemplate().queryForObject(SQL,
                    (rs, rowNum) -> rs.getString("setting"), setting));
        }
    }

}
