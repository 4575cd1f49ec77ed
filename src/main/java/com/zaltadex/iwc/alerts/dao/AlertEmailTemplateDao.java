package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * DAO interface to the alert email templates persisted into the database in the CON_EMAIL_TEMPLATE
 * table.
 */
public interface AlertEmailTemplateDao {

    /**
     * Check, if another email template with the given name exists, ignoring the email template
     * with the given id.
     *
     * @param id
     *        the email template id to exclude
     * @param templateName
     *        the email template name
     * @return true, if an email template exists, that fulfills the conditions determined by the
     *         parameters
     */
    boolean isEmailTemplateExists(long id, String templateName);

    /**
     * Check, if an email template exists. The email template name determines the existence of an
     * email template.
     *
     * @param templateName
     *        the email template name
     * @return true, if an email template exists
     */
    boolean isEmailTemplateExists(String templateName);

    /**
     * Check, if an email template exists. The existence of an email template is determined by a
     * unique email template id.
     *
     * @param id
     *        the email template id
     * @return true, if an email template exists
     */
    boolean isEmailTemplateExists(long id);

    /**
     * Gets the email template.
     *
     * @param templateId
     *        the email template id
     * @return the email template
     */
    AlertEmailTemplate getEmailTemplate(long templateId);

    /**
     * Gets the email template id by name.
     *
     * @param templateName
     *        the email template name
     * @return the email template id
     */
    Optional<Long> getEmailTemplateId(@NotNull String templateName);

    /**
     * Gets all email templates.
     *
     * @return all email templates
     */
    List<AlertEmailTemplate> getAllEmailTemplates();

    /**
     * Update an email template.
     *
     * @param alertEmailTemplate
     *        the email template with the new parameters to update
     * @return if update was successful, updated email template
     */
    AlertEmailTemplate updateEmailTemplate(AlertEmailTemplate alertEmailTemplate);

    /**
     * Insert an email template.
     *
     * @param alertEmailTemplate
     *        the email template to insert
     * @return insert was successful, the inserted email template
     */
    AlertEmailTemplate insertEmailTemplate(AlertEmailTemplate alertEmailTemplate);

    /**
     * Deletes an email template and returns a list with all effected alert ids.
     *
     * @param id
     *        email template id
     */
    List<Long> deleteEmailTemplate(long id);

    /**
     * Returns the usage of an email template. If the email template is set to at least one
     * alert, it is in use.
     *
     * @param id
     *        the email template id
     * @return true, if the email template is used
     */
    boolean isEmailTemplateInUse(long id);

}
