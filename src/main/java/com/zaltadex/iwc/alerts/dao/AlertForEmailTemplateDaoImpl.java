/*
 * Lists alerts from CON_ALERT with the email template each one uses, substituting a caller-given
 * default id for alerts whose EMAIL_TEMPLATE_ID is null. The coalesce function name comes from the
 * SQL translator, so the query uses the database dialect's own name for it.
 */
package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.iwc.alerts.alertTemplate.AlertForEmailTemplate;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class AlertForEmailTemplateDaoImpl extends AbstractRepositoryDao implements AlertForEmailTemplateDao {

    @Override
    public List<AlertForEmailTemplate> getAllAlertsForEmailTemplate(long defaultEmailTemplateId) {
        logger.trace("getAllAlertsForEmailTemplate(defaultEmailTemplate = [{}])", defaultEmailTemplateId);
        String getAllAlertsSql = "select ID, ALERTNAME" + "," + getSqlTranslator().getCoalesceFunction() + "(EMAIL_TEMPLATE_ID,?) as EMAIL_TEMPLATE_ID from CON_ALERT";
        return getJdbcTemplate().query(getAllAlertsSql, new AlertForEmailTemplateRowMapper(), defaultEmailTemplateId);
    }

    @Override
    public List<AlertForEmailTemplate> getAlertsForEmailTemplateByEmailTemplateId(long defaultEmailTemplateId, long emailTemplateId) {
        logger.trace("getAlertsForEmailTemplateByEmailTemplateId(defaultEmailTemplate = [{}], emailTemplateId = [{}])", defaultEmailTemplateId, emailTemplateId);
        // The default id is bound twice, once in the select list and once in the filter, then the
        // wanted template id: with default 1, alerts with a null template or template 1 both match
        // a filter of 1 and report 1, while an alert on template 7 does not.
        String getAllFilteredSql =
                "select ID, ALERTNAME" + "," + getSqlTranslator().getCoalesceFunction() + "(EMAIL_TEMPLATE_ID,?) as EMAIL_TEMPLATE_ID from CON_ALERT where " + getSqlTranslator().getCoalesceFunction() + "(EMAIL_TEMPLATE_ID," +
                        "?" + ") =" + "?";
        return getJdbcTemplate().query(getAllFilteredSql, new AlertForEmailTemplateRowMapper(), defaultEmailTemplateId, defaultEmailTemplateId, emailTemplateId);
    }

    private static final class AlertForEmailTemplateRowMapper implements RowMapper<AlertForEmailTemplate> {

        @Override
        public AlertForEmailTemplate mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            // The alert id is read as an int while the template id is read as a long.
            return new AlertForEmailTemplate(resultSet.getInt("ID"), resultSet.getString("ALERTNAME"), resultSet.getLong("EMAIL_TEMPLATE_ID"));
        }
    }

}
