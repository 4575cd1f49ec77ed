package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.iwc.alerts.alertTemplate.AlertForEmailTemplate;

import java.util.List;

/**
 * DAO interface to alerts, that reference to an alert email templates persisted into the database in the CON_ALERT
 * table.
 */
public interface AlertForEmailTemplateDao {

    /**
     * Gets all alerts for email template
     * 
     * @param defaultEmailTemplateId
     *            the default email template id
     * @return all alerts for email template containing the id and the alert name and the actual email
     *         template id.
     */
    List<AlertForEmailTemplate> getAllAlertsForEmailTemplate(long defaultEmailTemplateId);

    /**
     * Gets alerts for email template
     * 
     * @param defaultEmailTemplateId
     *            the default email template id
     * @param emailTemplateId
     *            the email template id to filter with
     * @return all alerts for email template containing the id and the alert name and the actual email
     *         template id.
     */
    List<AlertForEmailTemplate> getAlertsForEmailTemplateByEmailTemplateId(long defaultEmailTemplateId, long emailTemplateId);

}
