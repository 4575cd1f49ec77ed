package com.telletix.dpa.alert.template.factory;

import com.zaltadex.iwc.services.alerts.AlertTemplateService;
import com.telletix.dpa.alert.domain.AlertCategoryType;
import com.telletix.dpa.alert.template.domain.AlertTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the alert templates loaded by the {@link AlertTemplateService} as {@link AlertTemplate}s.
 */
public class AlertTemplateFactory {

    @NotNull
    private final AlertTemplateService alertTemplateService;

    public AlertTemplateFactory(@NotNull AlertTemplateService alertTemplateService) {
        this.alertTemplateService = alertTemplateService;
    }

    /**
     * @return the template with the given id, or null when there is none
     */
    @Nullable
    public AlertTemplate getTemplate(int templateId) {
        // The service keys templates by the id's decimal text, e.g. 42 looks up "42".
        com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate template = alertTemplateService.getTemplateForId(String.valueOf(templateId));
        if (template == null) {
            return null;
        }
        // The category is mapped by constant name, so both category enums must keep the same
        // names; an unmatched name makes valueOf throw IllegalArgumentException.
        return new AlertTemplate(template.getName(), AlertCategoryType.valueOf(template.getCategory().name()));
    }
}
