/*
 * Declares access to alert templates: listing all or by CategoryType, finding one by ID, saving
 * one and listing the AlertDatabaseTemplate form.
 */
package com.zaltadex.iwc.services.alerts;

import com.zaltadex.iwc.alerts.alertTemplate.AlertDatabaseTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.CategoryType;

import java.util.List;

public interface AlertTemplateService {
	public List<AlertTemplate> getAllTemplates();
	public List<AlertTemplate> getAllTemplatesForCategory(CategoryType category);
	AlertTemplate getTemplateForId(String templateId);

	public void saveAlertToDb(AlertTemplate alertTemplate);

	public List<AlertDatabaseTemplate> getAllTemplatesFromDb();
}
