package com.zaltadex.iwc.alerts.services;

import com.zaltadex.iwc.alerts.alertTemplate.AlertDatabaseTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplates;
import com.zaltadex.iwc.alerts.alertTemplate.CategoryType;
import com.zaltadex.iwc.alerts.dao.AlertManagementDao;
import com.zaltadex.iwc.services.alerts.AlertTemplateService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

/**
 * Serves alert templates loaded once per class load from a classpath XML file; database reads and
 * writes go through the DAO.
 */
public class AlertTemplateServiceImpl implements AlertTemplateService {
    private static final String TEMPLATE_FILE_NAME = "resources/alertTemplates/AlertTemplates.xml";

    private static final Map<CategoryType, List<AlertTemplate>> templatesByCategoryMap = new EnumMap<>(CategoryType.class);
    private static final HashMap<String, AlertTemplate> templatesByIdMap = new HashMap<String, AlertTemplate>();
    private static List<AlertTemplate> alertTemplateList;
    private AlertManagementDao alertManagementDao;

    // Static initializer to load and unmarshal the file that has the list of alert templates
    static {
        try (InputStream is = AlertTemplateServiceImpl.class.getClassLoader().getResourceAsStream(TEMPLATE_FILE_NAME)) {
            JAXBContext jc = JAXBContext.newInstance(AlertTemplates.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            AlertTemplates alertTemplates = (AlertTemplates) unmarshaller.unmarshal(is);
            alertTemplateList = alertTemplates.getAlertTemplateList();
            for (CategoryType category: CategoryType.values()) {
                 List<AlertTemplate> categoryTemplateList = new ArrayList<>();
                 // The id map is empty only during the first category pass, so each template is
                 // put into it once rather than once per category.
                 boolean firstentry = templatesByIdMap.isEmpty();
                 for (AlertTemplate template : alertTemplateList) {
                     if (firstentry) {
                        templatesByIdMap.put(template.getTemplateId(), template);
                     }
                     if (category == template.getCategory()) {
                        categoryTemplateList.add(template);
                     }
                }
                // Every category gets an entry, with an empty list when no template has that
                // category.
                templatesByCategoryMap.put(category, categoryTemplateList);
            }
        } catch (Exception e) {
            // We should not be catching exceptions like this; however, we certainly have
            // problems if the above code fails. This will require code changes to the table definition
            // and querying templates from the  database.
            e.printStackTrace();
        }
    }

    public void setAlertManagementDao(AlertManagementDao alertManagementDao) { this.alertManagementDao = alertManagementDao; }


    @Override
    public List<AlertTemplate> getAllTemplates() {
        // Returns the unmarshalled list itself, so callers share it with this class.
        return alertTemplateList;
    }

    @Override
    public List<AlertTemplate> getAllTemplatesForCategory(CategoryType categoryType) {
        // Returns the shared category list; null only if loading failed before that category was
        // reached.
        return templatesByCategoryMap.get(categoryType);
    }

    // This should be the database call instead - for now it is the file load in a map
    @Override
    public AlertTemplate getTemplateForId(String templateId) {
        // Returns null for an unknown id or when loading failed.
        return templatesByIdMap.get(templateId);
    }

    @Override
    public void saveAlertToDb(AlertTemplate alertTemplate) { this.alertManagementDao.saveAlertToDb(alertTemplate); }

    @Override
    public List<AlertDatabaseTemplate> getAllTemplatesFromDb() { return alertManagementDao.getAllTemplatesFromDb(); }
}
