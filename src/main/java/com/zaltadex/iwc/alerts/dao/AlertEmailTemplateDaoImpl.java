/*
 * Reads and writes alert email templates in the CON_EMAIL_TEMPLATE table through the inherited
 * JDBC template, and clears template references in CON_ALERT when a template is deleted. Lookups
 * by id are cached in emailTemplateCache under the template id, and update and delete evict that
 * id so the next read goes back to the table. Insert takes a new id from the key generator, writes
 * the row, then reads it back through getEmailTemplate so the caller gets what the table holds.
 * The email text format is stored as its abbreviation and rebuilt from the column's first
 * character by the row mapper.
 */
package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.idc.database.util.sqlquery.OptionalQueryBuilder;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;
import com.zaltadex.iwc.alerts.template.email.EmailTextFormat;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.telletix.dpa.rest.HttpStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;

/**
 * DAO implementation for the alert email templates persisted into the database in the CON_EMAIL_TEMPLATE
 * table.
 */
@CacheConfig(cacheNames = "emailTemplateCache")
public class AlertEmailTemplateDaoImpl extends AbstractRepositoryDao implements AlertEmailTemplateDao {

    /**
     * Supplies new primary key values for CON_EMAIL_TEMPLATE.ID when a template is inserted.
     */
    private final KeyGeneratorDao keyGeneratorDao;


    public AlertEmailTemplateDaoImpl(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    /**
     * Counts rows with this name whose id differs, so a template keeps its own name on rename:
     * template 5 named X checked as (5, X) counts 0 and returns false, while another row named X
     * makes it true.
     */
    @Override
    public boolean isEmailTemplateExists(long templateId, String templateName) {
        logger.trace("isEmailTemplateExists(templateId = [{}], templateName = [{}])", templateId, templateName);
        int count =
                getJdbcTemplate().queryForObject("select count(*) from CON_EMAIL_TEMPLATE where NAME = ? and ID <> ?", Integer.class,
                        templateName, templateId);
        return count > 0;
    }

    @Override
    public boolean isEmailTemplateExists(String templateName) {
        logger.trace("isEmailTemplateExists(templateName = [{}])", templateName);
        int count = getJdbcTemplate().queryForObject("select count(*) from CON_EMAIL_TEMPLATE where NAME = ?", Integer.class, templateName);
        return count > 0;
    }

    @Override
    public boolean isEmailTemplateExists(long templateId) {
        logger.trace("isEmailTemplateExists(templateId = [{}])", templateId);
        int count = getJdbcTemplate().queryForObject("select count(*) from CON_EMAIL_TEMPLATE where ID = ?", Integer.class, templateId);
        return count > 0;
    }

    /**
     * Results are cached by template id, but a null result (no row) is not cached, so an id
     * inserted later is found on the next call.
     */
    @Override
    @Cacheable(key = "#p0", unless = "#result == null")
    public AlertEmailTemplate getEmailTemplate(long templateId) {
        logger.trace("getEmailTemplate(templateId = [{}])", templateId);
        final String getAllEmailTemplatesSql =
                "select ID, NAME, DESCRIPTION, FORMAT, SUBJECT, BODY from CON_EMAIL_TEMPLATE where ID=?";
        try {
            return getJdbcTemplate().queryForObject(getAllEmailTemplatesSql, new AlertEmailTemplateRowMapper(), templateId);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public Optional<Long> getEmailTemplateId(@NotNull final String templateName) {
        logger.trace("getEmailTemplateId(templateName = [{}])", templateName);
        final String getAllEmailTemplatesSql = "select ID from CON_EMAIL_TEMPLATE where NAME = ?";
        try {
            // A name with no matching row gives an empty Optional instead of an exception.
            return Optional.of(getJdbcTemplate().queryForObject(getAllEmailTemplatesSql, Long.class, templateName));
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    @Override
    public List<AlertEmailTemplate> getAllEmailTemplates() {
        logger.trace("getAllEmailTemplates()");
        final String getAllEmailTemplatesSql =
                "select ID, NAME, DESCRIPTION, FORMAT, SUBJECT, BODY from CON_EMAIL_TEMPLATE";
        // Not cached; an empty table yields an empty list.
        return getJdbcTemplate().query(getAllEmailTemplatesSql, new AlertEmailTemplateRowMapper());
    }

    @Override
    public AlertEmailTemplate insertEmailTemplate(AlertEmailTemplate alertEmailTemplate) {
        logger.trace("insertEmailTemplate(alertEmailTemplate = [{}])", alertEmailTemplate);
        // Name and subject are required, and StringUtils.isEmpty treats both null and the empty
        // string as missing.
        if (StringUtils.isEmpty(alertEmailTemplate.getName()) || StringUtils.isEmpty(alertEmailTemplate.getSubject())) {
            throw new DpaException(ExceptionCode.CREATE_ALERT_REQUIRED_FIELDS, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
        }
        long emailTemplateId = keyGeneratorDao.generateKey("CON_EMAIL_TEMPLATE", "ID");
        // The insert runs only when the builder yields a query; the FORMAT column receives the
        // format's abbreviation, or null when no format is set.
        new OptionalQueryBuilder("CON_EMAIL_TEMPLATE").addColumn("ID", emailTemplateId)
                .addColumn("NAME", alertEmailTemplate.getName())
                .addColumn("DESCRIPTION", alertEmailTemplate.getDescription())
                .addColumn("FORMAT", mapEmailTextFormat(alertEmailTemplate.getEmailTextFormat()))
                .addColumn("SUBJECT", alertEmailTemplate.getSubject())
                .addColumn("BODY", alertEmailTemplate.getBody())
                .buildInsert().ifPresent(query -> getJdbcTemplate().update(query.getQuery(), query.getParameters()));
        // Reads the row back by its new id; if nothing is found, the insert is treated as failed
        // and an exception is raised.
        AlertEmailTemplate newEmailTemplate = getEmailTemplate(emailTemplateId);
        if (newEmailTemplate != null) {
            return newEmailTemplate;
        } else {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    "Error reading custom email template from database");
        }
    }

    @Override
    @CacheEvict(key = "#p0.id")
    public AlertEmailTemplate updateEmailTemplate(AlertEmailTemplate alertEmailTemplate) {
        logger.trace("updateEmailTemplate(alertEmailTemplate = [{}])", alertEmailTemplate);
        // This check rejects only empty strings; a null name or subject is not caught here, unlike
        // the insert check.
        if ("".equals(alertEmailTemplate.getName()) || "".equals(alertEmailTemplate.getSubject())) {
            throw new DpaException(ExceptionCode.CREATE_ALERT_REQUIRED_FIELDS, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
        }
        new OptionalQueryBuilder("CON_EMAIL_TEMPLATE")
                .addColumn("NAME", alertEmailTemplate.getName())
                .addColumn("DESCRIPTION", alertEmailTemplate.getDescription())
                .addColumn("FORMAT", mapEmailTextFormat(alertEmailTemplate.getEmailTextFormat()))
                .addColumn("SUBJECT", alertEmailTemplate.getSubject())
                .addColumn("BODY", alertEmailTemplate.getBody())
                .buildUpdate("where ID = ?", alertEmailTemplate.getId())
                .ifPresent(query -> getJdbcTemplate().update(query.getQuery(), query.getParameters()));
        // Returns the argument as passed, not a fresh read from the table.
        return alertEmailTemplate;
    }

    /**
     * Converts the format to the abbreviation stored in FORMAT, as a string; a null format stays
     * null.
     */
    private String mapEmailTextFormat(EmailTextFormat emailTextFormat) {
        return emailTextFormat != null ? String.valueOf(emailTextFormat.getAbbreviation()) : null;
    }

    @Override
    @CacheEvict(key = "#p0")
    public List<Long> deleteEmailTemplate(long id) {
        logger.trace("deleteEmailTemplate(templateId = [{}])", id);
        // Deletes the template row first; the alert lookup below still matches because CON_ALERT
        // keeps its EMAIL_TEMPLATE_ID values until the following update.
        getJdbcTemplate().update("delete from CON_EMAIL_TEMPLATE where ID = ?", id);
        // The affected alert ids must be collected before the next statement clears the column,
        // otherwise this query would find none.
        List<Long> effectedAlertIds = getJdbcTemplate().queryForList("select ID from CON_ALERT where EMAIL_TEMPLATE_ID = ?", Long.class, id);
        getJdbcTemplate().update("update CON_ALERT set EMAIL_TEMPLATE_ID = null where EMAIL_TEMPLATE_ID = ?", id);
        return effectedAlertIds;
    }

    @Override
    public boolean isEmailTemplateInUse(long templateId) {
        // A template counts as in use when at least one alert references its id.
        int count = getJdbcTemplate().queryForObject("select count(*) from CON_ALERT where EMAIL_TEMPLATE_ID = ?", Integer.class, templateId);
        return count > 0;
    }

    private static class AlertEmailTemplateRowMapper implements RowMapper<AlertEmailTemplate> {
        @Override
        public AlertEmailTemplate mapRow(ResultSet resultSet, int i) throws SQLException {
            // Only the first character of FORMAT is passed to EmailTextFormat.from; a null column
            // leaves the format null.
            String format = resultSet.getString("FORMAT");
            return AlertEmailTemplate.builder()
                    .setId(resultSet.getLong("ID"))
                    .setName(resultSet.getString("NAME"))
                    .setDescription(resultSet.getString("DESCRIPTION"))
                    .setEmailTextFormat(format != null ? EmailTextFormat.from(format.charAt(0)) : null)
                    .setSubject(resultSet.getString("SUBJECT"))
                    .setBody(resultSet.getString("BODY"))
                    .build();
        }
    }
}
